/*
 * Presents a four-row menu for editing a single showcase, and build() redraws it from the
 * showcase's current state each time. Every action first calls allowed(), which re-runs the static
 * refusal check and closes the menu if it fails. That check runs again when typed input arrives,
 * because rights or registration can change while the player is typing. Price and bundle edits
 * collect a line of text through core.input() and then reopen this menu. Restocking and emptying
 * move items between the viewer's inventory and the showcase. Each price, bundle or stock change
 * is saved with saveShowcase before the viewer is told.
 */
package net.lorletix.economy.district.gui;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.district.Showcase;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The controls for one showcase: the two prices, the bundle size,
 * stocking it from the carried pile, emptying it and taking it down.
 */
public final class ShowcaseEditorMenu extends Menu {

    private final Plot plot;
    private final Showcase showcase;

    public ShowcaseEditorMenu(EconomyCore core, Player viewer, Plot plot, Showcase showcase) {
        super(core, viewer);
        this.plot = plot;
        this.showcase = showcase;
    }

    /**
     * Returns the message key explaining why the player may not edit the showcase,
     * or null if they may. A showcase that is no longer registered is refused.
     */
    public static String refusal(EconomyCore core, Player player, Showcase showcase) {
        DistrictService district = core.district();
        // The comparison is by identity, so the registry must still hold this exact object; a
        // showcase that was removed, or replaced by another object under the same id, is refused
        // instead of being edited as a stale copy.
        if (district == null || district.showcase(showcase.id()) != showcase) return "district.trade-failed.error";
        // The admin permission skips the ownership and staff checks, but the registration check
        // above still applies to admins.
        if (player.hasPermission("shadoweconomy.district.admin")) return null;

        Plot owning = district.plot(showcase.plotId());
        // Staff of the plot that owns the showcase may edit it; if that plot can't be found, the
        // code falls through to the refusal.
        if (owning != null && owning.isStaff(player.getUniqueId())) return null;

        return "district.failed.not-yours";
    }

    /**
     * Runs on every click and again inside each input callback. When refused, it plays the error
     * feedback, sends the reason key and closes the menu, so callers only need to return on false.
     */
    private boolean allowed() {
        String refusal = refusal(core, viewer, showcase);
        if (refusal == null) return true;

        error();
        core.messages().send(viewer, refusal);
        close();
        return false;
    }

    @Override
    protected Component title() {
        return text("district.showcase-title", "item", Items.name(showcase.item()));
    }

    @Override
    protected int rows() {
        return 4;
    }

