/*
 * Reports an item's buy and sell prices in chat, for one unit and for a quantity, without opening
 * a menu. The item comes from the main hand or from a material name and is matched against the
 * shop catalog. Each price is formatted in the entry's currency and the player's locale, with a
 * dash wherever the entry cannot be bought or sold.
 */
package net.lorletix.economy.shop.command;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /worth [item|hand]} - what something is worth, without opening a menu.
 *
 * <pre>
 *   /worth            price the item in your hand
 *   /worth diamond    price of a diamond
 * </pre>
 */
public final class WorthCommand extends ShadowCommand {

    public WorthCommand(EconomyCore core) {
        super(core, "worth");
        aliases("price");
        permission("shadoweconomy.shop.worth");
        description("Say what an item is worth");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        final var player = ctx.player();

        final ItemStack sample;
        // Only "hand" prices the held item; any other argument is a material.
        if (ctx.has(0) && !ctx.lower(0, "").equals("hand")) {
            var material = Material.matchMaterial(ctx.str(0).toUpperCase(Locale.ROOT));
            if (material == null) throw ctx.fail("common.unknown-item", "item", ctx.str(0));
            sample = new ItemStack(material, 1);
        } else {
            sample = player.getInventory().getItemInMainHand();
            if (sample == null || sample.getType() == Material.AIR) {
                throw ctx.fail("shop.empty-hand");
            }
        }

        var entry = core.shop().catalog().match(sample);
        if (entry == null) throw ctx.fail("shop.unknown-item", "item", Items.name(sample));

        Currency currency = core.shop().currency(entry);
        var locale = core.messages().locale(player);
        // The quantity is the held stack size. A named material yields a one-item stack, so its
        // totals equal its unit prices. Math.max keeps the quantity at least 1.
        int amount = Math.max(1, sample.getAmount());

        // Unit prices use a quantity of 1. The totals come from separate calls with the full
        // amount rather than from multiplying the unit price.
        BigDecimal unitBuy = core.shop().buyPriceFor(player, entry, 1);
        BigDecimal unitSell = core.shop().sellPriceFor(player, entry, 1);
        // Prices are computed even for sides the entry does not offer, but the message shows a
        // dash in their place.
        ctx.msg("shop.worth",
                "item", Items.name(sample),
                "amount", String.valueOf(amount),
                "buy", entry.buyable() ? currency.format(unitBuy, locale) : "-",
                "sell", entry.sellable() ? currency.format(unitSell, locale) : "-",
                "total-buy", entry.buyable()
                        ? currency.format(core.shop().buyPriceFor(player, entry, amount), locale) : "-",
                "total-sell", entry.sellable()
                        ? currency.format(core.shop().sellPriceFor(player, entry, amount), locale) : "-");
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only hand is suggested; material names are accepted as arguments but are not completed.
        return index == 0 ? List.of("hand") : List.of();
    }
}
