package net.lorletix.economy.trade.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.trade.TradeService;
import net.lorletix.economy.trade.TradeSession;
import net.lorletix.economy.trade.TradeSide;
import net.lorletix.economy.trade.TradeXp;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;

/**
 * The central trading menu (GUI 6 × 9).
 *
 * <pre>
 *   0- 3   my items        5-8   their items
 *   9-12   my items        14-17 their items
 *   18-21  my items        23-26 their items
 *   27 my gold             29 my xp      33 their xp      35 their gold
 *   38 my summary          40 status     42 their summary
 *   47 accept              49 cancel     51 their status
 * </pre>
 *
 * The menu may be closed legitimately (money or xp input, currency selector) — {@link TradeScreen} tells such a
 * close from an abandoned trade.
 */
public final class TradeMenu extends Menu {
    /** My item offers, left of the divider. */
    private static final int[] MINE = {0, 1, 2, 3, 9, 10, 11, 12, 18, 19, 20, 21};
    /** The other side's offers, mirrored right of the divider. */
    private static final int[] THEIRS = {5, 6, 7, 8, 14, 15, 16, 17, 23, 24, 25, 26};
    /**
     * Single-slot controls; their positions must match the layout table in the class comment.
     */
    private static final int MY_MONEY = 27;
    private static final int MY_XP = 29;
    private static final int STATUS = 40;
    private static final int THEIR_XP = 33;
    private static final int THEIR_MONEY = 35;
    private static final int MY_SUMMARY = 38;
    private static final int THEIR_SUMMARY = 42;
    private static final int ACCEPT = 47;
    private static final int CANCEL = 49;
    private static final int THEIR_STATE = 51;

    private final TradeSession session;
    /**
     * Each menu has its own screen state, which starts as SHOWING, so a close before any input
     * counts as abandonment.
     */
    private final TradeScreen screen = new TradeScreen();

    public TradeMenu(EconomyCore core, Player viewer, TradeSession session) {
        super(core, viewer);
        this.session = session;
    }

    private TradeService service() {
        return core.trade();
    }

    private TradeSide me() {
        return session.sideOf(viewer.getUniqueId());
    }

    private TradeSide them() {
        return session.otherOf(viewer.getUniqueId());
    }

    @Override
    protected Component title() {
        return text("trade.menu-title", "player", them() == null ? "?" : them().name());
    }

    @Override
    protected int rows() {
        return 6;
    }

    @Override
    protected void build() {
        TradeSide mine = me();
        TradeSide theirs = them();
        // sideOf/otherOf can return null for a viewer who has no side; the title guards the same
        // case with "?".
        if (mine == null || theirs == null) {
            // Defensive only: without both sides there is nothing to draw.
            return;
        }
        drawItems(mine, theirs);
        drawMoney(mine, theirs);
        drawExperience(mine, theirs);
        drawSummaries(mine, theirs);
        drawStatus();
        drawButtons(mine, theirs);
        // The frame runs last because it skips every slot that already holds an item.
        drawFrame();
    }

    /* ------------------------------------------------------------- items */

    /**
     * Both sides show the real offers with their contents: a shulker shows how many slots it occupies, worn gear how
     * used up it is. Clicking one of my offers takes it back.
     */
    private void drawItems(TradeSide mine, TradeSide theirs) {
        // At most 12 offers per side are drawn; any offers past MINE.length get no slot.
        for (int i = 0; i < MINE.length; i++) {
            if (i < mine.items().size()) {
                ItemStack item = mine.items().get(i);
                // The index into mine.items() is captured when the menu is drawn; takeBackItem
                // receives that position, not the stack itself.
                final int index = i;
                set(MINE[i], ItemBuilder.copy(item)
                    .lore(describe(item,
                        lore(session.frozen() ? "trade.mine-locked" : "trade.mine-hint")))
                    .build(), e -> {
                    // Frozen is checked again at click time because the session can freeze after
                    // this lore was drawn.
                    if (session.frozen()) {
                        error();
                        service().tell(viewer, "trade.frozen");
                        return;
                    }
                    click();
                    session.takeBackItem(viewer, index);
                });
            }
        }
        for (int i = 0; i < THEIRS.length; i++) {
            if (i < theirs.items().size()) {
                ItemStack item = theirs.items().get(i);
                set(THEIRS[i], ItemBuilder.copy(item)
                    .lore(describe(item, lore("trade.theirs-hint", "player", theirs.name())))
                    .build());
            }
        }
    }

