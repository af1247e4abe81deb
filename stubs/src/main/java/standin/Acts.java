// Stand-in server host (not Paper API): what a player does to blocks and players, fired as Paper fires it.
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class Acts {
    private Acts() { }

    /**
     * A left or right click on a block with the main hand (holding what the player holds). A right click that no
     * listener denied opens a container, unless the player sneaks holding an item (as vanilla does).
     */
    public static PlayerInteractEvent click(Player player, Block block, Action action) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand != null && hand.isEmpty()) hand = null;
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, hand, block, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        if (action == Action.RIGHT_CLICK_BLOCK && event.useInteractedBlock() != Event.Result.DENY && block.getState() instanceof Container c
                && !(player.isSneaking() && hand != null)) player.openInventory(c.getInventory());
        return event;
    }

    /** Places the block (sets its data first, as the server does) and undoes it when a listener cancels. */
    public static BlockPlaceEvent place(Player player, Block block, BlockData data) {
        block.setBlockData(data);
        BlockPlaceEvent event = new BlockPlaceEvent(block, player.getInventory().getItemInMainHand(), player);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) block.setType(Material.AIR);
        return event;
    }

    /** The player finishes editing a sign block: the lines land on the sign unless a listener cancels. */
    public static SignChangeEvent sign(Player player, Block block, String... lines) {
        List<Component> text = new ArrayList<>();
        for (int i = 0; i < 4; i++) text.add(Component.text(i < lines.length ? lines[i] : ""));
        SignChangeEvent event = new SignChangeEvent(block, player, text);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && block.getState() instanceof Sign sign) for (int i = 0; i < 4; i++) sign.line(i, event.line(i));
        return event;
    }

    /** The player breaks the block: it drops (with a container's contents) unless a listener cancels. */
    public static boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled() && block.breakNaturally();
    }

    /** A main-hand right click on an entity. */
    public static PlayerInteractEntityEvent click(Player player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Turns the player where they stand to look at the block's centre. */
    public static void lookAt(Player player, Block block) {
        Location at = player.getLocation();
        double dx = block.getX() + 0.5 - at.getX(), dy = block.getY() + 0.5 - at.getY() - 1.62, dz = block.getZ() + 0.5 - at.getZ();
        at.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        at.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        player.teleport(at);
    }
}
