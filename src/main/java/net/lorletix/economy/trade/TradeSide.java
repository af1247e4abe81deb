/*
 * Holds one participant's offer: item stacks, money per currency kept in insertion order, XP
 * levels, and the accept and confirm flags. The item list and money map are returned directly, so
 * TradeSession changes them in place. Non-positive money amounts are dropped and levels never go
 * below zero, which keeps empty() accurate.
 */
package net.lorletix.economy.trade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One player's half of a trade: up to twelve item stacks, an amount of money per currency, a XP
 * amount, and the acceptance state.
 */
public final class TradeSide {

    /**
     * Limits the number of stack entries, not the number of items; full() becomes true at 12
     * entries.
     */
    public static final int SLOTS = 12;

    private final UUID id;
    private final String name;

    private final List<ItemStack> items = new ArrayList<>();
    private final Map<String, BigDecimal> money = new LinkedHashMap<>();
    private int xpLevels;

    private boolean ready;
    private boolean confirmed;

    public TradeSide(Player player) {
        this.id = player.getUniqueId();
        this.name = player.getName();
    }

    public UUID id() { return id; }
    /**
     * The UUID as a string, which is the account key passed to the economy and the recovery
     * ledger.
     */
    public String owner() { return id.toString(); }
    public String name() { return name; }

    public List<ItemStack> items() { return items; }
    public boolean full() { return items.size() >= SLOTS; }

    public Map<String, BigDecimal> money() { return money; }

    public BigDecimal money(String currency) {
        return money.getOrDefault(currency, BigDecimal.ZERO);
    }

    /**
     * Removing the entry for null, zero or negative amounts means the map only ever holds positive
     * amounts.
     */
    public void money(String currency, BigDecimal amount) {
        if (amount == null || amount.signum() <= 0) money.remove(currency);
        else money.put(currency, amount);
    }

    public int xpLevels() { return xpLevels; }
    public void xpLevels(int levels) { this.xpLevels = Math.max(0, levels); }

    /** Nothing offered at all. */
    public boolean empty() {
        return items.isEmpty() && money.isEmpty() && xpLevels <= 0;
    }

    public boolean ready() { return ready; }

    /** Clearing acceptance always clears the confirmation too. */
    public void ready(boolean ready) {
        this.ready = ready;
        if (!ready) this.confirmed = false;
    }

    public boolean confirmed() { return confirmed; }
    public void confirmed(boolean confirmed) { this.confirmed = confirmed; }

    /**
     * Adds up the amounts across all stacks, so 64 and 3 give 67.
     */
    public int itemCount() {
        int total = 0;
        for (ItemStack stack : items) total += stack.getAmount();
        return total;
    }
}
