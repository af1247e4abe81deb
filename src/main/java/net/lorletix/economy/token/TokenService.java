package net.lorletix.economy.token;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.TokenMintEvent;
import net.lorletix.economy.api.event.TokenRedeemEvent;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The one place that mints, redeems and burns tokens.
 *
 * <p>{@link #redeem} refuses items that are not genuine tokens, and serial tokens are spent exactly
 * once via a guarded UPDATE that only matches a serial still in the MINTED state.</p>
 */
public final class TokenService {

    private final EconomyCore core;
    private final TokenRegistry registry;
    private final TokenItems items;

    /**
     * These defaults stay in force when tokens.yml is absent, because reload returns before
     * reading settings.
     */
    private boolean enabled = true;
    private boolean dropIfFull = true;
    private int maxItemsPerWithdraw = 576;

    public TokenService(EconomyCore core) {
        this.core = core;
        this.registry = new TokenRegistry(core);
        this.items = new TokenItems(core);
    }

    public void load() {
        reload();
        int physical = 0;
        for (Token t : registry.all()) {
            if (t.physical()) {
                physical++;
            }
        }
        core.logger().info("Tokens: " + registry.size() + " defined, " + physical + " with an item form.");
    }

    public void reload() {
        ConfigFile cfg = core.configs().get("tokens.yml");
        // The registry is loaded even when cfg is null, which empties it. The three settings below
        // then keep their previous values.
        registry.load(cfg);
        if (cfg == null) {
            return;
        }
        enabled = cfg.getBool("tokens.enabled", true);
        dropIfFull = cfg.getBool("tokens.drop-if-full", true);
        // The setting is limited to 1..2304. It caps both withdraw and mintItems.
        maxItemsPerWithdraw = cfg.getInt("tokens.max-items-per-withdraw", 576, 1, 2304);
    }

    public void shutdown() {
        // nothing holds resources
    }

    public boolean enabled() {
        return enabled;
    }

    public TokenRegistry registry() {
        return registry;
    }

    public TokenItems items() {
        return items;
    }

    // ----------------------------------------------------------- reads

    public Collection<Token> all() {
        return registry.all();
    }

    public Token token(String id) {
        return registry.get(id);
    }

    public int size() {
        return registry.size();
    }

    public Currency currencyOf(Token token) {
        // A backed token spends its currency. An unbacked token spends the currency that
        // TokenRegistry registered under the token id.
        return core.currencies().get(token.backed() ? token.currency() : token.id());
    }

    public BigDecimal balance(String player, Token token) {
        return core.economy().balance(player, currencyOf(token).id());
    }

    // ------------------------------------------------------- withdraw

    /**
     * Debit the player and place token items in their inventory. Whatever cannot be given is
     * refunded, so a full inventory never loses anyone's money.
     *
     * <p>For fixed-value tokens {@code amount} is converted to a whole number of items; any remainder
     * that does not make a whole item is not charged.</p>
     */
    public Result withdraw(Player player, Token token, BigDecimal amount) {
        if (!enabled) {
            return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        }
        if (token == null) {
            return new Result(Outcome.UNKNOWN_TOKEN, BigDecimal.ZERO, 0);
        }
        if (!token.physical()) {
            return new Result(Outcome.NOT_PHYSICAL, BigDecimal.ZERO, 0);
        }

        Currency curr = currencyOf(token);
        BigDecimal want = curr.round(amount);
        if (want.signum() <= 0) {
            return new Result(Outcome.TOO_SMALL, BigDecimal.ZERO, 0);
        }

        BigDecimal perItem = want;
        int count = 1;
        BigDecimal spend = want;

        if (token.fixedValue()) {
            perItem = curr.round(token.value());
            if (perItem.signum() <= 0) {
                return new Result(Outcome.TOO_SMALL, BigDecimal.ZERO, 0);
            }
            // For example, want 250 and perItem 100 give whole 2, so count is 2 and spend is 200.
            // The remaining 50 is never charged.
            BigDecimal whole = want.divideToIntegralValue(perItem);
            // The cap is applied while the value is still a BigDecimal, so a huge amount cannot
            // overflow intValue().
            count = whole.min(BigDecimal.valueOf(maxItemsPerWithdraw)).intValue();
            if (count < 1) {
                // perItem is returned as the amount so the caller can show the smallest amount
                // that buys one item.
                return new Result(Outcome.TOO_SMALL, perItem, 0);
            }
            spend = perItem.multiply(BigDecimal.valueOf(count));
        }

        String who = player.getUniqueId().toString();
        // Money is taken before any item or serial exists. If the debit fails, nothing has been
        // built yet.
        TxResult paid = core.economy().withdraw(who, curr.id(), spend, TxType.TOKEN_WITHDRAW,
                "token:" + token.id());
        if (!paid.ok()) {
            return new Result(Outcome.NOT_ENOUGH_MONEY, paid.missing(), 0);
        }

        // For serialized tokens, build already inserts MINTED rows. Any rows whose items are not
        // handed over are deleted by forget below.
        List<ItemStack> stacks = build(token, perItem, count, who);
        int given = hand(player, stacks);

        if (given < count) {
            // Not everything fit: refund the undelivered value and forget the undelivered serials so
            // they never look as though they exist.
            BigDecimal refund = perItem.multiply(BigDecimal.valueOf(count - given));
            core.economy().deposit(who, curr.id(), refund, TxType.TOKEN_DEPOSIT,
                    "token:" + token.id() + " (refund)");
            // For serial tokens the undelivered stacks are the tail of the list, because hand walks
            // the stacks in order and each serial stack holds one item. Plain tokens have nothing
            // to forget.
            forget(token, stacks.subList(Math.min(given, stacks.size()), stacks.size()));
            spend = perItem.multiply(BigDecimal.valueOf(given));
            count = given;
        }
        // This is reached only when not a single stack was placed or dropped.
        if (count <= 0) {
            return new Result(Outcome.NO_ROOM, BigDecimal.ZERO, 0);
        }

        Bukkit.getPluginManager().callEvent(new TokenMintEvent(player.getUniqueId(), token.id(), spend, count, false));
        return new Result(Outcome.OK, spend, count);
    }

    // --------------------------------------------------------- redeem

    /** Redeem a held token item. */
    public Result redeem(Player player, ItemStack held) {
        // Integer.MAX_VALUE means the whole held stack, bounded below by its amount.
        return redeem(player, held, Integer.MAX_VALUE);
    }

    /**
     * Redeem up to {@code maxItems} of a held token item. Serial tokens are always redeemed one at a
     * time, so they ignore the cap.
     */
    public Result redeem(Player player, ItemStack held, int maxItems) {
        if (!enabled) {
            return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        }
        if (core.sellingBlocked(player)) {
            return new Result(Outcome.CREATIVE, BigDecimal.ZERO, 0);
        }
        String id = items.idOf(held);
        if (id == null) {
            return new Result(Outcome.NOT_A_TOKEN, BigDecimal.ZERO, 0);
        }
        Token token = registry.get(id);
        if (token == null) {
            return new Result(Outcome.UNKNOWN_TOKEN, BigDecimal.ZERO, 0);
        }
        // Genuineness is checked after the id and registry lookups. An item for a removed token
        // therefore reports UNKNOWN_TOKEN, not FORGED.
        if (!items.genuine(held)) {
            return new Result(Outcome.FORGED, BigDecimal.ZERO, 0);
        }

        BigDecimal each = items.valueOf(held);
        if (each.signum() <= 0) {
            return new Result(Outcome.NOT_A_TOKEN, BigDecimal.ZERO, 0);
        }

        String serial = items.serialOf(held);
        // Plain tokens take between 1 and the held amount; a cap of 0 or below still takes one.
        // Serial tokens always take exactly one.
        int requested = serial == null ? Math.min(Math.max(1, maxItems), held.getAmount()) : 1;

        // Remove first, credit after; a failed credit gives the items back.
        ItemStack sample = held.clone();
        // The clone with amount 1 is the matching template. It is also what gets given back on
        // failure.
        sample.setAmount(1);
        // Items are removed before any credit, so the same items cannot be redeemed twice. taken
        // may be less than requested.
        int taken = Items.remove(player.getInventory(), sample, requested);
        if (taken <= 0) {
            return new Result(Outcome.NOT_A_TOKEN, BigDecimal.ZERO, 0);
        }

        String who = player.getUniqueId().toString();

        // Serial tokens are spent exactly once, via a guarded UPDATE.
        if (serial != null) {
            // If the serial was already spent or is unknown, the removed item is returned and
            // nothing is credited.
            if (!spend(serial, who)) {
                Items.give(player, sample, taken);
                return new Result(Outcome.ALREADY_REDEEMED, BigDecimal.ZERO, 0);
            }
        }

        Currency curr = currencyOf(token);
        // Credit is computed from the items actually removed, then rounded to the currency. For
        // example, each 2.5 and taken 3 give 7.5.
        BigDecimal credit = curr.round(each.multiply(BigDecimal.valueOf(taken)));
        TxResult paid = core.economy().deposit(who, curr.id(), credit, TxType.TOKEN_DEPOSIT, "token:" + token.id());

        if (!paid.ok()) {
            if (serial != null) {
                // The serial is set back to MINTED so the returned item can be redeemed again.
                unspend(serial);
            }
            Items.give(player, sample, taken);
            return new Result(Outcome.ERROR, BigDecimal.ZERO, 0);
        }

        // Commands and the event run only after the deposit has succeeded.
        runCommands(token, player, credit, taken);
        Bukkit.getPluginManager().callEvent(new TokenRedeemEvent(player.getUniqueId(), token.id(), credit, taken));
        return new Result(Outcome.OK, credit, taken);
    }

    // ----------------------------------------------------------- mint

    /**
     * Mint token items directly into a player's inventory without touching anyone's money. Supply is
     * still respected.
     */
    public Result mintItems(CommandSender by, Token token, Player to, BigDecimal perItem, int count) {
        if (!enabled) {
            return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        }
        if (token == null) {
            return new Result(Outcome.UNKNOWN_TOKEN, BigDecimal.ZERO, 0);
        }
        if (!token.physical()) {
            return new Result(Outcome.NOT_PHYSICAL, BigDecimal.ZERO, 0);
        }

        Currency curr = currencyOf(token);
        // Fixed-value tokens ignore the perItem argument.
        BigDecimal each = curr.round(token.fixedValue() ? token.value() : perItem);
        if (each.signum() <= 0) {
            return new Result(Outcome.TOO_SMALL, BigDecimal.ZERO, 0);
        }

        // count is forced into 1..maxItemsPerWithdraw, so 0 or a negative count mints one item.
        count = Math.max(1, Math.min(maxItemsPerWithdraw, count));
        BigDecimal total = each.multiply(BigDecimal.valueOf(count));

        // Supply is claimed before any item is built. The cap check and the increment happen in a
        // single UPDATE.
        if (!claimSupply(token, total)) {
            return new Result(Outcome.SUPPLY_CAP, supply(token), 0);
        }

        List<ItemStack> stacks = build(token, each, count, to.getUniqueId().toString());
        int given = hand(to, stacks);
        if (given < count) {
            forget(token, stacks.subList(Math.min(given, stacks.size()), stacks.size()));
            // Undelivered value is released by raising burned, which lowers outstanding supply by
            // that much. For example, 10 items of 5 with 6 given release 20.
            releaseSupply(token, each.multiply(BigDecimal.valueOf(count - given)));
            total = each.multiply(BigDecimal.valueOf(given));
            count = given;
        }
        if (count <= 0) {
            return new Result(Outcome.NO_ROOM, BigDecimal.ZERO, 0);
        }

        // The source is null because no balance was debited.
        core.transactions().record(TxType.TOKEN_MINT, curr.id(), total, null,
                to.getUniqueId().toString(), "token:" + token.id() + " minted by " + by.getName());
        Bukkit.getPluginManager().callEvent(new TokenMintEvent(to.getUniqueId(), token.id(), total, count, true));
        return new Result(Outcome.OK, total, count);
    }

    /** Mint token value into a player's balance without creating any item. Supply is respected. */
    public Result mintBalance(CommandSender by, Token token, String player, BigDecimal amount) {
        if (!enabled) {
            return new Result(Outcome.DISABLED, BigDecimal.ZERO, 0);
        }
        if (token == null) {
            return new Result(Outcome.UNKNOWN_TOKEN, BigDecimal.ZERO, 0);
        }
        Currency curr = currencyOf(token);
        BigDecimal amt = curr.round(amount);
        if (amt.signum() <= 0) {
            return new Result(Outcome.TOO_SMALL, BigDecimal.ZERO, 0);
        }
        // Supply is claimed before the deposit and released again if the deposit fails, so a
        // failed mint leaves supply unchanged.
        if (!claimSupply(token, amt)) {
            return new Result(Outcome.SUPPLY_CAP, supply(token), 0);
        }
        TxResult r = core.economy().deposit(player, curr.id(), amt, TxType.TOKEN_MINT,
                "token:" + token.id() + " minted by " + by.getName());
        if (!r.ok()) {
            releaseSupply(token, amt);
            return new Result(Outcome.ERROR, BigDecimal.ZERO, 0);
        }
        Bukkit.getPluginManager().callEvent(new TokenMintEvent(UUID.fromString(player), token.id(), amt, 0, false));
        return new Result(Outcome.OK, amt, 0);
    }

    /** Debit token value from a player's balance without taking items, releasing it from supply. */
    public Result burn(Token token, String player, BigDecimal amount) {
        // Unlike the other operations, this method neither checks enabled nor handles a null
        // token.
        Currency curr = currencyOf(token);
        BigDecimal amt = curr.round(amount);
        TxResult r = core.economy().withdraw(player, curr.id(), amt, TxType.TOKEN_BURN,
                "token:" + token.id() + " burned");
        if (!r.ok()) {
            return new Result(Outcome.NOT_ENOUGH_MONEY, r.missing(), 0);
        }
        releaseSupply(token, amt);
        return new Result(Outcome.OK, amt, 0);
    }

    // ------------------------------------------------------- building

    /**
     * Build {@code count} items of value {@code each}.
     *
     * <p>Plain tokens stack up to the material's (or configured) stack size. Serialized tokens are
     * built one per stack, each with its own reserved serial.</p>
     */
    private List<ItemStack> build(Token token, BigDecimal each, int count, String minter) {
        List<ItemStack> out = new ArrayList<>();

        if (!token.serialized()) {
            int cap = new ItemStack(token.material()).getMaxStackSize();
            // A configured max-stack of 0 means the material's own stack size. A configured value
            // is never allowed above it. For example, 150 items at 64 become stacks of 64, 64 and
            // 22.
            int stack = token.maxStack() > 0 ? Math.min(token.maxStack(), cap) : cap;
            int left = count;
            while (left > 0) {
                int n = Math.min(stack, left);
                out.add(items.create(token, each, n, null));
                left -= n;
            }
            return out;
        }

        // Each serialized item gets its own database row, so one mint of n items makes n inserts.
        for (int i = 0; i < count; i++) {
            String serial = reserveSerial(token, each, minter);
            out.add(items.create(token, each, 1, serial));
        }
        return out;
    }

    /** Reserve a serial in the MINTED state, returning it to stamp onto a voucher. */
    public String reserveSerial(Token token, BigDecimal each, String minter) {
        String serial = TokenItems.newSerial();
        Database db = core.database();
        // The literal 'MINTED' must match the state that spend and forget look for.
        db.update("INSERT INTO " + db.tTokenSerials
                + " (serial, token, face_value, owner, minted_at, state)"
                + " VALUES (?, ?, ?, ?, ?, 'MINTED')",
                serial, token.id(), each, minter, System.currentTimeMillis());
        return serial;
    }

    /** Drop the unissued rows for a serial batch whose items never reached anyone. */
    private void forget(Token token, List<ItemStack> unissued) {
        if (!token.serialized() || unissued.isEmpty()) {
            return;
        }
        Database db = core.database();
        for (ItemStack s : unissued) {
            String serial = items.serialOf(s);
            if (serial != null) {
                // The state guard means a serial that has already been redeemed is never deleted.
                db.update("DELETE FROM " + db.tTokenSerials + " WHERE serial = ? AND state = 'MINTED'", serial);
            }
        }
    }

    // --------------------------------------------------------- serials

    /** Spend a serial exactly once. False means it was already spent or no such serial. */
    private boolean spend(String serial, String redeemer) {
        Database db = core.database();
        // Only a row still in MINTED matches. Two redeems of copies of one voucher therefore
        // update one row between them, and the second gets 0 rows.
        int rows = db.update(
                "UPDATE " + db.tTokenSerials
                + " SET state = 'REDEEMED', redeemed_by = ?, redeemed_at = ?"
                + " WHERE serial = ? AND state = 'MINTED'",
                redeemer, System.currentTimeMillis(), serial);
        return rows > 0;
    }

    /** Undo a spend when the deposit could not land. */
    private void unspend(String serial) {
        Database db = core.database();
        // This update has no state guard. It is only called right after a successful spend of the
        // same serial.
        db.update("UPDATE " + db.tTokenSerials
                + " SET state = 'MINTED', redeemed_by = NULL, redeemed_at = NULL WHERE serial = ?", serial);
    }

    /** True if {@code item} carries a serial that has already been spent. */
    public boolean alreadyRedeemed(ItemStack item) {
        String serial = items.serialOf(item);
        if (serial == null) {
            return false;
        }
        Database db = core.database();
        List<String> state = db.query(
                "SELECT state FROM " + db.tTokenSerials + " WHERE serial = ?",
                rs -> rs.getString(1), serial);
        // An unknown serial counts as not redeemed.
        return !state.isEmpty() && !"MINTED".equals(state.get(0));
    }

    // ----------------------------------------------------------- supply

    /** The amount currently outstanding for {@code token} (minted - burned). */
    public BigDecimal supply(Token token) {
        Database db = core.database();
        List<BigDecimal> row = db.query(
                "SELECT minted - burned FROM " + db.tTokenSupply + " WHERE token = ?",
                rs -> rs.getBigDecimal(1), token.id());
        // With no supply row yet, or a null difference, supply is zero.
        return row.isEmpty() || row.get(0) == null ? BigDecimal.ZERO : row.get(0);
    }

    /** Claim {@code amount} of supply. False if it would exceed the token's max supply. */
    private boolean claimSupply(Token token, BigDecimal amount) {
        Database db = core.database();
        long now = System.currentTimeMillis();

        // This makes sure the supply row exists, so the UPDATEs below have a row to match. ON
        // DUPLICATE KEY UPDATE is MySQL syntax.
        db.update("INSERT INTO " + db.tTokenSupply
                + " (token, minted, burned, updated_at) VALUES (?, 0, 0, ?)"
                + " ON DUPLICATE KEY UPDATE updated_at = VALUES(updated_at)",
                token.id(), now);

        // A max supply of zero or less means unlimited. minted is still counted so supply() stays
        // accurate.
        if (token.maxSupply().signum() <= 0) {
            db.update("UPDATE " + db.tTokenSupply + " SET minted = minted + ?, updated_at = ? WHERE token = ?",
                    amount, now, token.id());
            return true;
        }

        // For example, max 1000, outstanding 900 and amount 150 give 1050 > 1000, so 0 rows change
        // and the claim fails.
        int rows = db.update("UPDATE " + db.tTokenSupply
                + " SET minted = minted + ?, updated_at = ?"
                + " WHERE token = ? AND (minted - burned + ?) <= ?",
                amount, now, token.id(), amount, token.maxSupply());
        return rows > 0;
    }

    private void releaseSupply(Token token, BigDecimal amount) {
        if (amount.signum() <= 0) {
            return;
        }
        Database db = core.database();
        db.update("UPDATE " + db.tTokenSupply + " SET burned = burned + ?, updated_at = ? WHERE token = ?",
                amount, System.currentTimeMillis(), token.id());
    }

    // ----------------------------------------------------------- items

    /**
     * Add the stacks to the player's inventory, dropping those that do not fit when drop-if-full is
     * on. Returns the number of items given.
     */
    private int hand(Player player, List<ItemStack> stacks) {
        int given = 0;
        for (ItemStack s : stacks) {
            // Each stack is either added whole, dropped whole, or refused whole. A stack is never
            // split across the inventory and the ground.
            if (Items.space(player.getInventory(), s) >= s.getAmount()) {
                // Counted before addItem, which may set the argument's amount to what was not placed.
                given += s.getAmount();
                player.getInventory().addItem(s);
            } else if (dropIfFull) {
                player.getWorld().dropItemNaturally(player.getLocation(), s);
                // Dropped items count as given, so their value is not refunded.
                given += s.getAmount();
            }
            // else: refuse this one. The caller sees the shortfall and refunds it.
        }
        return given;
    }

    /**
     * Run the token's redeem commands as the console on the global scheduler. Substituted values are
     * cleaned by {@link #arg} so they cannot add arguments.
     */
    private void runCommands(Token token, Player player, BigDecimal amount, int count) {
        if (token.redeemCommands().isEmpty()) {
            return;
        }
        Currency curr = currencyOf(token);
        String fmt = curr.format(amount, Locale.getDefault());
        // The replacement values are computed inside the task from values captured now. amount and
        // count do not change afterwards.
        core.scheduler().global(() -> {
            for (String cmd : token.redeemCommands()) {
                String run = cmd
                        .replace("%player%", arg(player.getName()))
                        .replace("%uuid%", arg(player.getUniqueId().toString()))
                        .replace("%token%", arg(token.id()))
                        .replace("%count%", String.valueOf(count))
                        .replace("%amount%", amount.stripTrailingZeros().toPlainString())
                        .replace("%formatted%", arg(fmt));
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), run);
                } catch (Exception e) {
                    core.errors().report(e, "token command: " + run);
                }
            }
        });
    }

    /** Keep only letters, digits, '_', '-' and '.', up to 40 characters, so a value cannot inject arguments. */
    private static String arg(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        // Disallowed characters are dropped, not replaced, and output stops at 40 characters. For
        // example, "$1,234.50" becomes "1234.50".
        for (int i = 0; i < value.length() && out.length() < 40; i++) {
            char ch = value.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /** The value of a held item stack, zero if it is not a genuine token of ours. */
    public BigDecimal worth(ItemStack item) {
        if (!items.genuine(item)) {
            return BigDecimal.ZERO;
        }
        Token t = registry.get(items.idOf(item));
        if (t == null) {
            return BigDecimal.ZERO;
        }
        // The result is the per-item value times the stack size, fixed to 4 decimal places with
        // HALF_UP rounding.
        return items.valueOf(item).multiply(BigDecimal.valueOf(item.getAmount()))
                .setScale(4, RoundingMode.HALF_UP);
    }

    // ---------------------------------------------------------- result

    /** How a mint/redeem/burn turned out. */
    public enum Outcome {
        OK,
        DISABLED,
        UNKNOWN_TOKEN,
        NOT_PHYSICAL,
        NOT_ENOUGH_MONEY,
        TOO_SMALL,
        NO_ROOM,
        FORGED,
        ALREADY_REDEEMED,
        SUPPLY_CAP,
        NOT_A_TOKEN,
        CREATIVE,
        ERROR
    }

    /** The outcome with its amount and item count. */
    public record Result(Outcome outcome, BigDecimal amount, int count) {
        public boolean ok() {
            return outcome == Outcome.OK;
        }
    }
}
