/*
 * Handles the sell command. The first argument picks the held item, a named material, or the
 * sell-all menu, and defaults to the hand. The chosen item is matched against the shop catalog. An
 * amount is taken from the second argument or from what the player holds, and the shop service
 * performs the sale, whose result ShopFeedback reports. Tab completion lists the modes plus the
 * material names found in the player's storage slots.
 */
package net.lorletix.economy.shop.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.shop.gui.SellAllMenu;
import net.lorletix.economy.shop.gui.ShopFeedback;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /sell [item|hand|all] [amount]}.
 *
 * <pre>
 *   /sell              sell what is in your hand
 *   /sell hand 64      sell 64 of the item in your hand
 *   /sell diamond      sell every diamond in your inventory
 *   /sell all          open the sell-everything menu
 * </pre>
 */
public final class SellCommand extends ShadowCommand {

    public SellCommand(EconomyCore core) {
        super(core, "sell");
        aliases("sellitem");
        permission("shadoweconomy.shop.sell");
        description("Sell what you are holding, or what is in your inventory");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        final var player = ctx.player();
        // With no first argument the mode is hand, so a plain /sell sells the held stack.
        final var mode = ctx.lower(0, "hand");

        // Both all and inventory only open the confirmation menu; nothing is sold on this path.
        if (mode.equals("all") || mode.equals("inventory")) {
            new SellAllMenu(core, player).open();
            return;
        }

        final ItemStack sample;
        if (mode.equals("hand")) {
            sample = player.getInventory().getItemInMainHand();
            // An empty main hand appears as air, so both null and air stop the command before any
            // catalog lookup.
            if (sample == null || sample.getType() == Material.AIR) {
                throw ctx.fail("shop.empty-hand");
            }
        } else {
            // Any other first argument is read as a material name, and a one-item stack of it is
            // built only to match against the catalog.
            var material = Material.matchMaterial(mode.toUpperCase(Locale.ROOT));
            if (material == null) throw ctx.fail("common.unknown-item", "item", ctx.str(0));
            sample = new ItemStack(material, 1);
        }

        var entry = core.shop().catalog().match(sample);
        // An entry that exists but is marked not sellable gets the same rejection as an item with
        // no entry.
        if (entry == null || !entry.sellable()) {
            throw ctx.fail("shop.not-sellable", "item", Items.name(sample));
        }

        // No amount given: default to the whole stack for the hand, the whole
        // inventory count for a named material.
        int held = Items.count(player.getInventory(), entry.template());
        int amount;
        if (ctx.has(1)) {
            amount = ctx.intOr(1, held);
        } else if (mode.equals("hand")) {
            // The main hand is read again, so /sell hand with no amount sells that stack's size,
            // e.g. 23 from a 23-stack even if 64 more sit elsewhere.
            amount = player.getInventory().getItemInMainHand().getAmount();
        } else {
            amount = held;
        }
        // Zero or negative amounts become held, so /sell hand 0 sells everything matching in the
        // inventory. Amounts above held are passed to the shop service as they are.
        if (amount <= 0) amount = held;

        ShopFeedback.report(core, player, entry, core.shop().sell(player, entry, amount), false);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> out = new ArrayList<>(List.of("hand", "all"));
            Player player = ctx.playerOrNull();
            if (player != null) {
                // Null storage slots are skipped, and the contains check keeps one suggestion per
                // material no matter how many stacks share it.
                for (ItemStack stack : player.getInventory().getStorageContents()) {
                    if (stack != null) {
                        String name = stack.getType().name().toLowerCase(Locale.ROOT);
                        if (!out.contains(name)) out.add(name);
                    }
                }
            }
            return out;
        }
        if (index == 1) return List.of("1", "16", "32", "64");
        return List.of();
    }
}
