/*
 * Runs a two-player trade in which each side offers items, money per currency and XP levels,
 * moving through BUILDING, LOCKED, CONFIRMING and CLOSED. Offered items leave the owner's
 * inventory at once and are saved to escrow through the service, and any edit clears both
 * acceptances. When both sides accept, freeze() prices the XP and starts a timer that tick()
 * watches. After the timer, both must confirm, and execute() checks room, XP and funds before
 * moving money (reversing it on failure), then XP, then items. close() returns unmoved items to
 * their owners, directly, through the scheduler or into the recovery ledger.
 */
package net.lorletix.economy.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.trade.gui.TradeMenu;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A single trade between two players.
 *
 * <p>The money moves as a pair of transfers, each carrying an explicit tax, once both sides have
 * confirmed.
 */
public final class TradeSession {

    /**
     * BUILDING is the only phase that allows edits, LOCKED and CONFIRMING together count as
     * frozen, and CLOSED is final.
     */
    public enum Phase { BUILDING, LOCKED, CONFIRMING, CLOSED }

    private final EconomyCore core;
    private final TradeService service;

    private final TradeSide first;
    private final TradeSide second;

    private final long startedAt = System.currentTimeMillis();
    /**
     * Marked volatile so that phase() and closed(), which take no lock, see writes made inside the
     * synchronized methods.
     */
    private volatile Phase phase = Phase.BUILDING;
    /**
     * The epoch-millisecond deadline set by freeze(); freezeLeft() counts down to it.
     */
    private long frozenUntil;
    private volatile boolean closed;

    private TradeMenu firstMenu;
    private TradeMenu secondMenu;

    /**
     * Points each side's pledged levels were worth at the freeze; execute() moves exactly these
     * amounts, even if the player's XP has changed since.
     */
    private int frozenXpFirst;
    private int frozenXpSecond;

    public TradeSession(EconomyCore core, TradeService service, Player first, Player second) {
        this.core = core;
        this.service = service;
        this.first = new TradeSide(first);
        this.second = new TradeSide(second);
    }

    public TradeSide first() { return first; }
    public TradeSide second() { return second; }

    /**
     * Returns null for anyone outside the trade, and every caller stops on null.
     */
    public TradeSide sideOf(UUID player) {
        if (first.id().equals(player)) return first;
        if (second.id().equals(player)) return second;
        return null;
    }

    /** The other side from {@code player}'s, or {@code null} when {@code player} is not in the trade. */
    public TradeSide otherOf(UUID player) {
        if (first.id().equals(player)) return second;
        if (second.id().equals(player)) return first;
        return null;
    }

    public Player playerOf(TradeSide side) {
        return side == null ? null : Bukkit.getPlayer(side.id());
    }

    public Player firstPlayer() { return Bukkit.getPlayer(first.id()); }
    public Player secondPlayer() { return Bukkit.getPlayer(second.id()); }

    public Phase phase() { return phase; }
    public boolean closed() { return closed; }
    public boolean frozen() { return phase == Phase.LOCKED || phase == Phase.CONFIRMING; }

