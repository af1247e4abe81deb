package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Ids;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Keeps account balances in memory, loads them from storage, and flushes dirty accounts. */
public final class AccountService {

    private final EconomyCore core;
    /**
     * Keyed by the raw owner string. byName maps a lower-cased name to that same owner key.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /**
     * Entries are only added or overwritten, and cleared only by loadAll, so a former name can
     * still resolve to its owner.
     */
    private final Map<String, String> byName = new ConcurrentHashMap<>();

    /** Creates the account service for the shared core runtime. */
    public AccountService(EconomyCore core) {
        this.core = core;
    }

    /**
     * Loads every account and balance into memory. Owner identifiers are not required to be
     * UUIDs.
     */
    public void loadAll() {
        Database db = core.database();
        // Every Account is replaced. References obtained before a reload no longer point into this
        // map.
        accounts.clear();
        byName.clear();

        db.query("SELECT uuid, name FROM " + db.tPlayers, rs -> {
            String owner = rs.getString(1);
            String name = rs.getString(2);
            // If an owner appears twice, the first Account is kept and later rows only update its
            // name.
            Account account = accounts.computeIfAbsent(owner, o -> new Account(o, name));
            if (name != null) {
                byName.put(name.toLowerCase(Locale.ROOT), owner);
                account.name(name);
                // name() marks the account dirty, so the loaded name is cleared again to avoid a
                // needless write.
                account.clean();
            }
            return null;
        });

        db.query("SELECT owner, currency, amount FROM " + db.tBalances, rs -> {
            String owner = rs.getString(1);
            String currency = rs.getString(2);
            BigDecimal amount = rs.getBigDecimal(3);
            // Balance rows whose owner has no player row still create an account, with no name.
            Account account = accounts.computeIfAbsent(owner, o -> new Account(o, null));
            account.restore(currency, amount == null ? BigDecimal.ZERO : amount);
            return null;
        });

        // Restores should not be persisted until a real mutation marks the account dirty.
        for (Account account : accounts.values()) account.clean();
        core.logger().info("Loaded " + accounts.size() + " accounts.");
    }

    /** Returns or creates an account for an owner identifier. */
    public Account account(String owner) {
        return accounts.computeIfAbsent(owner, o -> new Account(o, null));
    }

    /** Returns or creates the account for a player UUID. */
    public Account account(UUID uuid) {
        return account(uuid.toString());
    }

    /**
     * Returns or creates the account for an offline player and remembers its name when available.
     */
    public Account account(OfflinePlayer player) {
        // name() sets dirty only when the name differs, so an unchanged player causes no write.
        Account account = account(player.getUniqueId().toString());
        if (player.getName() != null) name(account, player.getName());
        return account;
    }

    /** Sets an account's name and indexes it for findByName. */
    public void name(Account account, String name) {
        account.name(name);
        byName.put(name.toLowerCase(Locale.ROOT), account.owner());
    }

    /** Returns an account without creating it. */
    public Account find(String owner) {
        return accounts.get(owner);
    }

    /**
     * Looks up an account by last known name, case-insensitively.
     */
    public Account findByName(String name) {
        if (name == null) return null;
        String owner = byName.get(name.toLowerCase(Locale.ROOT));
        return owner == null ? null : accounts.get(owner);
    }

    /** Returns the best display name for an owner, falling back to a short identifier. */
    public String nameOf(String owner) {
        Account account = accounts.get(owner);
        if (account != null && account.name() != null) return account.name();
        // Falls back to at most the first 8 characters: a UUID string gives its first 8 hex
        // digits, and "abc" stays "abc".
        return owner == null ? "?" : owner.substring(0, Math.min(8, owner.length()));
    }

    /** Returns all loaded accounts. */
    public Collection<Account> all() {
        // A live view of the map. It reflects accounts created after the call.
        return accounts.values();
    }