    @Override
    protected void build() {
        frame(Material.BLACK_STAINED_GLASS_PANE);

        Currency currency = core.currencies().get(showcase.currency());
        Locale locale = core.messages().locale(viewer);

        set(4, ItemBuilder.copy(showcase.item())
                .amount(Math.max(1, Math.min(64, showcase.bundle())))
                .name(text("district.showcase-name", "item", Items.name(showcase.item())))
                .lore(lore("district.showcase-editor-lore",
                        "buy", showcase.sells() ? currency.format(showcase.buyPrice(), locale) : "-",
                        "sell", showcase.buys() ? currency.format(showcase.sellPrice(), locale) : "-",
                        "bundle", String.valueOf(showcase.bundle()),
                        "stock", String.valueOf(showcase.stock()),
                        "sold", String.valueOf(showcase.sold()),
                        "revenue", currency.format(showcase.revenue(), locale)))
                .build());

        set(19, ItemBuilder.of(Material.EMERALD)
                .name(text("district.showcase-buy-price"))
                .lore(lore("district.showcase-buy-price-lore",
                        "price", showcase.sells() ? currency.format(showcase.buyPrice(), locale) : "-"))
                .hideAll().build(), click -> {
            // The emerald edits the buy price and the gold ingot below edits the sell price; both
            // share askPrice, which reopens this menu itself.
            if (allowed()) askPrice(true);
        });

        set(20, ItemBuilder.of(Material.GOLD_INGOT)
                .name(text("district.showcase-sell-price"))
                .lore(lore("district.showcase-sell-price-lore",
                        "price", showcase.buys() ? currency.format(showcase.sellPrice(), locale) : "-"))
                .hideAll().build(), click -> {
            if (allowed()) askPrice(false);
        });

        set(21, ItemBuilder.of(Material.PAPER)
                .name(text("district.showcase-bundle"))
                .lore(lore("district.showcase-bundle-lore", "bundle", String.valueOf(showcase.bundle())))
                .hideAll().build(), click -> {
            if (!allowed()) return;
            click();
            // The current bundle is offered as the default text. The first callback handles the
            // submitted text and the second reopens the menu if input is cancelled.
            core.input().request(viewer, core.messages().plain(text("district.ask-bundle")),
                    String.valueOf(showcase.bundle()), raw -> {
                if (!allowed()) return;
                try {
                    // Typed text is trimmed and clamped into 1..64, so "0" becomes 1 and " 200 "
                    // becomes 64; text that isn't an integer lands in the catch and leaves the
                    // bundle unchanged.
                    showcase.bundle(Math.max(1, Math.min(64, Integer.parseInt(raw.trim()))));
                    core.district().saveShowcase(showcase);
                    core.messages().send(viewer, "district.showcase-updated");
                } catch (NumberFormatException e) {
                    core.messages().send(viewer, "common.invalid-number", "value", raw);
                }
                // Reopens whether the value was saved or rejected, so the player always returns to
                // the editor.
                openLater(this);
            }, () -> openLater(this));
        });

        // Counted once per build, so the hopper lore and its click handler both use the count
        // taken when the menu was drawn.
        int carried = Items.count(viewer.getInventory(), showcase.item());
        set(23, ItemBuilder.of(Material.HOPPER)
                .name(text("district.showcase-restock"))
                .lore(lore("district.showcase-restock-lore",
                        "carried", String.valueOf(carried),
                        "stock", String.valueOf(showcase.stock())))
                .hideAll().build(), click -> {
            if (!allowed()) return;
            if (carried <= 0) {
                error();
                core.messages().send(viewer, "district.showcase-nothing-to-load",
                        "item", Items.name(showcase.item()));
                return;
            }
            // Stock rises by the count Items.remove returns rather than by carried, so the
            // showcase is credited with what removal reports.
            int moved = Items.remove(viewer.getInventory(), showcase.item(), carried);
            showcase.addStock(moved);
            core.district().saveShowcase(showcase);
            success();
            core.messages().send(viewer, "district.showcase-restocked",
                    "amount", String.valueOf(moved), "stock", String.valueOf(showcase.stock()));
            refresh();
        });

        set(24, ItemBuilder.of(Material.DROPPER)
                .name(text("district.showcase-empty"))
                .lore(lore("district.showcase-empty-lore", "stock", String.valueOf(showcase.stock())))
                .hideAll().build(), click -> {
            if (!allowed()) return;
            if (showcase.stock() <= 0) { error(); return; }

            ItemStack item = showcase.item();
            int space = Items.space(viewer.getInventory(), item);
            // Hands out as much as fits: with stock 100 and room for 40, the player gets 40 and 60
            // stay; no room stops before anything changes.
            int taken = Math.min(space, showcase.stock());
            if (taken <= 0) {
                error();
                core.messages().send(viewer, "shop.no-space");
                return;
            }

            // Items are given and stock is lowered by the same taken value, so the inventory and
            // the showcase change by equal amounts.
            Items.give(viewer, item, taken);
            showcase.addStock(-taken);
            core.district().saveShowcase(showcase);
            success();
            core.messages().send(viewer, "district.showcase-emptied", "amount", String.valueOf(taken));
            refresh();
        });

        set(25, ItemBuilder.of(Material.TNT)
                .name(text("district.showcase-remove"))
                .lore(lore("district.showcase-remove-lore"))
                .hideAll().build(), click -> {
            if (!allowed()) return;
            click();
            // Removal waits for confirmation. The confirm action re-checks rights because it runs
            // later from another screen, and cancelling returns to this editor.
            openLater(new ConfirmMenu(core, viewer,
                    text("district.showcase-remove-confirm"),
                    List.of(mini("<gray>" + Items.name(showcase.item()))),
                    () -> {
                        if (!allowed()) return;
                        // The editor isn't reopened afterwards, because the showcase is no longer
                        // registered and refusal would reject it.
                        core.district().removeShowcase(showcase, viewer);
                        core.messages().send(viewer, "district.showcase-removed");
                    },
                    () -> openLater(this)));
        });

        set((rows() - 1) * 9 + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), click -> {
            // Sits at bottom-row centre, slot (4 - 1) * 9 + 4 = 31. It reads "back" when a parent
            // is set, as from the showcase list, and "close" otherwise.
            click();
            back();
        });
    }

    /**
     * Shared by both price buttons: buying selects the buy price and its question, otherwise the
     * sell price and its question. The current price in plain notation becomes the default input.
     */
    private void askPrice(boolean buying) {
        click();
        Currency currency = core.currencies().get(showcase.currency());
        String question = core.messages().plain(text(buying
                ? "district.ask-buy-price" : "district.ask-sell-price"));
        BigDecimal current = buying ? showcase.buyPrice() : showcase.sellPrice();

        core.input().request(viewer, question, current.toPlainString(), raw -> {
            if (!allowed()) return;
            // Unparseable text comes back as null, and negative values are refused as well; zero
            // is accepted.
            BigDecimal value = NumberUtil.parseAmount(raw, null);
            if (value == null || value.signum() < 0) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
                openLater(this);
                return;
            }

            // The parsed value is rounded by the showcase's currency before it is stored.
            if (buying) showcase.buyPrice(currency.round(value));
            else showcase.sellPrice(currency.round(value));
            core.district().saveShowcase(showcase);
            core.messages().send(viewer, "district.showcase-updated");
            openLater(this);
        }, () -> openLater(this));
    }
}
