/*
 * Shows the market as a paginated list of enabled assets, optionally limited to one kind and
 * sorted by market cap from largest to smallest. A layout read from configuration sets the row
 * count and filler material, and decorate and drawEmpty place their items from that row count.
 * Each entry opens an AssetMenu with this menu as parent, and the bottom row adds shortcuts to the
 * portfolio and companies, a kind filter and a balance and fee display. The filter button cycles
 * all, CRYPTO, STOCK, COMPANY and back to all, rebuilding the list and returning to the first
 * page.
 */
package net.lorletix.economy.finance.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.MenuLayout;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.gui.Sparkline;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.Holding;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Mercado: listagem paginada de ativos. */
public final class FinanceMenu extends PaginatedMenu {

    /**
     * Layout named "finance"/"main"; its "rows" key defaults to 6 and "filler.material" to black
     * glass.
     */
    private final MenuLayout layout;
    /**
     * Null means every kind; the filter button reassigns it, so it cannot be final.
     */
    private Asset.Kind filter;
    /**
     * Snapshot of the filtered, sorted assets; total and drawEntry index into it, and it changes
     * only through reloadAssets.
     */
    private final List<Asset> shown = new ArrayList<>();

    public FinanceMenu(EconomyCore core, Player viewer) {
        this(core, viewer, null);
    }

    public FinanceMenu(EconomyCore core, Player viewer, Asset.Kind filter) {
        super(core, viewer);
        this.layout = core.layout("finance", "main");
        this.filter = filter;
        reloadAssets();
    }

    private void reloadAssets() {
        shown.clear();
        for (Asset asset : core.finance().assets(filter)) {
            // Disabled assets are dropped here, so they neither count toward pages nor appear.
            if (asset.enabled()) shown.add(asset);
        }
        // Maior capitalização primeiro.
        shown.sort(Comparator.comparing(Asset::marketCap).reversed());
    }

    @Override
    protected Component title() {
        return pageTitle("finance.title");
    }

    @Override
    protected int rows() {
        // Slot math elsewhere follows this value: with 6 rows the bottom row starts at 45 and the
        // empty notice sits at 31.
        return layout.rows("rows", 6);
    }

    @Override
    protected Material frameMaterial() {
        return layout.material("filler.material", Material.BLACK_STAINED_GLASS_PANE);
    }

    @Override
    protected int total() {
        return shown.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Asset asset = shown.get(index);
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        double change = asset.changePercent();
        List<BigDecimal> history = asset.history();

        List<Component> lore = new ArrayList<>();
        lore.add(Component.empty());
        lore.addAll(lore("finance.asset-lore",
                "price", currency.format(asset.price(), locale),
                "change", (change >= 0 ? "<green>" : "<red>") + NumberUtil.percent(change, 2),
                "high", currency.format(asset.dayHigh(), locale),
                "low", currency.format(asset.dayLow(), locale),
                "cap", currency.format(asset.marketCap(), locale),
                "kind", core.messages().plain(text("finance.kind." + asset.kind().name().toLowerCase(Locale.ROOT)))));
        // Same two-point minimum as the detail view, with a narrower 26-character chart to fit the
        // list lore.
        if (history.size() >= 2) {
            lore.add(Component.empty());
            lore.add(mini(Sparkline.render(history, 26)));
        }
        // An asset in an event gets a line naming the event, looked up from its event kind
        // lowercased.
        if (asset.inEvent()) {
            lore.add(Component.empty());
            lore.addAll(lore("finance.asset-event", "event",
                    core.messages().plain(text("finance.event-name." + asset.eventKind().toLowerCase(Locale.ROOT)))));
        }
        String pair = asset.realSymbol();
        if (pair != null) {
            lore.add(Component.empty());
            lore.addAll(lore(core.finance().realLoreKey(asset),
                    "pair", pair, "age", core.finance().realAge(asset)));
        }
        // A non-empty holding adds a position section and makes the entry glow.
        Holding holding = core.finance()
                .holding(viewer.getUniqueId().toString(), asset.id());
        if (!holding.empty()) {
            lore.add(Component.empty());
            lore.addAll(lore("finance.asset-holding",
                    "units", holding.units().toPlainString(),
                    "value", currency.format(holding.value(asset.price()), locale),
                    "profit", (holding.profit(asset.price()).signum() >= 0 ? "<green>" : "<red>")
                            + currency.format(holding.profit(asset.price()), locale)));
        }
        lore.add(Component.empty());
        lore.addAll(lore("finance.asset-actions"));

        set(slot, ItemBuilder.of(asset.icon())
                        .name(text("finance.asset-name", "asset", asset.display(), "symbol", asset.symbol()))
                        .lore(lore).glow(!holding.empty()).hideAll().build(),
                event -> {
                    click();
                    openLater(new AssetMenu(core, viewer, asset).parent(this));
                });
    }

    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.BARRIER)
                .name(text("finance.empty-title")).lore(lore("finance.empty-lore")).hideAll().build());
    }

    @Override
    protected void decorate() {
        // First slot of the last row, 45 for 6 rows, so the shortcuts land at 47, 48, 50 and 51.
        int bottom = (rows() - 1) * 9;
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        String owner = viewer.getUniqueId().toString();

        // Atalho para a carteira.
        set(bottom + 2, ItemBuilder.of(Material.CHEST)
                        .name(text("finance.portfolio-title"))
                        .lore(lore("finance.portfolio-lore",
                                "value", currency.format(core.finance().portfolioValue(owner), locale),
                                "count", String.valueOf(core.finance().portfolio(owner).size())))
                        .hideAll().build(),
                event -> {
                    click();
                    openLater(new PortfolioMenu(core, viewer).parent(this));
                });

        // Atalho para empresas.
        set(bottom + 3, ItemBuilder.of(Material.PAPER)
                        .name(text("finance.companies-title"))
                        .lore(lore("finance.companies-lore",
                                "count", String.valueOf(core.finance().companies().size())))
                        .hideAll().build(),
                event -> {
                    click();
                    openLater(new CompanyMenu(core, viewer).parent(this));
                });

        // Filtro por categoria.
        set(bottom + 5, ItemBuilder.of(Material.SPYGLASS)
                        .name(text("finance.filter-title", "filter", filterName()))
                        .lore(lore("finance.filter-lore"))
                        .hideAll().build(),
                event -> {
                    // The switch runs on the name, with "all" standing in for null; COMPANY and
                    // any kind not listed fall to default and go back to all.
                    filter = switch (filter == null ? "all" : filter.name()) {
                        case "all" -> Asset.Kind.CRYPTO;
                        case "CRYPTO" -> Asset.Kind.STOCK;
                        case "STOCK" -> Asset.Kind.COMPANY;
                        default -> null;
                    };
                    reloadAssets();
                    // The page resets to 0 because the new list may have fewer pages than the
                    // current index.
                    this.page = 0;
                    click();
                    reopen();
                });

        // Saldo e taxas.
        set(bottom + 6, ItemBuilder.of(Material.GOLD_INGOT)
                        .name(text("shop.balance.title", "amount",
                                currency.format(core.economy().balance(owner, currency.id()), locale)))
                        .lore(lore("finance.fees-lore",
                                "fee", String.valueOf(core.finance().feePercent())))
                        .hideAll().build());
    }

    /**
     * Gives the filter's display text: the all-kinds label for null, otherwise the same kind key
     * used in the entry lore.
     */
    private String filterName() {
        return core.messages().plain(text(filter == null ? "finance.filter-all"
                : "finance.kind." + filter.name().toLowerCase(Locale.ROOT)));
    }
}
