/*
 * Turns a TradeResult into one chat message for the player, picked by its status. Placeholders are
 * filled with the item's display name and amounts formatted in the entry's currency and the
 * player's locale. It keeps no state; ShopEntryMenu calls report after each buy or sell attempt.
 */
package net.lorletix.economy.shop.gui;

import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopEntry;
import net.lorletix.economy.shop.TradeResult;

import org.bukkit.entity.Player;

/**
 * Az eredmény-csomag lefordítása chatüzenetté.
 */
public final class ShopFeedback {

    private ShopFeedback() {
    }

    public static void report(EconomyCore core, Player player, ShopEntry entry, TradeResult result, boolean buying) {
        Currency currency = core.shop().currency(entry);
        Locale locale = core.messages().locale(player);
        String item = Items.name(entry.template());
        // Statuses without their own case fall through to the generic operation-failed message.
        switch (result.status()) {
            case OK -> {
                String key = buying ? "shop.bought" : "shop.sold";
                // The balance is read again at report time, so the message shows the balance after
                // the trade.
                core.messages().send(player, key,
                        "amount", String.valueOf(result.amount()),
                        "item", item,
                        "total", currency.format(result.total(), locale),
                        "balance", currency.format(core.economy()
                                .balance(player.getUniqueId().toString(), currency.id()), locale));
            }
            case NOT_ENOUGH_MONEY -> core.messages().send(player, "shop.not-enough-money",
                    "missing", currency.format(result.missing(), locale));
            case NOT_ENOUGH_ITEMS -> core.messages().send(player, "shop.not-enough-items", "item", item);
            case NO_SPACE -> core.messages().send(player, "shop.no-space");
            case NOT_BUYABLE -> core.messages().send(player, "shop.not-buyable", "item", item);
            case NOT_SELLABLE -> core.messages().send(player, "shop.not-sellable", "item", item);
            // For this status the result's amount field carries the remaining allowance.
            case LIMIT_REACHED -> core.messages().send(player, "shop.limit-reached",
                    "item", item, "left", String.valueOf(result.amount()));
            // An entry without a permission node shows "-" in place of the node.
            case NO_PERMISSION -> core.messages().send(player, "command.no-permission",
                    "perm", entry.permission() == null ? "-" : entry.permission());
            case CANCELLED -> core.messages().send(player, "shop.cancelled");
            case CREATIVE -> core.messages().send(player, "common.creative-blocked");
            default -> core.messages().send(player, "common.operation-failed");
        }
    }
}
