/*
 * Shows each payable currency as a gold ingot in the middle row, with the viewer's balance and the
 * amount already put into the trade; the ingot glows once that amount is above zero. Clicking a
 * currency or the back door sets passing and hands the viewer back to the parent TradeMenu. A
 * currency click also asks the parent for an amount in that currency. onClose uses passing to tell
 * a hand-back from the viewer walking away, and walking away ends the whole trade.
 */
package net.lorletix.economy.trade.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.Slots;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.trade.TradeSession;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Pick the currency to offer, then type the amount. */
public final class TradeCurrencyMenu extends Menu {

    private final TradeSession session;
    private final TradeMenu parentMenu;

    /** Set when this menu is handing the viewer back to the trade menu, so closing it does not end the trade. */
    private boolean passing;

    public TradeCurrencyMenu(EconomyCore core, Player viewer, TradeSession session, TradeMenu parentMenu) {
        super(core, viewer);
        this.session = session;
        this.parentMenu = parentMenu;
    }

    @Override
    protected Component title() {
        return text("trade.currency-title");
    }

    @Override
    protected int rows() {
        return 3;
    }

    @Override
    protected void build() {
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();

        List<Currency> payable = new ArrayList<>();
        for (Currency currency : core.currencies().all()) if (currency.payable()) payable.add(currency);

        // The loop stops at the smaller of the currency count and the slot count, so currencies
        // without a slot are not shown.
        int[] slots = Slots.centered(1, payable.size());
        for (int i = 0; i < payable.size() && i < slots.length; i++) {
            final Currency currency = payable.get(i);
            // This is the amount the viewer already offers in this currency; a zero or negative
            // amount gives no glow.
            BigDecimal offered = session.sideOf(viewer.getUniqueId()).money(currency.id());
            set(slots[i], ItemBuilder.of(Material.GOLD_INGOT)
                    .name(mini("<color:" + currency.color() + "><bold><name></bold></color>", "name", currency.display()))
                    .lore(lore("trade.currency-lore",
                            "balance", currency.format(core.economy().balance(owner, currency.id()), locale),
                            "offered", currency.format(offered, locale)))
                    .glow(offered.signum() > 0)
                    .hideAll().build(),
                    event -> {
                        click();
                        // Set before the switch, so the close event the switch causes does not end
                        // the trade.
                        passing = true;
                        // reopen the trade menu on the next tick, then ask for the amount
                        core.scheduler().entityLater(viewer, () -> {
                            parentMenu.open();
                            parentMenu.askMoney(currency);
                        }, 1L);
                    });
        }

        set(rows() * 9 - 5, ItemBuilder.of(Material.OAK_DOOR).name(text("common.back")).hideAll().build(),
                event -> {
                    click();
                    passing = true;
                    openLater(parentMenu);
                });

        frame(Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    public void onClose() {
        if (passing || session.closed()) return;
        // The 2-tick delay outlasts the 1-tick reopen after a currency click. The conditions are
        // checked again because passing, the session or the viewer's connection can change during
        // the wait.
        core.scheduler().globalLater(() -> {
            if (passing || session.closed() || !viewer.isOnline()) return;
            session.close("trade.ended-closed", "player", viewer.getName());
        }, 2L);
    }
}