    /**
     * Original lore + the inspected facts + a hint: the real material when the display name covers it up, a
     * shulker's occupied slots, the used-up percentage of worn gear.
     */
    private java.util.List<Component> describe(ItemStack item, java.util.List<Component> hint) {
        java.util.List<Component> lore = new java.util.ArrayList<>();
        java.util.List<Component> original = item.getItemMeta() == null ? null : item.getItemMeta().lore();
        // Items without meta or without lore contribute nothing here; the original lore always
        // comes before the facts and the hint.
        if (original != null) {
            lore.addAll(original);
        }
        lore.addAll(inspect(item));
        lore.addAll(hint);
        return lore;
    }

    /**
     * Everything a bargain is decided on, readable without moving into the offer.
     */
    private java.util.List<Component> inspect(ItemStack item) {
        java.util.List<Component> facts = new java.util.ArrayList<>();
        String material = Items.pretty(item.getType());
        String shown = Items.name(item);
        // A material line is added only when the shown name differs from the material's pretty
        // name, ignoring case.
        if (!shown.equalsIgnoreCase(material)) {
            facts.add(Component.empty());
            facts.addAll(lore("trade.inspect-renamed", "material", material));
        }
        int slots = shulkerContents(item);
        if (slots >= 0) {
            // Exactly one blank separator goes in front of the first fact, whichever fact comes
            // first.
            if (facts.isEmpty()) {
                facts.add(Component.empty());
            }
            // 0 means a box with nothing in it, and -1 (not a shulker) adds no line at all.
            facts.addAll(slots == 0 ? lore("trade.inspect-box-empty")
                : lore("trade.inspect-box-full", "count", String.valueOf(slots)));
        }
        int worn = wearPercent(item);
        if (worn > 0) {
            if (facts.isEmpty()) {
                facts.add(Component.empty());
            }
            facts.addAll(lore("trade.inspect-worn", "percent", String.valueOf(worn)));
        }
        return facts;
    }

    /**
     * Occupied slots of an offered shulker box, or -1 when the item isn't one.
     */
    private int shulkerContents(ItemStack item) {
        if (!(item.getItemMeta() instanceof BlockStateMeta meta)
            || !(meta.getBlockState() instanceof ShulkerBox box)) {
            return -1;
        }
        int occupied = 0;
        for (ItemStack slot : box.getInventory().getContents()) {
            // Null and air slots count as free, so the result ranges from 0 to the box's inventory
            // size.
            if (slot != null && !slot.getType().isAir()) {
                occupied++;
            }
        }
        return occupied;
    }

    /**
     * Used-up percentage of damaged gear, 0 for untouched or indestructible items.
     */
    private int wearPercent(ItemStack item) {
        if (!(item.getItemMeta() instanceof Damageable damage) || !damage.hasDamage()) {
            return 0;
        }
        int max = item.getType().getMaxDurability();
        // Types that cannot be damaged report a max durability of 0; skipping them avoids dividing
        // by zero.
        if (max <= 0) {
            return 0;
        }
        // For example, damage 200 of max 250 gives round(80.0) = 80. The min keeps damage above
        // the maximum at 100.
        return Math.min(100, Math.round(damage.getDamage() * 100f / max));
    }

    /* ------------------------------------------------------------- money */

