// Stand-in server host (not Paper API): clicks in an open screen as the vanilla client makes them, and a plain listing.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.StandInInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class Screens {
    private Screens() { }

    /**
     * Clicks a raw slot of the player's open view (-999 is outside the window): fires InventoryClickEvent and,
     * when no listener cancelled it, makes the vanilla move (pick up, place, swap, half, one, shift-move).
     */
    public static InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        ItemStack slot = rawSlot < 0 ? null : view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        boolean slotEmpty = slot == null || slot.isEmpty();
        InventoryAction action = rawSlot < 0 ? (cursor.isEmpty() ? InventoryAction.NOTHING : InventoryAction.DROP_ALL_CURSOR)
                : type.isShiftClick() ? (slotEmpty ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY)
                : cursor.isEmpty() ? (slotEmpty ? InventoryAction.NOTHING : type.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
                : slotEmpty || slot.isSimilar(cursor) ? (type.isRightClick() ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
                : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type, action);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) return event;
        slot = rawSlot < 0 ? null : view.getItem(rawSlot);
        cursor = view.getCursor();
        switch (action) {
            case DROP_ALL_CURSOR -> view.setCursor(null);
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = view.getInventory(rawSlot) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                view.setItem(rawSlot, null);
                ItemStack left = other.addItem(slot.clone()).values().stream().findFirst().orElse(null);
                view.setItem(rawSlot, left);
            }
            case PICKUP_ALL -> { view.setCursor(slot); view.setItem(rawSlot, null); }
            case PICKUP_HALF -> {
                int take = (slot.getAmount() + 1) / 2;
                ItemStack half = slot.clone();
                half.setAmount(take);
                view.setCursor(half);
                ItemStack rest = slot.clone();
                rest.setAmount(slot.getAmount() - take);
                view.setItem(rawSlot, rest.getAmount() > 0 ? rest : null);
            }
            case PLACE_ONE, PLACE_ALL -> {
                int have = slot == null || slot.isEmpty() ? 0 : slot.getAmount();
                int move = Math.min(action == InventoryAction.PLACE_ONE ? 1 : cursor.getAmount(), cursor.getMaxStackSize() - have);
                ItemStack placed = cursor.clone();
                placed.setAmount(have + move);
                view.setItem(rawSlot, placed);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - move);
                view.setCursor(rest.getAmount() > 0 ? rest : null);
            }
            case SWAP_WITH_CURSOR -> { view.setItem(rawSlot, cursor); view.setCursor(slot); }
            default -> { }
        }
        return event;
    }

    /** The raw slot of a player inventory slot (0-8 hot bar, 9-35 main) in the open view. */
    public static int rawSlotOf(Player player, int inventorySlot) {
        int top = player.getOpenInventory().getTopInventory().getSize();
        return top + (inventorySlot < 9 ? 27 + inventorySlot : inventorySlot - 9);
    }

    /** One line a filled slot: "slot: MATERIAL xN | name | lore | lore". */
    public static List<String> list(Inventory inventory) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.isEmpty()) lines.add(i + ": " + describe(item));
        }
        return lines;
    }

    /** "MATERIAL xN | name | lore...", with names and lore as plain text. */
    public static String describe(ItemStack item) {
        StringBuilder line = new StringBuilder(item.getType().name() + " x" + item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.displayName() != null) line.append(" | ").append(plain(meta.displayName()));
        if (meta != null && meta.lore() != null) for (Component lore : meta.lore()) line.append(" | ").append(plain(lore));
        return line.toString();
    }

    /** The open screen's title and its slots. */
    public static String screen(Player player) {
        InventoryView view = player.getOpenInventory();
        Component title = view.getTopInventory() instanceof StandInInventory s ? s.title() : Component.text("inventory");
        // An untitled container shows its block's name, as the vanilla client does.
        String name = plain(title).isEmpty() && view.getTopInventory().getHolder() instanceof BlockState b ? b.getType().name() : plain(title);
        return "[" + name + "]\n" + String.join("\n", list(view.getTopInventory()));
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }
}
