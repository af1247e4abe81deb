/*
 * Builds the shop main menu from the "shop"/"main" layout. The visible categories go inside the
 * frame, and the bottom row holds balance, sell-all, editor and close buttons. Categories are
 * filtered by the viewer's permissions once, in the constructor. build only places the stored
 * list, either at each category's own slot or at the next free inner slot. Category, sell-all and
 * editor clicks open a child menu through openLater, with this menu as its parent.
 */
package net.lorletix.economy.shop.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.Slots;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.shop.ShopCategory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Shop főmenü: kategóriák a kereten belül, alul az egyenleg-, eladás-,
 * szerkesztő- és bezárás-gombbal.
 */
public final class ShopMainMenu extends Menu {

    private final MenuLayout layout;
    private final List<ShopCategory> categories = new ArrayList<>();

    public ShopMainMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        // Every layout lookup below passes its own fallback (title key, six rows, filler material,
        // default slots and icons) for keys the layout lacks.
        this.layout = core.layout("shop", "main");
        // Szűrés viewer-jogosultság szerint egyszer, a létrehozáskor.
        for (ShopCategory category : core.shop().catalog().categories().values()) {
            // A category with a null permission is shown to everyone. Permission changes after the
            // menu opens are not reflected.
            if (category.permission() != null && !viewer.hasPermission(category.permission())) {
                continue;
            }
            categories.add(category);
        }
    }

    @Override
    protected Component title() {
        return layout.text("title", viewer, "shop.main-title");
    }

    @Override
    protected int rows() {
        return layout.rows("rows", 6);
    }

    @Override
    protected void build() {
        frame(layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE));
        Locale locale = core.messages().locale(viewer);

        int[] auto = Slots.inner(rows());
        int autoIndex = 0;
        for (ShopCategory category : categories) {
            // An explicit non-negative slot is used as is. Other categories take inner slots in
            // order, and once those run out the remaining ones are skipped.
            int slot = category.slot() >= 0 ? category.slot()
                    : (autoIndex < auto.length ? auto[autoIndex++] : -1);
            if (slot < 0) {
                continue;
            }
            List<Component> lore = new ArrayList<>();
            for (String line : category.description()) {
                lore.add(mini(line));
            }
            // The blank separator line is added only when there is a description above it.
            if (!lore.isEmpty()) {
                lore.add(Component.empty());
            }
            lore.addAll(lore("shop.category.lore", "items", String.valueOf(category.size())));
            set(slot, ItemBuilder.of(category.icon()).name(mini(category.display())).lore(lore).hideAll().build(),
                    event -> {
                        click();
                        // Passing this as the parent lets the category menu's back button return
                        // here.
                        openLater(new ShopCategoryMenu(core, viewer, category).parent(this));
                    });
        }

        // ---- Alsó sor ----
        int bottom = (rows() - 1) * 9;
        // With the default six rows, bottom is 45, so the default slots are 47 for sell-all, 49
        // for close, 51 for balance and 53 for the editor. Each can be moved through its layout
        // key, and the balance head has no click handler.
        Currency primary = core.currencies().primary();

        set(layout.slot("items.balance.slot", bottom + 6),
                ItemBuilder.of(Material.PLAYER_HEAD)
                        .skullOwner(viewer)
                        .name(text("shop.balance.title",
                                "amount", primary.format(
                                        core.economy().balance(viewer.getUniqueId().toString(), primary.id()),
                                        locale)))
                        .lore(lore("shop.balance.lore"))
                        .hideAll().build());

        set(layout.slot("items.sell-all.slot", bottom + 2),
                layout.icon("items.sell-all", Material.HOPPER, viewer, "shop.sell-all.title", "shop.sell-all.lore"),
                event -> {
                    click();
                    openLater(new SellAllMenu(core, viewer).parent(this));
                });

        // The editor button is added only for viewers with the shop admin permission.
        if (viewer.hasPermission("shadoweconomy.shop.admin")) {
            set(layout.slot("items.editor.slot", bottom + 8),
                    layout.icon("items.editor", Material.ANVIL, viewer,
                            "shop.editor.button", "shop.editor.button-lore"),
                    event -> {
                        click();
                        openLater(new ShopEditorMenu(core, viewer).parent(this));
                    });
        }
        set(layout.slot("items.close.slot", bottom + 4), ItemBuilder.of(Material.BARRIER)
                .name(text("common.close")).hideAll().build(), event -> {
                    click();
                    // Close and not back, since this menu sits at the top and is opened without a
                    // parent.
                    close();
                });
    }
}