    /** Returns known player names for command completion. */
    public List<String> nameSuggestions() {
        List<String> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (a.name() != null) out.add(a.name());
        }
        return out;
    }

    /** Returns the number of loaded accounts. */
    public int size() {
        return accounts.size();
    }

    /** Refreshes account data on join and pays configured first-join starting balances. */
    public void onJoin(Player player) {
        String owner = player.getUniqueId().toString();
        // Must be checked before account() below, which creates the entry. Accounts loaded from
        // storage already count as existing.
        boolean isNew = !accounts.containsKey(owner);
        Account account = account(owner);
        name(account, player.getName());

        // Captured once so a new row gets equal first_seen and last_seen. On a duplicate key,
        // first_seen is not in the update list and keeps its stored value.
        long now = System.currentTimeMillis();
        core.scheduler().async(() -> {
            Database db = core.database();
            db.update("INSERT INTO " + db.tPlayers
                    + " (uuid, name, first_seen, last_seen, locale) VALUES (?, ?, ?, ?, ?)"
                    + " ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen),"
                    + " locale = VALUES(locale)",
                    owner, player.getName(), now, now,
                    player.locale() == null ? null : player.locale().toString());
        });

        if (isNew && core.settings().startingBalanceOnFirstJoin()) {
            for (Currency currency : core.currencies().all()) {
                BigDecimal starting = currency.starting();
                // Only positive starting balances are paid. A zero or null setting pays nothing.
                if (starting != null && starting.signum() > 0) {
                    core.economy().deposit(owner, currency.id(), starting,
                            TxType.DEPOSIT, "first-join");
                }
            }
        }
    }

    /**
     * Applies a remote balance delta directly to the in-memory account, under the account lock.
     */
    public void applyRemote(String owner, String currency, BigDecimal delta) {
        // A zero delta returns early so it does not mark the account dirty.
        if (owner == null || currency == null || delta == null || delta.signum() == 0) return;
        Account account = account(owner);
        account.lock().lock();
        try {
            // add marks the account dirty, so a remote change is also written by the next local
            // flush.
            account.add(currency, delta);
        } finally {
            account.lock().unlock();
        }
    }

    /**
     * Writes all dirty accounts to storage within a transaction. Returns the number of accounts
     * saved and clears their dirty flags only after success.
     */
    public int flush() {
        List<Account> dirty = new ArrayList<>();
        List<Map<String, BigDecimal>> snapshots = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // The dirty set is fixed before the transaction, and only these accounts are cleaned
        // afterwards.
        for (Account account : accounts.values()) if (account.dirty()) dirty.add(account);
        if (dirty.isEmpty()) return 0;
        for (Account account : dirty) {
            account.lock().lock();
            try {
                snapshots.add(account.balances());
                names.add(account.name());
            } finally {
                account.lock().unlock();
            }
        }

        Database db = core.database();
        int written = 0;
        boolean done = db.transaction(connection -> {
            try (PreparedStatement balance = connection.prepareStatement(
                    "INSERT INTO " + db.tBalances + " (owner, currency, amount) VALUES (?, ?, ?)"
                            + " ON DUPLICATE KEY UPDATE amount = VALUES(amount)");
                 PreparedStatement name = connection.prepareStatement(
                         "INSERT INTO " + db.tPlayers
                                 + " (uuid, name, first_seen, last_seen) VALUES (?, ?, ?, ?)"
                                 + " ON DUPLICATE KEY UPDATE name = VALUES(name)")) {
                long now = System.currentTimeMillis();
                for (int i = 0; i < dirty.size(); i++) {
                    Account account = dirty.get(i);
                    // Every balance of a dirty account is written, not only the changed currency.
                    for (Map.Entry<String, BigDecimal> entry : snapshots.get(i).entrySet()) {
                        balance.setString(1, account.owner());
                        balance.setString(2, entry.getKey());
                        balance.setBigDecimal(3, entry.getValue());
                        balance.addBatch();
                    }
                    // Accounts without a name get no player row here.
                    if (names.get(i) != null) {
                        name.setString(1, account.owner());
                        name.setString(2, names.get(i));
                        name.setLong(3, now);
                        // first_seen is only used on insert. The update clause changes name alone.
                        name.setLong(4, now);
                        name.addBatch();
                    }
                }
                balance.executeBatch();
                name.executeBatch();
            } catch (Exception e) {
                // Rethrown unchecked so the failure leaves the transaction lambda.
                throw new IllegalStateException(e);
            }
        });

        // Dirty flags stay set when the transaction fails, so the same accounts are retried on the
        // next flush.
        if (done) {
            for (int i = 0; i < dirty.size(); i++) {
                Account account = dirty.get(i);
                account.lock().lock();
                try {
                    // Accounts changed after their snapshot stay dirty for the next flush.
                    if (account.balances().equals(snapshots.get(i))
                            && Objects.equals(account.name(), names.get(i))) account.clean();
                } finally {
                    account.lock().unlock();
                }
            }
            written = dirty.size();
        }
        return written;
    }

    /** Synchronously flushes dirty accounts and logs the number saved, if any. */
    public void flushBlocking() {
        int written = flush();
        if (written > 0) core.logger().info("Saved " + written + " wallets before shutting down.");
    }

    /** Returns the sum of a currency across all loaded accounts. */
    public BigDecimal circulating(String currency) {
        BigDecimal total = BigDecimal.ZERO;
        // Sums loaded accounts only, including the server account and any negative balances.
        for (Account account : accounts.values()) total = total.add(account.balance(currency));
        return total;
    }

    /** Returns the server/system account. */
    public Account serverAccount() {
        // Created on first use through account(String).
        return account(Ids.server());
    }
}
