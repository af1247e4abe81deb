/*
 * Shows one account's transactions 28 at a time, loading each page in the background. Both open
 * and onPageChanged call load. load records the requested offset, flushes pending transaction
 * writes, and reads the page and the total count off the main thread. It then returns to the
 * viewer's scheduler to store the results and redraw. While a load is running, drawEmpty shows a
 * clock and decorate holds back the count tile. Results for a page the viewer has already left are
 * discarded.
 */
package net.lorletix.economy.economy.gui;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.PaginatedMenu;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.Transaction;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A paginated view of one account's ledger. The data comes from the database
 * off the main thread; a loading marker is shown while a page is fetched.
 */
public final class HistoryMenu extends PaginatedMenu {

    /**
     * Rows fetched per database page; page index 2 starts at offset 56.
     */
    private static final int PAGE_SIZE = 28;

    private final String owner;
    private final String ownerName;
    private final List<Transaction> rows = new ArrayList<>();
    /**
     * Starts true so the first draw shows the loading marker instead of the empty-ledger message.
     */
    private boolean loading = true;
    /**
     * Count of all the owner's transactions, as of the last completed load.
     */
    private int totalRows;

    public HistoryMenu(EconomyCore core, Player viewer, String owner, String ownerName) {
        super(core, viewer);
        this.owner = owner;
        this.ownerName = ownerName;
    }

    @Override
    protected Component title() {
        return text("history.title", "player", ownerName == null ? "?" : ownerName);
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    public void open() {
        // The menu is opened before loading, so the viewer sees it straight away with the clock
        // marker.
        super.open();
        load();
    }

    private void load() {
        loading = true;
        // The offset is captured now and compared again when the results arrive.
        final int offset = page * PAGE_SIZE;
        // Flush pending writes first so the page includes transactions made a moment ago.
        core.scheduler().async(() -> {
            core.transactions().flush();
            List<Transaction> fresh = core.transactions().history(owner, PAGE_SIZE, offset);
            int count = core.transactions().count(owner);
            core.scheduler().entity(viewer, () -> {
                // Drops a stale result: if page 2 (offset 56) was requested but the viewer has
                // moved on to page 3 (offset 84), this load is discarded and the later one fills
                // the menu.
                if (page * PAGE_SIZE != offset) {
                    return;
                }
                rows.clear();
                rows.addAll(fresh);
                totalRows = count;
                loading = false;
                refresh();
            });
        });
    }

    @Override
    protected int pageSize() {
        return PAGE_SIZE;
    }

    @Override
    protected int total() {
        // Uses the larger of the two values, so the page count is never smaller than the rows
        // already loaded.
        return Math.max(rows.size(), totalRows);
    }

    @Override
    protected void drawEntry(int global, int slot) {
        // Turns the global index into a position within the loaded rows, e.g. global 30 on page 1
        // gives index 2. Indexes outside the loaded rows are skipped.
        int index = global - page * PAGE_SIZE;
        if (index < 0 || index >= rows.size()) {
            return;
        }
        Transaction tx = rows.get(index);
        Currency currency = core.currencies().get(tx.currency());
        var locale = core.messages().locale(viewer);
        // The entry counts as incoming when the owner is the recipient; every other entry is drawn
        // as outgoing.
        boolean received = owner.equals(tx.to());
        String other = other(tx, received);
        String age = TimeUtil.compact(Duration.ofMillis(System.currentTimeMillis() - tx.timestamp()));
        set(slot, ItemBuilder.of(received ? Material.LIME_DYE : Material.RED_DYE)
                .name(text(received ? "history.in" : "history.out",
                        "amount", currency.format(tx.amount(), locale)))
                .lore(lore("history.lore",
                        "type", tx.type().name(),
                        "reason", tx.reason() == null ? "-" : tx.reason(),
                        "other", other,
                        "age", age))
                .hideAll()
                .build(), event -> click());
    }

    private String other(Transaction tx, boolean received) {
        String counterpart = received ? tx.from() : tx.to();
        // A transaction with no party on the other side shows "-" instead of looking up a name.
        if (counterpart == null) {
            return "-";
        }
        return core.accounts().nameOf(counterpart);
    }

    /**
     * The marker goes in slot 31 of the 6-row inventory; the clock and cobweb tell loading apart
     * from a ledger that has no entries.
     */
    @Override
    protected void drawEmpty() {
        // Drawn in the middle row of the inventory.
        int middle = (rows() / 2) * 9 + 4;
        set(middle, ItemBuilder.of(loading ? Material.CLOCK : Material.COBWEB)
                .name(text(loading ? "common.loading" : "history.empty-title"))
                .lore(loading ? List.of() : lore("history.empty-lore"))
                .hideAll()
                .build());
    }

    @Override
    protected void decorate() {
        // During a page change the old rows are still held, so the count tile waits until fresh
        // data arrives.
        if (loading && !rows.isEmpty()) {
            return;
        }
        set((rows() - 1) * 9 + 2, ItemBuilder.of(Material.PAPER)
                .name(text("history.count-title"))
                .lore(lore("history.count-lore", "count", String.valueOf(totalRows)))
                .hideAll()
                .build());
    }

    @Override
    protected void onPageChanged() {
        load();
    }
}