    private void drawMoney(TradeSide mine, TradeSide theirs) {
        Locale locale = core.messages().locale(viewer);

        set(MY_MONEY, ItemBuilder.of(Material.GOLD_INGOT)
            .name(text("trade.my-money-title"))
            .lore(join(moneyLines(mine, locale),
                lore(service().moneyAllowed() && !session.frozen()
                    ? "trade.my-money-hint" : "trade.locked-hint")))
            .hideAll().build(), e -> {
            // Permission and freeze are checked again on click because the hint was chosen at draw
            // time.
            if (!service().moneyAllowed()) {
                error();
                service().tell(viewer, "trade.money-disabled");
                return;
            }
            if (session.frozen()) {
                error();
                service().tell(viewer, "trade.frozen");
                return;
            }
            click();
            if (e.isRightClick()) {
                // right click takes the money back
                for (String id : new ArrayList<>(mine.money().keySet())) {
                    session.setMoney(viewer, id, BigDecimal.ZERO);
                }
                return;
            }
            java.util.List<Currency> payable = payableCurrencies();
            // With exactly one payable currency the selector is skipped; any other count opens it.
            if (payable.size() == 1) {
                askMoney(payable.get(0));
                return;
            }
            // The currency selector leaves the menu legitimately; its close must not end the trade.
            screen.lend();
            openLater(new TradeCurrencyMenu(core, viewer, session, this));
        });

        set(THEIR_MONEY, ItemBuilder.of(Material.GOLD_NUGGET)
            .name(text("trade.their-money-title"))
            .lore(moneyLines(theirs, locale))
            .hideAll().build());
    }

    /** Currencies that may be traded: the payable ones. */
    private java.util.List<Currency> payableCurrencies() {
        java.util.List<Currency> result = new java.util.ArrayList<>();
        for (Currency currency : core.currencies().all()) {
            if (currency.payable()) {
                result.add(currency);
            }
        }
        return result;
    }