    /**
     * Rounds up to whole seconds: 1001 ms left gives (1001 + 999) / 1000 = 2, exactly 1000 ms
     * gives 1, and zero or less gives 0.
     */
    public int freezeLeft() {
        long left = frozenUntil - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    public long startedAt() { return startedAt; }

    /**
     * Until this is called, refresh() and closeScreens() have no menus and do nothing for them.
     */
    public void menus(TradeMenu firstMenu, TradeMenu secondMenu) {
        this.firstMenu = firstMenu;
        this.secondMenu = secondMenu;
    }

    // ---- offers ---------------------------------------------------------

    /** Any change voids both acceptances, and with them both confirmations. */
    private boolean change(Player actor) {
        // Returning false stops the caller before anything changes, both on a closed trade and
        // during the freeze. ready(false) on a side also clears its confirmation.
        if (closed) return false;
        if (frozen()) {
            service.tell(actor, "trade.frozen");
            return false;
        }
        boolean acceptedBefore = first.ready() || second.ready();
        first.ready(false);
        second.ready(false);
        if (acceptedBefore) announce("trade.offer-changed", "player", actor.getName());
        return true;
    }

    /**
     * Checks run in order: side full, item blocked, then change(). Only after all three pass is
     * anything taken from the inventory.
     */
    public synchronized void offerItem(Player actor, ItemStack stack) {
        TradeSide side = sideOf(actor.getUniqueId());
        if (side == null || stack == null || stack.getType().isAir()) return;

        if (side.full()) {
            service.tell(actor, "trade.side-full", "slots", String.valueOf(TradeSide.SLOTS));
            return;
        }
        if (service.blocked(stack)) {
            service.tell(actor, "trade.item-blocked", "item", Items.name(stack));
            return;
        }
        if (!change(actor)) return;

        // Only the amount actually removed from the inventory is offered.
        ItemStack asked = stack.clone();
        // For example, asking for 64 when removeItem leaves 10 behind gives moved = 54, and 54 is
        // what the offer holds.
        int wanted = asked.getAmount();
        int left = 0;
        for (ItemStack rest : actor.getInventory().removeItem(asked).values()) {
            left += rest.getAmount();
        }
        int moved = wanted - left;
        if (moved <= 0) {
            service.tell(actor, "trade.item-gone");
            return;
        }
        ItemStack offered = stack.clone();
        offered.setAmount(moved);

        merge(side, offered);
        // Escrow is saved after the merge, so it matches the updated list.
        service.saveEscrow(this, side);
        refresh();
    }

    /** Stacks only when the result is identical — same meta as well as same material. */
    private void merge(TradeSide side, ItemStack offered) {
        // Tops up similar stacks to their max size, then appends whatever is left as one new
        // entry. For example, an existing 60/64 stack and an offered 10 end as 64 plus a new entry
        // of 6. Because full() is checked first, at most one entry is added.
        for (ItemStack existing : side.items()) {
            if (!existing.isSimilar(offered)) continue;
            int room = existing.getMaxStackSize() - existing.getAmount();
            if (room <= 0) continue;
            int add = Math.min(room, offered.getAmount());
            existing.setAmount(existing.getAmount() + add);
            offered.setAmount(offered.getAmount() - add);
            if (offered.getAmount() <= 0) return;
        }
        if (offered.getAmount() > 0) side.items().add(offered);
    }

    /**
     * Escrow is saved once the stack is out of the list and before it goes back to the inventory.
     * Whatever the inventory cannot take goes to the recovery ledger.
     */
    public synchronized void takeBackItem(Player actor, int index) {
        TradeSide side = sideOf(actor.getUniqueId());
        if (side == null || index < 0 || index >= side.items().size()) return;
        if (!change(actor)) return;

        ItemStack stack = side.items().remove(index);
        service.saveEscrow(this, side);
        for (ItemStack rest : actor.getInventory().addItem(stack).values()) {
            service.recover(side.owner(), rest);
        }
        refresh();
    }

    /**
     * No balance is checked here; affordable() checks it at execution. A null or non-positive
     * amount removes the currency from the offer.
     */
    public synchronized void setMoney(Player actor, String currency, BigDecimal amount) {
        TradeSide side = sideOf(actor.getUniqueId());
        if (side == null) return;
        if (!change(actor)) return;
        side.money(currency, amount);
        refresh();
    }

    /**
     * The level check comes before change(), so a refused request does not void the acceptances.
     * Negative levels are stored as 0.
     */
    public synchronized void setXp(Player actor, int levels) {
        TradeSide side = sideOf(actor.getUniqueId());
        if (side == null) return;

        // A side cannot offer more levels than it currently has.
        if (levels > 0 && !TradeXp.canGive(actor.getLevel(), levels)) {
            service.tell(actor, "trade.xp-not-enough", "max", String.valueOf(Math.max(0, actor.getLevel())));
            return;
        }
        if (!change(actor)) return;
        side.xpLevels(Math.max(0, levels));
        refresh();
    }

    // ---- the two buttons ------------------------------------------------

    /** Once frozen, the points a side pledges are the ones priced at the freeze. */
    public int xpPoints(TradeSide side) {
        // While building, the price is computed live from the player's current level and progress.
        // From the freeze on, the frozen figure is used, so menus show what will actually move.
        if (side == null || side.xpLevels() <= 0) return 0;
        if (frozen() || phase == Phase.CLOSED) {
            return side == first ? frozenXpFirst : frozenXpSecond;
        }
        return TradeXp.pointsForTopLevels(playerOf(side), side.xpLevels());
    }

    /**
     * The button's meaning depends on the phase. In CONFIRMING it confirms, in LOCKED it only
     * reports the seconds left, and in BUILDING it toggles acceptance, provided something is
     * offered. Once both sides have accepted, the trade freezes.
     */
    public synchronized void toggleReady(Player actor) {
        TradeSide side = sideOf(actor.getUniqueId());
        if (side == null || closed) return;

        if (phase == Phase.CONFIRMING) {
            confirm(actor, side);
            return;
        }
        if (phase == Phase.LOCKED) {
            service.tell(actor, "trade.wait-freeze", "seconds", String.valueOf(freezeLeft()));
            return;
        }
        if (first.empty() && second.empty()) {
            service.tell(actor, "trade.nothing-offered");
            return;
        }

        side.ready(!side.ready());
        if (first.ready() && second.ready()) freeze();
        refresh();
    }

    private void freeze() {
        phase = Phase.LOCKED;
        // Both XP prices are fixed and both escrows saved at this moment, so later changes to a
        // player's XP cannot alter what the trade moves.
        frozenUntil = System.currentTimeMillis() + service.freezeMillis();
        frozenXpFirst = TradeXp.pointsForTopLevels(firstPlayer(), first.xpLevels());
        frozenXpSecond = TradeXp.pointsForTopLevels(secondPlayer(), second.xpLevels());
        service.saveEscrow(this, first);
        service.saveEscrow(this, second);
        // Integer division, so a freeze of 5500 ms is announced as 5 seconds.
        announce("trade.locked", "seconds", String.valueOf(service.freezeMillis() / 1000));
    }

    private void confirm(Player actor, TradeSide side) {
        // A repeated press is ignored. When the second side confirms, execute() runs inside the
        // same synchronized toggleReady call.
        if (side.confirmed()) return;
        side.confirmed(true);
        announce("trade.confirmed-by", "player", actor.getName());
        if (first.confirmed() && second.confirmed()) {
            execute();
        } else {
            refresh();
        }
    }

    // ---- the tick -------------------------------------------------------

    public synchronized void tick() {
        // Meant to be called repeatedly. It ends the trade when a player is offline or the service
        // no longer allows it, moves LOCKED to CONFIRMING once the timer runs out, and refreshes
        // the menus during both frozen phases so the countdown updates.
        if (closed) return;
        Player a = firstPlayer();
        Player b = secondPlayer();

        if (a == null || b == null) {
            close("trade.ended-offline");
            return;
        }
        if (!service.stillAllowed(a, b)) {
            close("trade.ended-distance");
            return;
        }

        if (phase == Phase.LOCKED && freezeLeft() <= 0) {
            phase = Phase.CONFIRMING;
            announce("trade.confirm-now");
        }

        if (phase == Phase.LOCKED || phase == Phase.CONFIRMING) refresh();
    }

    // ---- executing ------------------------------------------------------

    private void execute() {
        // The online and allowed checks are repeated because time has passed since the last tick.
        // A trade whose players are not both owned by the scheduler ends with the distance
        // message.
        Player a = firstPlayer();
        Player b = secondPlayer();
        if (a == null || b == null) {
            close("trade.ended-offline");
            return;
        }
        if (!service.stillAllowed(a, b)) {
            close("trade.ended-distance");
            return;
        }
        if (!core.scheduler().owns(a) || !core.scheduler().owns(b)) {
            close("trade.ended-distance");
            return;
        }

        // Room, XP and money are all checked before anything moves. XP is paid at the price
        // frozen when both sides accepted.
        if (!fits(a, second.items()) || !fits(b, first.items())) {
            // Names a when a lacks room for the second side's items, otherwise b.
            close("trade.ended-no-space", "player", !fits(a, second.items()) ? a.getName() : b.getName());
            return;
        }
        // Fails if the pledged levels no longer exist or a player's total points have dropped
        // below the frozen price.
        if (!TradeXp.canGive(a.getLevel(), first.xpLevels())
                || !TradeXp.canGive(b.getLevel(), second.xpLevels())
                || TradeXp.totalOf(a) < frozenXpFirst
                || TradeXp.totalOf(b) < frozenXpSecond) {
            close("trade.ended-xp-gone");
            return;
        }
        if (!affordable(first, second, a) || !affordable(second, first, b)) {
            close("trade.ended-money-gone");
            return;
        }

        // Collects each completed transfer in order, so that after a failure exactly those
        // transfers are undone.
        List<Movement> done = new ArrayList<>();
        if (!moveMoney(first, second, a, done) || !moveMoney(second, first, b, done)) {
            // Transfers already made are reversed.
            for (Movement movement : done) undo(movement);
            close("trade.ended-money-failed");
            return;
        }

        // XP moves only after every money transfer succeeded, so a money failure leaves XP
        // untouched.
        if (frozenXpFirst > 0) {
            TradeXp.take(a, frozenXpFirst);
            TradeXp.give(b, frozenXpFirst);
        }
        if (frozenXpSecond > 0) {
            TradeXp.take(b, frozenXpSecond);
            TradeXp.give(a, frozenXpSecond);
        }

        // An item a side could not hold is returned through the recovery ledger.
        for (ItemStack stack : first.items()) {
            // Each item is cloned into the receiver's inventory. Overflow is recorded for the
            // receiver, not for the sender.
            for (ItemStack rest : b.getInventory().addItem(stack.clone()).values()) {
                service.recover(second.owner(), rest);
            }
        }
        for (ItemStack stack : second.items()) {
            for (ItemStack rest : a.getInventory().addItem(stack.clone()).values()) {
                service.recover(first.owner(), rest);
            }
        }
        // Logged before the offer lists are cleared, so the log names the items.
        service.record(this, frozenXpFirst, frozenXpSecond);
        // The offer lists are emptied before the trade is marked closed, so nothing is left to
        // hand back.
        first.items().clear();
        second.items().clear();

        phase = Phase.CLOSED;
        closed = true;
        service.clearEscrow(this);
        service.forget(this);

        service.tell(a, "trade.completed", "player", b.getName());
        service.tell(b, "trade.completed", "player", a.getName());
        receipts(a, b, done);
        closeScreens();
    }

    /** Tells each side what money and XP it sent and received. */
    private void receipts(Player a, Player b, List<Movement> done) {
        // The payer sees net plus tax, which is the gross, and the payee sees net. For a gross of
        // 100 and a tax of 5, these are 100 and 95. Movements in an unknown currency are skipped.
        for (Movement movement : done) {
            Currency currency = core.currencies().get(movement.currency());
            if (currency == null) continue;
            Player payer = movement.from().equals(first.owner()) ? a : b;
            Player payee = payer == a ? b : a;

            service.tell(payer, "trade.money-sent",
                    "amount", currency.format(movement.net().add(movement.tax()), core.messages().locale(payer)),
                    "player", payee.getName());
            service.tell(payee, "trade.money-received",
                    "amount", currency.format(movement.net(), core.messages().locale(payee)),
                    "player", payer.getName());
        }

        // Runs after XP has moved, so the level figures in these messages are the levels after the
        // trade.
        xpReceipt(a, b, first.xpLevels(), frozenXpFirst);
        xpReceipt(b, a, second.xpLevels(), frozenXpSecond);
    }

    private void xpReceipt(Player giver, Player receiver, int levels, int points) {
        if (points <= 0) return;
        service.tell(giver, "trade.xp-sent",
                "levels", String.valueOf(levels),
                "player", receiver.getName(),
                "level", String.valueOf(giver.getLevel()));
        service.tell(receiver, "trade.xp-received",
                "points", String.valueOf(points),
                "player", giver.getName(),
                "level", String.valueOf(receiver.getLevel()));
    }

    /** Both sides are checked before anything moves: a half-paid trade is never an option. */
    private boolean affordable(TradeSide from, TradeSide to, Player payer) {
        // For each offered currency: it must exist, the payer's available amount must cover the
        // gross, and where the currency has a positive max, the receiver's balance plus net must
        // not exceed it. With a max of 1000, a balance of 950, a gross of 100 and a tax of 10, net
        // is 90, 950 + 90 = 1040, so the trade is refused.
        for (Map.Entry<String, BigDecimal> entry : from.money().entrySet()) {
            Currency currency = core.currencies().get(entry.getKey());
            if (currency == null) return false;
            BigDecimal gross = entry.getValue();
            if (core.economy().available(from.owner(), currency.id()).compareTo(gross) < 0) return false;
            BigDecimal max = currency.max();
            if (max != null && max.signum() > 0) {
                BigDecimal net = gross.subtract(service.taxOn(payer, gross, currency));
                if (core.economy().balance(to.owner(), currency.id()).add(net).compareTo(max) > 0) return false;
            }
        }
        return true;
    }

    /**
     * Keeps net and tax apart, because undo() returns them from different accounts and receipts()
     * shows them differently.
     */
    private record Movement(String from, String to, String currency, BigDecimal net, BigDecimal tax) {
    }

    /**
     * One transfer per currency, taking the gross from the payer with the tax passed alongside.
     * The recorded net is gross minus tax. The loop stops at the first failure.
     */
    private boolean moveMoney(TradeSide from, TradeSide to, Player payer, List<Movement> done) {
        for (Map.Entry<String, BigDecimal> entry : from.money().entrySet()) {
            Currency currency = core.currencies().get(entry.getKey());
            if (currency == null) return false;

            BigDecimal gross = entry.getValue();
            BigDecimal tax = service.taxOn(payer, gross, currency);
            TxResult result = core.economy().transfer(from.owner(), to.owner(), currency.id(),
                    gross, tax, TxType.TRADE, "trade:" + to.name());
            if (!result.ok()) return false;
            done.add(new Movement(from.owner(), to.owner(), currency.id(), gross.subtract(tax), tax));
        }
        return true;
    }

    /**
     * The net comes back from the receiver. The tax comes back from the sink owner if one is set,
     * otherwise it is deposited to the payer. The results of these transfers are not checked.
     */
    private void undo(Movement movement) {
        core.economy().transfer(movement.to(), movement.from(), movement.currency(),
                movement.net(), BigDecimal.ZERO, TxType.TRADE, "trade:rollback");
        if (movement.tax().signum() <= 0) return;

        String sink = service.taxSinkOwner();
        if (sink != null) {
            core.economy().transfer(sink, movement.from(), movement.currency(),
                    movement.tax(), BigDecimal.ZERO, TxType.TRADE, "trade:rollback");
        } else {
            core.economy().deposit(movement.from(), movement.currency(), movement.tax(), TxType.TRADE, "trade:rollback");
        }
    }

    /**
     * Runs a dry run on a 36-slot copy of the storage contents. Items are added one after another,
     * so earlier stacks take space that later ones cannot use. An empty list always fits.
     */
    private boolean fits(Player player, List<ItemStack> incoming) {
        if (incoming.isEmpty()) return true;
        Inventory copy = Bukkit.createInventory(null, 36);
        copy.setContents(player.getInventory().getStorageContents());
        for (ItemStack stack : incoming) {
            if (!copy.addItem(stack.clone()).isEmpty()) return false;
        }
        return true;
    }

    // ---- ending ---------------------------------------------------------

    /**
     * Everything in the offers goes back — the items to whoever put them there; the money simply
     * stays with its owner, as it never left.
     */
    public synchronized void close(String reasonKey, Object... placeholders) {
        // Setting closed first makes repeat calls, including from execute() paths, return at once.
        if (closed) return;
        closed = true;
        phase = Phase.CLOSED;

        // Items are returned before the escrow is cleared.
        giveBack(first);
        giveBack(second);
        service.clearEscrow(this);
        service.forget(this);

        // A null key closes the trade without a message.
        if (reasonKey != null) announce(reasonKey, placeholders);
        closeScreens();
    }

    /**
     * The list is copied and cleared before anything else, so the same items cannot be handed back
     * twice. A missing or offline player, or one the scheduler already owns, is handled at once.
     * Otherwise the handback is scheduled on the player, with a fallback that sends everything to
     * the recovery ledger.
     */
    private void giveBack(TradeSide side) {
        Player player = playerOf(side);
        List<ItemStack> goods = new ArrayList<>(side.items());
        side.items().clear();
        if (goods.isEmpty()) return;

        if (player == null || !player.isOnline() || core.scheduler().owns(player)) {
            handBack(side.owner(), player, goods);
            return;
        }
        String owner = side.owner();
        // If the task is retired before it runs, the items go to the recovery ledger.
        core.scheduler().entity(player, () -> handBack(owner, player, goods), () -> {
            for (ItemStack stack : goods) service.recover(owner, stack);
        });
    }

    private void handBack(String owner, Player player, List<ItemStack> goods) {
        // For a dead or offline player, every stack goes straight to the recovery ledger.
        boolean canHold = player != null && player.isOnline() && !player.isDead();
        for (ItemStack stack : goods) {
            if (!canHold) {
                service.recover(owner, stack);
                continue;
            }
            for (ItemStack rest : player.getInventory().addItem(stack.clone()).values()) {
                service.recover(owner, rest);
            }
        }
    }

    private void closeScreens() {
        closeScreen(firstPlayer(), firstMenu);
        closeScreen(secondPlayer(), secondMenu);
    }

    private void closeScreen(Player player, TradeMenu menu) {
        if (player == null || menu == null) return;
        // The menu is detached before the screen is closed. A RuntimeException from scheduling the
        // close is swallowed.
        menu.detach();
        try {
            core.scheduler().entity(player, player::closeInventory);
        } catch (RuntimeException ignored) {
            // The screen could not be closed; nothing left to do.
        }
    }

    public void announce(String key, Object... placeholders) {
        service.tell(firstPlayer(), key, placeholders);
        service.tell(secondPlayer(), key, placeholders);
    }

    /**
     * Does nothing for menus that have not been set through menus().
     */
    public void refresh() {
        if (firstMenu != null) firstMenu.refreshSafely();
        if (secondMenu != null) secondMenu.refreshSafely();
    }

    /** The headline figure of the status strip: everything on the table, valued flat and counted twice if both sides offer it. */
    public BigDecimal headlineMoney() {
        // Adds raw amounts across all currencies without conversion and rounds HALF_UP to two
        // places, so 10.005 plus 5 shows 15.01.
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal amount : first.money().values()) total = total.add(amount);
        for (BigDecimal amount : second.money().values()) total = total.add(amount);
        return total.setScale(2, RoundingMode.HALF_UP);
    }
}
