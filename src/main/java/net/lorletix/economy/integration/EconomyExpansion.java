/*
 * Answers PlaceholderAPI requests for balances, rankings, shop and market figures, asset prices,
 * portfolio and net worth, plus plot and mining data. onRequest lowercases the key and tests it
 * against exact names and prefixes in a fixed order, returning the first match. Keys backed by an
 * optional service match only when that service is non-null. A key that matches nothing falls
 * through to null, which PlaceholderAPI treats as an unknown placeholder.
 */
package net.lorletix.economy.integration;

import java.math.BigDecimal;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.economy.BaltopService;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.finance.Asset;

import org.bukkit.OfflinePlayer;

/** PlaceholderAPI cho toàn bộ ShadowEconomy. */
public final class EconomyExpansion extends PlaceholderExpansion {

    private final EconomyCore core;

    public EconomyExpansion(EconomyCore core) { this.core = core; }

    @Override public String getIdentifier() { return "shadoweconomy"; }
    @Override public String getAuthor() { return "ExampleDev"; }
    @Override public String getVersion() { return core.version(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lowercasing with the root locale makes keys case-insensitive whatever the server's
        // language.
        String key = params.toLowerCase(Locale.ROOT);
        Locale locale = Locale.getDefault();
        // A null player is allowed; per-player keys then return a fixed fallback such as "", "0"
        // or "-" instead of reading a balance.
        String uuid = player == null ? null : player.getUniqueId().toString();
        Currency primary = core.currencies().primary();

        if (key.equals("balance")) return uuid == null ? "" : primary.format(core.economy().balance(uuid, primary.id()), locale);
        if (key.equals("balance_raw")) return uuid == null ? "0" : core.economy().balance(uuid, primary.id()).toPlainString();
        // The exact keys balance and balance_raw are checked first so raw is never looked up as a
        // currency id; any other suffix names a currency, and an unknown one gives "".
        if (key.startsWith("balance_")) {
            Currency currency = core.currencies().find(key.substring("balance_".length()));
            return currency == null || uuid == null ? "" : currency.format(core.economy().balance(uuid, currency.id()), locale);
        }
        if (key.equals("currency")) return primary.display();
        if (key.equals("symbol")) return primary.symbol();

        if (key.equals("rank")) return uuid == null ? "-" : String.valueOf(core.baltop().rank(primary.id(), uuid));
        if (key.equals("circulating")) return primary.format(core.baltop().total(primary.id()), locale);
        // The number after the prefix goes to the baltop service as given, so baltop_name_1 asks
        // for position 1; a non-numeric token gives "".
        if (key.startsWith("baltop_name_") || key.startsWith("baltop_amount_")) {
            boolean nameMode = key.startsWith("baltop_name_");
            String token = key.substring(nameMode ? "baltop_name_".length() : "baltop_amount_".length());
            int position;
            try { position = Integer.parseInt(token); } catch (NumberFormatException e) { return ""; }
            BaltopService.Entry entry = core.baltop().at(primary.id(), position);
            // An empty position still renders: "-" for a name, a formatted zero for an amount.
            if (entry == null) return nameMode ? "-" : primary.format(BigDecimal.ZERO, locale);
            return nameMode ? entry.name() : primary.format(entry.amount(), locale);
        }

        if (key.startsWith("shop_buy_") && core.shop() != null) {
            BigDecimal price = core.shop().buyPriceOfEntry(key.substring("shop_buy_".length()));
            return price == null ? "-" : primary.format(price, locale);
        }
        if (key.startsWith("shop_sell_") && core.shop() != null) {
            BigDecimal price = core.shop().sellPriceOfEntry(key.substring("shop_sell_".length()));
            return price == null ? "-" : primary.format(price, locale);
        }

        if (key.equals("market_listings") && core.market() != null)
            return uuid == null ? "0" : String.valueOf(core.market().countOf(uuid));
        if (key.equals("market_total") && core.market() != null)
            return String.valueOf(core.market().activeCount());

        // This is checked before the broader asset_ prefix, otherwise asset_change_x would be read
        // as asset id change_x. The result starts with the legacy code &a for zero or rising
        // change and &c for falling.
        if (key.startsWith("asset_change_") && core.finance() != null) {
            Asset asset = core.finance().asset(key.substring("asset_change_".length()));
            if (asset == null) return "-";
            double change = asset.changePercent();
            return (change >= 0 ? "&a" : "&c") + NumberUtil.percent(change, 2);
        }
        if (key.startsWith("asset_") && core.finance() != null) {
            Asset asset = core.finance().asset(key.substring("asset_".length()));
            return asset == null ? "-" : asset.price().toPlainString();
        }
        if (key.equals("portfolio_value") && core.finance() != null)
            return uuid == null ? "" : primary.format(core.finance().portfolioValue(uuid), locale);

        // Net worth is the primary-currency balance, plus the portfolio value only when the
        // finance service is present.
        if (key.equals("networth")) {
            if (uuid == null) return "";
            BigDecimal nw = core.economy().balance(uuid, primary.id());
            if (core.finance() != null) nw = nw.add(core.finance().portfolioValue(uuid));
            return primary.format(nw, locale);
        }
        if (key.equals("plot_count") && core.district() != null)
            return uuid == null ? "0" : String.valueOf(core.district().plotsOf(uuid).size());
        if (key.equals("plot_expires") && core.district() != null)
            return uuid == null ? "-" : core.district().nextExpiryText(uuid);
        if (key.equals("rig_hashrate") && core.mining() != null)
            return uuid == null ? "0" : core.mining().totalHashrateText(uuid);
        if (key.equals("rig_count") && core.mining() != null)
            return uuid == null ? "0" : String.valueOf(core.mining().rigsOf(uuid).size());

        return null;
    }
}
