package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Aggregates and caches the richest accounts for each currency. */
public final class BaltopService {

    /** One player's position in a currency ranking. */
    public record Entry(String owner, String name, BigDecimal amount) {}

    private final EconomyCore core;
    private final Map<String, List<Entry>> ranking = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> totals = new ConcurrentHashMap<>();
    private volatile long lastRefresh;

    /** Creates the baltop service for the shared core runtime. */
    public BaltopService(EconomyCore core) {
        this.core = core;
    }

    /**
     * Recomputes rankings and totals for baltop-enabled currencies. Players with
     * {@code shadoweconomy.baltop.hide} are counted in totals but omitted from entries.
     */
    public void refresh() {
        for (Currency currency : core.currencies().all()) {
            if (!currency.inBaltop()) continue;
            List<Entry> entries = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (Account account : core.accounts().all()) {
                BigDecimal balance = account.balance(currency.id());
                // Zero and negative balances are left out of both ranking and total. This total
                // can therefore differ from AccountService.circulating.
                if (balance.signum() <= 0) continue;
                total = total.add(balance);
                // Unnamed accounts still count toward the total.
                if (account.name() == null) continue; // unnamed accounts are not ranked
                if (isHidden(account)) continue;
                entries.add(new Entry(account.owner(), account.name(), balance));
            }
            // Descending by amount. List.sort is stable, so ties keep the iteration order of the
            // account map.
            entries.sort(Comparator.comparing(Entry::amount).reversed());
            // Keeps at most baltopSize entries: 37 candidates with a size of 10 keep the first 10.
            int size = Math.min(entries.size(), core.settings().baltopSize());
            ranking.put(currency.id(), List.copyOf(entries.subList(0, size)));
            totals.put(currency.id(), total);
        }
        lastRefresh = System.currentTimeMillis();
    }

    /** Returns whether an entry is hidden from baltop based on online permissions. */
    private boolean isHidden(Account account) {
        try {
            UUID uuid = UUID.fromString(account.owner());
            Player player = Bukkit.getPlayer(uuid);
            // Only online players can be hidden. An offline player holding the permission is still
            // ranked.
            return player != null && player.hasPermission("shadoweconomy.baltop.hide");
        } catch (IllegalArgumentException ignored) {
            // Owners that are not UUIDs are never ranked, though their balances stay in the total.
            return true; // custom accounts do not appear in baltop
        }
    }

    /** Refreshes rankings when the cache is older than the supplied age. */
    public void refreshIfOlderThan(long millis) {
        // lastRefresh starts at 0, so the first call always refreshes.
        if (System.currentTimeMillis() - lastRefresh > millis) refresh();
    }

    /** Returns the cached ranking for a currency. */
    public List<Entry> top(String currency) {
        List<Entry> list = ranking.get(currency);
        return list == null ? List.of() : list;
    }

    /** Returns the entry at a one-based ranking position. */
    public Entry at(String currency, int place) {
        List<Entry> list = top(currency);
        int index = place - 1;
        // Place 0, negative places and places past the list all give null.
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    /** Returns the one-based rank for an owner, or zero when unranked. */
    public int rank(String currency, String owner) {
        List<Entry> list = top(currency);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).owner().equals(owner)) return i + 1;
        }
        // Zero also covers hidden, unnamed and non-UUID owners, and anyone below the ranking size.
        return 0;
    }

    /** Returns the cached circulating total for a currency. */
    public BigDecimal total(String currency) {
        return totals.getOrDefault(currency, BigDecimal.ZERO);
    }

    /** Returns the timestamp of the last ranking refresh. */
    public long lastRefresh() {
        return lastRefresh;
    }
}
