/*
 * Lists the finance service's companies in a paginated menu, each showing its share price and
 * change, share counts, treasury and book value per share. A click is routed by role: the founder
 * right-clicks to pay a dividend, shift-clicks to deposit, and any other click opens the company's
 * AssetMenu when that asset exists. The company list is a snapshot that is reloaded after every
 * deposit or dividend attempt before the menu reopens. When companies are enabled, decorate adds a
 * create button that closes the menu and sends instructions.
 */
package net.lorletix.economy.finance.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.finance.Company;
import net.lorletix.economy.finance.FinanceService;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Listagem pública das empresas abertas. */
public final class CompanyMenu extends PaginatedMenu {

    /**
     * Snapshot backing total and drawEntry; indexes given to drawEntry point into this list, so it
     * changes only through reloadCompanies.
     */
    private final List<Company> companies = new ArrayList<>();

    public CompanyMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
        // Filled in the constructor because total reads this list's size when pages are drawn.
        reloadCompanies();
    }

    private void reloadCompanies() {
        companies.clear();
        companies.addAll(core.finance().companies());
    }

    @Override
    protected Component title() {
        return text("finance.companies-menu-title");
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected int total() {
        return companies.size();
    }

    @Override
    protected void drawEntry(int index, int slot) {
        Company company = companies.get(index);
        // The company's asset may be missing; then price and change show as zero and a plain click
        // does nothing.
        Asset asset = core.finance().asset(company.assetId());
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        // The founder is matched by UUID string; only the founder gets the owner lore, glow and
        // the right- and shift-click actions.
        boolean mine = company.founder().equals(viewer.getUniqueId().toString());

        BigDecimal price = asset == null ? BigDecimal.ZERO : asset.price();
        double change = asset == null ? 0 : asset.changePercent();
        List<Component> lore = new ArrayList<>(lore("finance.company-lore",
                "founder", company.founderName() == null ? "?" : company.founderName(),
                "price", currency.format(price, locale),
                "change", (change >= 0 ? "<green>" : "<red>") + NumberUtil.percent(change, 2),
                "shares", String.valueOf(company.sharesTotal()),
                "free", String.valueOf(company.sharesFree()),
                "treasury", currency.format(company.treasury(), locale),
                "book", currency.format(company.bookValuePerShare(), locale)));
        if (mine) {
            lore.add(Component.empty());
            lore.addAll(lore("finance.company-owner-actions"));
        } else {
            lore.add(Component.empty());
            lore.addAll(lore("finance.company-actions"));
        }

        set(slot, ItemBuilder.of(Material.PAPER)
                        .name(text("finance.company-name", "company", company.name()))
                        .lore(lore).glow(mine).hideAll().build(),
                event -> {
                    // Right-click is tested before shift-click, so a shift-right-click by the
                    // founder asks for a dividend, not a deposit.
                    if (mine && event.isRightClick()) {
                        askDividend(company);
                        return;
                    }
                    if (mine && event.isShiftClick()) {
                        askDeposit(company);
                        return;
                    }
                    if (asset != null) {
                        click();
                        openLater(new AssetMenu(core, viewer, asset).parent(this));
                    }
                });
    }

    private void askDeposit(Company company) {
        click();
        Currency currency = core.finance().currency();
        // The viewer's available balance goes to the amount prompt; cancelling reopens this menu.
        core.input().requestAmount(viewer, core.messages().plain(text("finance.ask-deposit")),
                core.economy().available(viewer.getUniqueId().toString(), currency.id()), amount -> {
                    FinanceService.CompanyOutcome outcome = core.finance().depositToCompany(viewer, company, amount);
                    if (outcome == FinanceService.CompanyOutcome.OK) {
                        success();
                        core.messages().send(viewer, "finance.company-deposited", "company", company.name(),
                                "amount", currency.format(amount, core.messages().locale(viewer)));
                    } else {
                        error();
                        core.messages().send(viewer, "finance.company-failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                    }
                    // Reloaded whether or not the deposit succeeded, so the treasury shown matches
                    // the service.
                    reloadCompanies();
                    openLater(this);
                }, () -> openLater(this));
    }

    private void askDividend(Company company) {
        click();
        core.input().request(viewer, core.messages().plain(text("finance.ask-dividend")), "10", raw -> {
            double percent;
            try {
                // Accepts a trailing percent sign and a decimal comma: " 2,5% " becomes 2.5; any
                // other text sends the invalid-number message and reopens the menu.
                percent = Double.parseDouble(raw.trim().replace("%", "").replace(",", "."));
            } catch (NumberFormatException e) {
                core.messages().send(viewer, "common.invalid-number", "value", raw);
                openLater(this);
                return;
            }
            FinanceService.CompanyOutcome outcome = core.finance().payDividend(viewer, company, percent);
            if (outcome == FinanceService.CompanyOutcome.OK) {
                bigSuccess();
                core.messages().send(viewer, "finance.company-dividend-paid", "company", company.name(),
                        "percent", String.valueOf(percent));
            } else {
                error();
                core.messages().send(viewer, "finance.company-failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            }
            reloadCompanies();
            openLater(this);
        }, () -> openLater(this));
    }

    /**
     * Centred in the middle row: with 6 rows the slot is 6 / 2 * 9 + 4 = 31; cost and capital are
     * shown as plain numbers, not currency-formatted.
     */
    @Override
    protected void drawEmpty() {
        set(rows() / 2 * 9 + 4, ItemBuilder.of(Material.PAPER)
                .name(text("finance.companies-empty-title"))
                .lore(lore("finance.companies-empty-lore",
                        "cost", core.finance().companyCost().toPlainString(),
                        "capital", core.finance().companyMinCapital().toPlainString()))
                .hideAll().build());
    }

    @Override
    protected void decorate() {
        // With companies disabled no create button is drawn; otherwise it goes in the last row at
        // (6 - 1) * 9 + 6 = 51.
        if (!core.finance().companiesEnabled()) return;
        Currency currency = core.finance().currency();
        Locale locale = core.messages().locale(viewer);
        set((rows() - 1) * 9 + 6, ItemBuilder.of(Material.WRITABLE_BOOK)
                .name(text("finance.company-create-title"))
                .lore(lore("finance.company-create-lore",
                        "cost", currency.format(core.finance().companyCost(), locale),
                        "capital", currency.format(core.finance().companyMinCapital(), locale)))
                .hideAll().build(),
                event -> {
                    close();
                    core.messages().send(viewer, "finance.company-create-how");
                });
    }
}
