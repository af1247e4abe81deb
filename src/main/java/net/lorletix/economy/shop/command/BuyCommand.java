/*
 * Handles the buy command for players. It turns the first argument into a shop entry, reads an
 * optional quantity, has the shop service perform the purchase, and reports the result through
 * ShopFeedback. Tab completion offers the catalog's entry ids and common stack sizes.
 */
package net.lorletix.economy.shop.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.shop.ShopEntry;
import net.lorletix.economy.shop.gui.ShopFeedback;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /buy <item> [amount]}.
 *
 * <pre>
 *   /buy diamond
 *   /buy diamond 16
 * </pre>
 */
public final class BuyCommand extends ShadowCommand {

    public BuyCommand(EconomyCore core) {
        super(core, "buy");
        aliases("purchase");
        permission("shadoweconomy.shop.buy");
        description("Buy an item from the shop");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        final var player = ctx.player();
        if (!ctx.has(0)) throw ctx.fail("shop.buy-usage");

        ShopEntry entry = core.shop().catalog().entry(ctx.str(0));
        // Fall back to matching a raw material name against the shop's entries.
        if (entry == null) {
            // Upper-casing with Locale.ROOT keeps the material lookup independent of the server's
            // default locale, such as the Turkish dotless i.
            Material material = Material.matchMaterial(ctx.str(0).toUpperCase(Locale.ROOT));
            if (material != null) {
                entry = core.shop().catalog().match(new ItemStack(material, 1));
            }
        }
        if (entry == null) throw ctx.fail("shop.unknown-item", "item", ctx.str(0));

        // A missing amount defaults to 1 via intOr, and Math.max lifts zero or negative values to
        // 1, so /buy diamond -5 buys one.
        final int amount = Math.max(1, ctx.intOr(1, 1));
        ShopFeedback.report(core, player, entry, core.shop().buy(player, entry, amount), true);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Suggests the catalog keys, which the entry lookup on the first argument accepts. They
        // are returned in a new list, so changes to it do not reach the catalog's key set.
        if (index == 0) return new ArrayList<>(core.shop().catalog().entries().keySet());
        if (index == 1) return List.of("1", "16", "32", "64");
        return List.of();
    }
}