    private List<Component> moneyLines(TradeSide side, Locale locale) {
        if (side.money().isEmpty()) {
            return new ArrayList<>(lore("trade.money-none"));
        }
        List<Component> lines = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> e : side.money().entrySet()) {
            Currency currency = core.currencies().get(e.getKey());
            // Currencies that the registry no longer knows are skipped silently, so the list can
            // end up empty.
            if (currency == null) {
                continue;
            }
            lines.addAll(lore("trade.money-line", "amount", currency.format(e.getValue(), locale)));
        }
        return lines;
    }

    /**
     * Asks for a trade amount of the chosen currency and validates it against the balance and the cap.
     */
    void askMoney(Currency currency) {
        // The balance is read once for the prompt; the callback checks it again because it can
        // change while the player types.
        BigDecimal available = core.economy().available(viewer.getUniqueId().toString(), currency.id());
        BigDecimal limit = service().maxMoneyFor(viewer);
        String prompt = core.messages().plain(text("trade.ask-money",
            "currency", currency.display(),
            "available", currency.format(available, core.messages().locale(viewer))));
        // The number comes through chat: the menu is lent out until it is opened again.
        screen.lend();
        core.input().requestAmount(viewer, prompt, available, amount -> {
            // A limit of zero or less means there is no cap.
            if (limit.signum() > 0 && amount.compareTo(limit) > 0) {
                error();
                service().tell(viewer, "trade.money-over-limit", "limit",
                    currency.format(limit, core.messages().locale(viewer)));
                // Every outcome, including cancel, reopens the menu; open() then moves the screen
                // from LENT back to SHOWING.
                openLater(this);
                return;
            }
            if (!core.economy().has(viewer.getUniqueId().toString(), currency.id(), amount)) {
                error();
                service().tell(viewer, "trade.money-missing");
                openLater(this);
                return;
            }
            session.setMoney(viewer, currency.id(), amount);
            openLater(this);
        }, () -> openLater(this));
    }

    /* ------------------------------------------------------- experience */

    private void drawExperience(TradeSide mine, TradeSide theirs) {
        set(MY_XP, ItemBuilder.of(Material.EXPERIENCE_BOTTLE)
            .name(text("trade.my-xp-title"))
            .lore(join(lore("trade.xp-value",
                    "levels", String.valueOf(mine.xpLevels()),
                    "points", String.valueOf(session.xpPoints(mine))),
                lore(service().xpAllowed() && !session.frozen()
                    ? "trade.my-xp-hint" : "trade.locked-hint")))
            .hideAll().build(), e -> {
            if (!service().xpAllowed()) {
                error();
                service().tell(viewer, "trade.xp-disabled");
                return;
            }
            if (session.frozen()) {
                error();
                service().tell(viewer, "trade.frozen");
                return;
            }
            click();
            if (e.isRightClick()) {
                session.setXp(viewer, 0);
                return;
            }
            askXp();
        });

        java.util.List<Component> theirLore = new java.util.ArrayList<>(
            lore("trade.xp-value-simple", "levels", String.valueOf(theirs.xpLevels())));
        // Incoming xp lines appear only when the other side actually offers levels.
        if (theirs.xpLevels() > 0) {
            // What the other side's levels become for the viewer: points, gained levels and the resulting level.
            theirLore.addAll(lore("trade.xp-incoming", xpGain(theirs)));
        }
        set(THEIR_XP, ItemBuilder.of(Material.GLASS_BOTTLE)
            .name(text("trade.their-xp-title"))
            .lore(theirLore)
            .hideAll().build());
    }

    private Object[] xpGain(TradeSide giver) {
        int points = session.xpPoints(giver);
        // Negative levels are treated as 0.
        int levels = Math.max(0, viewer.getLevel());
        int after = TradeXp.levelAfterReceiving(levels, viewer.getExp(), points);
        return new Object[]{"levels", String.valueOf(giver.xpLevels()),
            "points", String.valueOf(points),
            "gain", String.valueOf(Math.max(0, after - levels)),
            "after", String.valueOf(after)};
    }

    /**
     * Asks for xp levels through chat input like money — the levels offered are validated against the player's xp
     * and the configured cap.
     */
    private void askXp() {
        int levels = Math.max(0, viewer.getLevel());
        int cap = service().maxLevels();
        // A cap of zero or less means no cap. For example, level 30 with cap 20 gives 20, and
        // level 5 with cap 20 gives 5.
        int max = cap > 0 ? Math.min(levels, cap) : levels;
        // Nothing is lent when there is nothing to offer, so the menu stays open and SHOWING.
        if (max <= 0) {
            error();
            service().tell(viewer, "trade.no-xp");
            return;
        }
        String prompt = core.messages().plain(text("trade.ask-xp", "max", String.valueOf(max)));
        screen.lend();
        core.input().requestAmount(viewer, prompt, BigDecimal.valueOf(max), amount -> {
            // intValue drops any fraction, so 2.9 offers 2 and 0.5 is rejected as 0.
            int offered = amount.intValue();
            if (offered <= 0) {
                error();
                core.messages().send(viewer, "common.invalid-number", "value", amount.toPlainString());
            } else if (offered > Math.max(0, viewer.getLevel())) {
                error();
                service().tell(viewer, "trade.xp-not-enough", "max", String.valueOf(Math.max(0, viewer.getLevel())));
            } else if (cap > 0 && offered > cap) {
                error();
                service().tell(viewer, "trade.xp-over-limit", "max", String.valueOf(cap));
            } else {
                session.setXp(viewer, offered);
            }
            // The menu reopens after every answer, accepted or rejected.
            openLater(this);
        }, () -> openLater(this));
    }

    /* ---------------------------------------------------------- summary */

    private void drawSummaries(TradeSide mine, TradeSide theirs) {
        set(MY_SUMMARY, ItemBuilder.of(Material.PLAYER_HEAD)
            .skullOwner(viewer)
            .name(text("trade.my-summary-title"))
            .lore(summary(mine))
            .hideAll().build());
        set(THEIR_SUMMARY, ItemBuilder.of(Material.PLAYER_HEAD)
            .skullOwner(theirs.name())
            .name(text("trade.their-summary-title", "player", theirs.name()))
            .lore(summary(theirs))
            .hideAll().build());
    }

    private List<Component> summary(TradeSide side) {
        Locale locale = core.messages().locale(viewer);
        List<Component> lines = new ArrayList<>();
        // An empty side yields only the "nothing" line, with no item, money or xp lines.
        if (side.empty()) {
            return new ArrayList<>(lore("trade.summary-nothing"));
        }
        if (!side.items().isEmpty()) {
            lines.addAll(lore("trade.summary-items",
                "count", String.valueOf(side.itemCount()),
                "stacks", String.valueOf(side.items().size())));
            for (ItemStack item : side.items()) {
                lines.addAll(lore("trade.summary-item",
                    "amount", String.valueOf(item.getAmount()),
                    "item", Items.name(item),
                    "material", Items.pretty(item.getType())));
            }
        }
        for (Map.Entry<String, BigDecimal> e : side.money().entrySet()) {
            Currency currency = core.currencies().get(e.getKey());
            if (currency == null) {
                continue;
            }
            lines.addAll(lore("trade.summary-money",
                "amount", currency.format(e.getValue(), locale)));
        }
        if (side.xpLevels() > 0) {
            // Reference comparison: the viewer's own xp is shown as levels, the other side's as
            // what it becomes for the viewer.
            lines.addAll(side == me()
                ? lore("trade.summary-xp", "levels", String.valueOf(side.xpLevels()))
                : lore("trade.summary-xp-incoming", xpGain(side)));
        }
        return lines;
    }

    /**
     * Placeholder keys accepted by the locale keys {@code trade.*-title} and {@code trade.*-lore} for the freeze
     * countdown.
     */
    public static final java.util.List<String> BUTTON_PLACEHOLDERS = java.util.List.of("seconds");

    static Object[] buttonPlaceholders(int secondsLeft) {
        // A negative countdown is shown as 0.
        return new Object[]{"seconds", String.valueOf(Math.max(0, secondsLeft))};
    }

    private void drawStatus() {
        Material material;
        String key;
        switch (session.phase()) {
            case LOCKED -> {
                material = Material.CLOCK;
                key = "trade.status-locked";
            }
            case CONFIRMING -> {
                material = Material.LIME_DYE;
                key = "trade.status-confirm";
            }
            default -> {
                material = Material.PAPER;
                key = "trade.status-building";
            }
        }
        Object[] placeholders = buttonPlaceholders(session.freezeLeft());
        set(STATUS, ItemBuilder.of(material)
            .name(text(key + "-title", placeholders))
            .lore(lore(key + "-lore", placeholders))
            .glow(session.phase() == TradeSession.Phase.CONFIRMING)
            .hideAll().build());
    }

    private void drawButtons(TradeSide mine, TradeSide theirs) {
        // accept button
        Material acceptMat;
        String acceptKey;
        if (session.phase() == TradeSession.Phase.CONFIRMING) {
            // During CONFIRMING the button reflects confirmed(); during building it reflects
            // ready(). LOCKED ignores both.
            acceptMat = mine.confirmed() ? Material.LIME_CONCRETE : Material.LIME_WOOL;
            acceptKey = mine.confirmed() ? "trade.button-confirmed" : "trade.button-confirm";
        } else if (session.phase() == TradeSession.Phase.LOCKED) {
            acceptMat = Material.YELLOW_CONCRETE;
            acceptKey = "trade.button-waiting";
        } else {
            acceptMat = mine.ready() ? Material.LIME_CONCRETE : Material.GRAY_CONCRETE;
            acceptKey = mine.ready() ? "trade.button-accepted" : "trade.button-accept";
        }
        // The countdown has to reach the player's button text.
        Object[] placeholders = buttonPlaceholders(session.freezeLeft());
        List<Component> acceptLore = new ArrayList<>(lore(acceptKey + "-lore", placeholders));
        if (session.phase() == TradeSession.Phase.CONFIRMING) {
            // what is actually swapped, shown right on the confirm button
            acceptLore.add(Component.empty());
            acceptLore.addAll(lore("trade.button-you-give"));
            acceptLore.addAll(summary(mine));
            acceptLore.add(Component.empty());
            acceptLore.addAll(lore("trade.button-you-get"));
            acceptLore.addAll(summary(theirs));
        }
        set(ACCEPT, ItemBuilder.of(acceptMat)
            .name(text(acceptKey + "-title", placeholders))
            .lore(acceptLore)
            .hideAll().build(), e -> {
            click();
            // The click is passed on in every phase; toggleReady decides what it means.
            session.toggleReady(viewer);
        });

        // their status
        Material theirMat;
        String theirKey;
        // Confirmed is checked before ready, so a side that is both shows as confirmed.
        if (theirs.confirmed()) {
            theirMat = Material.LIME_CONCRETE;
            theirKey = "trade.their-confirmed";
        } else if (theirs.ready()) {
            theirMat = Material.YELLOW_CONCRETE;
            theirKey = "trade.their-accepted";
        } else {
            theirMat = Material.RED_CONCRETE;
            theirKey = "trade.their-waiting";
        }
        set(THEIR_STATE, ItemBuilder.of(theirMat)
            .name(text(theirKey + "-title", "player", theirs.name()))
            .lore(lore(theirKey + "-lore", "player", theirs.name()))
            .hideAll().build());

        // cancel
        set(CANCEL, ItemBuilder.of(Material.BARRIER)
            .name(text("trade.cancel-title"))
            .lore(lore("trade.cancel-lore"))
            .hideAll().build(), e -> {
            error();
            // Cancel closes the session directly; onClose then sees a closed session and ends
            // nothing a second time.
            session.close("trade.ended-cancelled", "player", viewer.getName());
        });
    }

    private void drawFrame() {
        ItemStack mine = ItemBuilder.of(Material.BLUE_STAINED_GLASS_PANE)
            .name(text("trade.pane-mine"))
            .hideAll().build();
        ItemStack theirs = ItemBuilder.of(Material.ORANGE_STAINED_GLASS_PANE)
            .name(text("trade.pane-theirs"))
            .hideAll().build();
        ItemStack divider = ItemBuilder.of(Material.BLACK_STAINED_GLASS_PANE)
            .name(Component.text(" "))
            .hideAll().build();

        for (int slot = 0; slot < rows() * 9; slot++) {
            if (getInventory().getItem(slot) != null) {
                continue;
            }
            // Column 4 is the divider, columns 0-3 the viewer's side and 5-8 the other side's,
            // down to the button rows.
            int col = slot % 9;
            set(slot, col == 4 ? divider : (col < 4 ? mine : theirs));
        }
    }

    /**
     * Left or right click on an item outside the menu offers it; a right click offers a single one.
     */
    @Override
    protected void onOutsideClick(InventoryClickEvent event) {
        if (session.closed()) {
            return;
        }
        // Any click type other than left or right, for example number keys or drop, is ignored.
        if (!event.getClick().isLeftClick() && !event.getClick().isRightClick()) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType().isAir()) {
            return;
        }
        if (session.frozen()) {
            error();
            service().tell(viewer, "trade.frozen");
            return;
        }
        if (!service().itemsAllowed()) {
            error();
            service().tell(viewer, "trade.items-disabled");
            return;
        }
        // The offer is a clone, so changing its amount never touches the stack in the player's
        // inventory; a right click offers one item.
        ItemStack offer = item.clone();
        if (event.isRightClick()) {
            offer.setAmount(1);
        }
        click();
        session.offerItem(viewer, offer);
    }

    @Override
    public void open() {
        // A detached screen or a closed session is not shown again.
        if (screen.detached() || session.closed()) {
            return;
        }
        // The screen is back in front of the player — from now on a close of the inventory leaves the trade.
        screen.showing();
        super.open();
    }

    /**
     * Redraw on the viewer's entity scheduler — a no-op once the screen is detached, the viewer is offline or this
     * menu is no longer the open one.
     */
    public void refreshSafely() {
        // This early check avoids scheduling at all; the task repeats it because the state can
        // change before it runs.
        if (screen.detached() || !viewer.isOnline()) {
            return;
        }
        core.scheduler().entity(viewer, () -> {
            if (screen.detached() || !viewer.isOnline()
                || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                return;
            }
            // Redraw errors are reported instead of escaping into the scheduler task.
            try {
                refresh();
            } catch (Exception exception) {
                core.errors().report(exception, "trade menu refresh");
            }
        });
    }

    /**
     * The trade gives up this screen: from now on it is neither reopened nor redrawn, and closing it no longer
     * ends the trade.
     */
    public void detach() {
        screen.detach();
    }

    @Override
    public void onClose() {
        // Closing the inventory ends the trade only when it was really abandoned:
        //   * session already closed        → nothing left to end,
        //   * legitimate close for an input → the menu is lent out,
        //   * detached screen               → the trade gave it up.
        if (!screen.closeEndsTrade(session.closed())) {
            return;
        }
        core.scheduler().globalLater(() -> {
            if (!screen.closeEndsTrade(session.closed())) {
                return;
            }
            session.close("trade.ended-closed", "player", viewer.getName());
        }, 1L);
    }

    private List<Component> join(List<Component> first, List<Component> second) {
        // Returns a new list; neither input list is changed.
        List<Component> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }
}
