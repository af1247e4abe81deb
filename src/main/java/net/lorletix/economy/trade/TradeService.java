/*
 * Runs trades between two players: it reads the rules from trade.yml, decides whether two players
 * may trade, keeps timed requests and open sessions, and writes escrow, recovery, preference and
 * log rows to the database. A request is stored by invite, consumed by accept or deny, and turned
 * into a session by start, which maps both players' UUIDs to one TradeSession and opens a
 * TradeMenu for each. The package-private saveEscrow, clearEscrow, record and forget take a
 * session and persist or drop its state. The periodic tick expires requests and times out or ticks
 * sessions, while recoverAfterCrash and deliverPending give held offers back after a restart.
 */
package net.lorletix.economy.trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.trade.gui.TradeMenu;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Trades between two players. */
public final class TradeService {

  private final EconomyCore core;

  /**
   * Keyed by each trader's UUID, so one session appears twice; active() removes the duplicate.
   */
  private final Map<UUID, TradeSession> sessions = new ConcurrentHashMap<>();
  /**
   * A copy-on-write list, so removeIf and remove can run while another method is looping over it.
   */
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  /**
   * The time of each player's last stored request, used only for the cooldown in invite.
   */
  private final Map<UUID, Long> lastRequest = new ConcurrentHashMap<>();

  /* settings */
  private boolean moneyAllowed = true;
  private boolean xpAllowed = true;
  private boolean itemsAllowed = true;
  private boolean shiftClick = true;
  private boolean sameWorldOnly = true;
  private boolean allowCreative = false;
  private boolean cancelOnDamage = true;
  /**
   * Zero or below turns the distance check off in tooFar.
   */
  private double maxDistance = 12.0;
  private long requestExpiryMillis = 60_000L;
  private long requestCooldownMillis = 5_000L;
  private long freezeMillis = 3_000L;
  private long sessionTimeoutMillis = 5 * 60_000L;
  private double taxPercent = 0.0;
  private BigDecimal maxMoney = BigDecimal.ZERO; // 0 = unlimited
  private int maxLevels = 0;
  /**
   * Zero turns the large-trade console announcement in record off.
   */
  private BigDecimal announceAbove = BigDecimal.ZERO;
  private int keepDays = 30;

  private final Set<Material> blockedMaterials = new HashSet<>();
  private final List<String> blockedNames = new ArrayList<>();
  private final Set<String> blockedWorlds = new HashSet<>();

  public TradeService(EconomyCore core) {
    this.core = core;
  }

  /* ---------- lifecycle ---------- */

  /** Read trade.yml. */
  public void load() {
    ConfigFile cfg = core.configs().get("trade.yml");
    // Without the file, every setting keeps its current value, which on the first load means the
    // field defaults.
    if (cfg == null) {
      return;
    }

    shiftClick = cfg.getBool("trade.shift-right-click", true);
    sameWorldOnly = cfg.getBool("trade.same-world-only", true);
    allowCreative = cfg.getBool("trade.allow-in-creative", false);
    cancelOnDamage = cfg.getBool("trade.cancel-on-damage", true);
    maxDistance = Math.max(0, cfg.getDouble("trade.max-distance", 12.0));
    requestExpiryMillis = cfg.getMillis("trade.request-expires", 60_000L);
    requestCooldownMillis = cfg.getMillis("trade.request-cooldown", 5_000L);
    sessionTimeoutMillis = cfg.getMillis("trade.session-timeout", 5 * 60_000L);
    announceAbove = cfg.getDecimal("trade.announce-above", BigDecimal.ZERO);
    // Floored at one second, so a smaller configured freeze still lasts 1000 ms.
    freezeMillis = Math.max(1_000L, cfg.getMillis("trade.freeze", 3_000L));

    moneyAllowed = cfg.getBool("money.enabled", true);
    taxPercent = Math.max(0, cfg.getDouble("money.tax-percent", 0.0));
    maxMoney = cfg.getDecimal("money.max-per-trade", BigDecimal.ZERO);

    xpAllowed = cfg.getBool("experience.enabled", true);
    maxLevels = Math.max(0, cfg.getInt("experience.max-levels", 0));

    itemsAllowed = cfg.getBool("items.enabled", true);
    blockedMaterials.clear();
    for (String name : cfg.getStringList("items.blocked-materials")) {
      // Unknown names are reported through the config and skipped, so one bad entry does not drop
      // the rest of the list.
      Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
      if (material == null) {
        cfg.report("items.blocked-materials", name, "a material name");
        continue;
      }
      blockedMaterials.add(material);
    }

    blockedNames.clear();
    for (String word : cfg.getStringList("items.blocked-names")) {
      if (!word.isBlank()) {
        // Stored lower-cased because blocked() lower-cases the item name before its substring
        // search.
        blockedNames.add(word.toLowerCase(Locale.ROOT));
      }
    }

    blockedWorlds.clear();
    for (String world : cfg.getStringList("worlds.blocked")) {
      // Lower-cased to match the lower-cased world name that refusalFor and stillAllowed look up.
      blockedWorlds.add(world.toLowerCase(Locale.ROOT));
    }

    // Floored at one day, so the purge in recoverAfterCrash never deletes rows created today.
    keepDays = Math.max(1, cfg.getInt("recovery.keep-days", 30));
  }

  public void reload() {
    load();
  }

  /* ---------- the rules ---------- */

  public boolean moneyAllowed() {
    return moneyAllowed;
  }

  public boolean xpAllowed() {
    return xpAllowed;
  }

  public boolean itemsAllowed() {
    return itemsAllowed;
  }

  public boolean shiftClick() {
    return shiftClick;
  }

  public boolean cancelOnDamage() {
    return cancelOnDamage;
  }

  public long freezeMillis() {
    return freezeMillis;
  }

  public int maxLevels() {
    return maxLevels;
  }

  /** The most money this player may put up in one trade, raised by limit permissions. */
  public BigDecimal maxMoneyFor(Player player) {
    // Zero means no limit. A positive base is raised by each positive limit node to the larger
    // value, and a node of zero or below turns the result into zero; once zero, it stays zero.
    // Example: base 1000 with nodes ending in 500 and 5000 gives 5000; base 0 gives 0 whatever the
    // nodes.
    BigDecimal best = maxMoney;
    for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
      if (!info.getValue()) {
        continue;
      }
      String node = info.getPermission();
      if (!node.startsWith("shadoweconomy.trade.limit.")) {
        continue;
      }
      try {
        // The limit is whatever follows the fixed prefix, parsed as a decimal; a suffix that does
        // not parse throws and is skipped below.
        BigDecimal value = new BigDecimal(node.substring("shadoweconomy.trade.limit.".length()));
        if (best.signum() > 0 && value.signum() > 0) {
          best = best.max(value);
        } else {
          best = BigDecimal.ZERO; // someone said "unlimited", and that holds
        }
      } catch (NumberFormatException ignored) {
        // a malformed node limits nothing
      }
    }
    return best;
  }

  /** The tax on this much money. Zero unless a tax percentage is set. */
  public BigDecimal taxOn(Player payer, BigDecimal amount, Currency currency) {
    if (taxPercent <= 0 || amount == null || amount.signum() <= 0) {
      return BigDecimal.ZERO;
    }
    if (payer != null && payer.hasPermission("shadoweconomy.bypass.tax")) {
      return BigDecimal.ZERO;
    }
    // Rounded half-up to the currency's number of decimals. Example: 250 at 2.5% with two decimals
    // is 625.0 / 100 = 6.25, and 10.01 at 5% is 0.5005, which becomes 0.50.
    return amount.multiply(BigDecimal.valueOf(taxPercent))
        .divide(BigDecimal.valueOf(100), currency.decimals(), RoundingMode.HALF_UP);
  }

  /** Where trade tax goes. Null when it goes to the server. */
  public String taxSinkOwner() {
    String sink = core.settings().taxAccount();
    // A blank name or the word "server", in any case, counts as no account.
    if (sink == null || sink.isBlank() || sink.equalsIgnoreCase("server")) {
      return null;
    }
    return Ids.synthetic("system", sink);
  }

  /** The reason two players cannot trade right now, or null when they can. */
  public String refusalFor(Player who, Player other) {
    // The checks run in a fixed order and the first failure decides the message key, so a player
    // trading with someone in creative is told about being busy first.
    if (who.equals(other)) {
      return "trade.not-yourself";
    }
    if (busy(who)) {
      return "trade.already-trading";
    }
    if (busy(other)) {
      return "trade.other-busy";
    }
    if (!allowCreative && !allowedGameMode(who)) {
      return "trade.creative";
    }
    if (!allowCreative && !allowedGameMode(other)) {
      return "trade.other-creative";
    }
    // Only the asking player's world is looked up in the blocked list here.
    if (blockedWorlds.contains(who.getWorld().getName().toLowerCase(Locale.ROOT))) {
      return "trade.world-blocked";
    }
    if (sameWorldOnly && !who.getWorld().equals(other.getWorld())) {
      return "trade.other-world";
    }
    if (tooFar(who, other)) {
      return "trade.too-far";
    }
    return null;
  }

  private boolean allowedGameMode(Player player) {
    return player.getGameMode() != GameMode.CREATIVE
        || player.hasPermission("shadoweconomy.bypass.creative");
  }

  private boolean tooFar(Player a, Player b) {
    if (maxDistance <= 0) {
      return false;
    }
    // Distance is measured only within one world; across worlds the answer is simply whether the
    // same-world rule is on.
    if (!a.getWorld().equals(b.getWorld())) {
      return sameWorldOnly;
    }
    return a.getLocation().distance(b.getLocation()) > maxDistance;
  }

  /** Whether two traders may still be trading. */
  public boolean stillAllowed(Player a, Player b) {
    // Rechecks the rules of refusalFor without the busy checks, since both players are already in
    // the session; a dead or offline trader also ends it.
    if (!a.isOnline() || !b.isOnline() || a.isDead() || b.isDead()) {
      return false;
    }
    if (!allowCreative && (!allowedGameMode(a) || !allowedGameMode(b))) {
      return false;
    }
    if (blockedWorlds.contains(a.getWorld().getName().toLowerCase(Locale.ROOT))) {
      return false;
    }
    if (sameWorldOnly && !a.getWorld().equals(b.getWorld())) {
      return false;
    }
    return !tooFar(a, b);
  }

  /** Whether this item may not be traded. */
  public boolean blocked(ItemStack stack) {
    // A disabled item section blocks every stack, and a null stack counts as blocked too.
    if (!itemsAllowed) {
      return true;
    }
    if (stack == null) {
      return true;
    }
    if (blockedMaterials.contains(stack.getType())) {
      return true;
    }
    if (blockedNames.isEmpty()) {
      return false;
    }

    String name = Items.name(stack).toLowerCase(Locale.ROOT);
    // Plain substring matching on the lower-cased display name: a blocked word "admin" blocks
    // "Admin Sword".
    for (String word : blockedNames) {
      if (name.contains(word)) {
        return true;
      }
    }
    return false;
  }

  /* ---------- requests ---------- */

  private record Request(UUID from, UUID to, long expiresAt) {}

  /** Players who turned their requests off. */
  private final Set<UUID> refusing = ConcurrentHashMap.newKeySet();

  public boolean refusesRequests(Player player) {
    return refusing.contains(player.getUniqueId());
  }

  /** Switch requests on or off. Returns whether they are accepted now. */
  public boolean toggleRequests(Player player) {
    // Removal succeeds only if the player was refusing, so that branch means requests are now on
    // again.
    if (refusing.remove(player.getUniqueId())) {
      savePreference(player.getUniqueId(), true);
      return true;
    }
    refusing.add(player.getUniqueId());
    savePreference(player.getUniqueId(), false);
    // Without this, requests sent before the switch could still be accepted.
    cancelRequestsTo(player.getUniqueId()); // drop what is already waiting for them
    return false;
  }

  /**
   * Ask someone to trade. Asking someone who has already asked you is not two requests: it is an
   * agreement, and the trade starts there and then.
   */
  public void invite(Player from, Player to) {
    String refusal = refusalFor(from, to);
    if (refusal != null) {
      tell(from, refusal, "player", to.getName());
      return;
    }

    if (refusesRequests(to)) {
      tell(from, "trade.other-refuses", "player", to.getName());
      return;
    }

    long now = System.currentTimeMillis();
    Long last = lastRequest.get(from.getUniqueId());
    if (last != null && now - last < requestCooldownMillis) {
      // Rounded up to whole seconds: cooldown 5000 ms with 1200 ms gone leaves (3800 + 999) / 1000
      // = 4 seconds.
      long left = (requestCooldownMillis - (now - last) + 999) / 1000;
      tell(from, "trade.request-cooldown", "seconds", String.valueOf(left));
      return;
    }

    // asking again replaces the old ask
    requests.removeIf(r -> r.from().equals(from.getUniqueId()) && r.to().equals(to.getUniqueId()));

    if (pendingFrom(to.getUniqueId(), from.getUniqueId()) != null) {
      // The cooldown above still applies here, and lastRequest is not updated because no request
      // is stored.
      accept(from, to); // they had asked us: that was consent
      return;
    }

    requests.add(new Request(from.getUniqueId(), to.getUniqueId(), now + requestExpiryMillis));
    lastRequest.put(from.getUniqueId(), now);
    tell(
        from,
        "trade.request-sent",
        "player",
        to.getName(),
        "seconds",
        String.valueOf(requestExpiryMillis / 1000));
    tell(
        to,
        "trade.request-received",
        "player",
        from.getName(),
        "seconds",
        String.valueOf(requestExpiryMillis / 1000));
  }

  private Request pendingFrom(UUID from, UUID to) {
    // Expired requests are ignored here even though they stay in the list until tick removes them.
    long now = System.currentTimeMillis();
    for (Request request : requests) {
      if (request.from().equals(from) && request.to().equals(to) && request.expiresAt() > now) {
        return request;
      }
    }
    return null;
  }

  /** Names of online players with a live request to this player. */
  public List<String> pendingNamesFor(Player player) {
    long now = System.currentTimeMillis();
    List<String> names = new ArrayList<>();
    for (Request request : requests) {
      if (request.to().equals(player.getUniqueId()) && request.expiresAt() > now) {
        Player from = Bukkit.getPlayer(request.from());
        if (from != null) {
          names.add(from.getName());
        }
      }
    }
    return names;
  }

  public void accept(Player who, Player from) {
    Request request = pendingFrom(from.getUniqueId(), who.getUniqueId());
    if (request == null) {
      tell(who, "trade.no-request", "player", from.getName());
      return;
    }
    // Removed before the rules are checked, so an accept that is refused still uses up the
    // request.
    requests.remove(request);

    String refusal = refusalFor(who, from);
    if (refusal != null) {
      tell(who, refusal, "player", from.getName());
      return;
    }

    // the one who asked goes first
    start(from, who);
  }

  public void deny(Player who, Player from) {
    Request request = pendingFrom(from.getUniqueId(), who.getUniqueId());
    if (request == null) {
      tell(who, "trade.no-request", "player", from.getName());
      return;
    }
    requests.remove(request);
    tell(who, "trade.denied", "player", from.getName());
    tell(from, "trade.denied-by", "player", who.getName());
  }

  /** Forget everything anyone asked of this player. */
  public void cancelRequestsTo(UUID target) {
    requests.removeIf(r -> r.to().equals(target));
  }

  public void cancelRequestsOf(UUID player) {
    requests.removeIf(r -> r.to().equals(player) || r.from().equals(player));
  }

  /* ---------- sessions ---------- */

  public boolean busy(Player player) {
    TradeSession session = sessions.get(player.getUniqueId());
    // A session that is closed but still mapped does not count as busy.
    return session != null && !session.closed();
  }

  public TradeSession sessionOf(Player player) {
    return player == null ? null : sessions.get(player.getUniqueId());
  }

  public Collection<TradeSession> active() {
    // The HashSet drops the second entry of each session, and the result is a copy, so callers may
    // close sessions while looping over it.
    return new ArrayList<>(new HashSet<>(sessions.values()));
  }

  /** Begin a trade between these two, who have agreed. */
  public void start(Player a, Player b) {
    TradeSession session = new TradeSession(core, this, a, b);
    // Both players are mapped before the menus open, so busy() is true for both from here on.
    sessions.put(a.getUniqueId(), session);
    sessions.put(b.getUniqueId(), session);
    // Drops every request to or from either trader, which stops a third player from accepting into
    // a busy trader.
    cancelRequestsOf(a.getUniqueId());
    cancelRequestsOf(b.getUniqueId());

    TradeMenu left = new TradeMenu(core, a, session);
    TradeMenu right = new TradeMenu(core, b, session);
    session.menus(left, right);

    tell(a, "trade.started", "player", b.getName());
    tell(b, "trade.started", "player", a.getName());

    core.scheduler().onEntity(a, left::open);
    core.scheduler().onEntity(b, right::open);
  }

  void forget(TradeSession session) {
    // The two-argument remove only drops an entry that still points to this session, so a newer
    // session of the same player is left alone.
    sessions.remove(session.first().id(), session);
    sessions.remove(session.second().id(), session);
  }

  /** Cancel the trade of this player, if they are in one. */
  public void cancel(Player who, String reasonKey) {
    TradeSession session = sessionOf(who);
    if (session != null) {
      session.close(reasonKey, "player", who.getName());
    }
  }

  /** Cancel every trade and drop every request. */
  public void closeAll(String reasonKey) {
    for (TradeSession session : active()) {
      // Loops over the snapshot from active(), then clears both maps whatever each close did.
      session.close(reasonKey);
    }
    sessions.clear();
    requests.clear();
  }

  /* ---------- crash recovery ---------- */

  /**
   * Keep what this side has offered in the trade vault, marked as held by this server, so that a
   * crash finds the items there awaiting their owner instead of losing them.
   */
  void saveEscrow(TradeSession session, TradeSide side) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }

    // The key is the session's start time and the side's owner, joined by a colon, so each side of
    // each session has one row.
    String key = sessionKey(session, side);
    // replace, do not append
    db.update("DELETE FROM " + db.tTradeVault + " WHERE session = ?", key);
    if (side.items().isEmpty()) {
      return;
    }

    List<String> encoded = new ArrayList<>();
    for (ItemStack stack : side.items()) {
      String text = Items.encode(stack);
      // Stacks that fail to encode are left out of the row.
      if (text != null) {
        encoded.add(text);
      }
    }
    if (encoded.isEmpty()) {
      return; // nothing that would be lost, so nothing to keep
    }

    db.update(
        "INSERT INTO " + db.tTradeVault + " (owner, server, session, items, state, created_at) VALUES (?, ?, ?, ?, ?, ?)",
        side.owner(),
        serverId(),
        key,
        String.join(";", encoded),
        "HELD",
        System.currentTimeMillis());
  }

  /** The items reached their destination, so there is nothing left to recover. */
  void clearEscrow(TradeSession session) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }
    db.update(
        "DELETE FROM " + db.tTradeVault + " WHERE session IN (?, ?)",
        sessionKey(session, session.first()),
        sessionKey(session, session.second()));
  }

  private String sessionKey(TradeSession session, TradeSide side) {
    return session.startedAt() + ":" + side.owner();
  }

  /** Hand someone items that could not be returned to them right there. */
  public void recover(String owner, ItemStack stack) {
    Database db = core.database();
    String encoded = Items.encode(stack);
    if (db == null || db.closed() || encoded == null) {
      return;
    }
    // Written straight as PENDING under the fixed session "recovery", so the next deliverPending
    // hands it over with no crash step.
    db.update(
        "INSERT INTO " + db.tTradeVault + " (owner, server, session, items, state, created_at) VALUES (?, ?, ?, ?, ?, ?)",
        owner,
        serverId(),
        "recovery",
        encoded,
        "PENDING",
        System.currentTimeMillis());
    core.tell(owner, "trade.recovery-waiting");
  }

  /** After a crash, mark what this server was holding as owed back to its owners. */
  public void recoverAfterCrash() {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }

    // with several servers, a vault row belongs to the server that was holding it: restarting on a
    // different node must not hand back the trades another node is still running
    SyncBus bus = core.sync();
    // Without a running sync bus every HELD row is taken to belong to this server.
    boolean alone = bus == null || !bus.enabled();
    int rows;
    if (alone) {
      rows = db.update("UPDATE " + db.tTradeVault + " SET state = 'PENDING' WHERE state = 'HELD'");
    } else {
      rows = db.update(
          "UPDATE " + db.tTradeVault + " SET state = 'PENDING' WHERE state = 'HELD' AND server = ?",
          serverId());
    }

    if (rows > 0) {
      core.logger()
          .info(
              "Trade: "
                  + rows
                  + " interrupted offer(s) will be given back to their owners on their next login.");
    }

    // Computed in long arithmetic: 30 days is 30 * 86,400,000 = 2,592,000,000 ms. Rows older than
    // that are deleted whatever their state.
    long cutoff = System.currentTimeMillis() - (keepDays * 86_400_000L);
    db.update("DELETE FROM " + db.tTradeVault + " WHERE created_at < ?", cutoff);
  }

  /** Give a player every item left for them in the vault. Returns how many stacks came back. */
  public int deliverPending(Player player) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return 0;
    }

    String owner = player.getUniqueId().toString();
    // Oldest first, at most 200 rows per call; anything left over waits for a later call.
    List<PendingRow> rows = db.query(
        "SELECT id, items FROM " + db.tTradeVault + " WHERE owner = ? AND state = 'PENDING' ORDER BY created_at ASC LIMIT 200",
        result -> new PendingRow(result.getLong(1), result.getString(2)),
        owner);

    int given = 0;
    for (PendingRow row : rows) {
      List<ItemStack> stacks = new ArrayList<>();
      // Split on the same separator saveEscrow joins with; parts that do not decode are dropped.
      for (String part : row.items().split(";")) {
        ItemStack stack = Items.decode(part);
        if (stack != null) {
          stacks.add(stack);
        }
      }

      // forget it before handing it over: if it does not fit, it goes back in rather than twice
      db.update("DELETE FROM " + db.tTradeVault + " WHERE id = ?", row.id());

      for (ItemStack stack : stacks) {
        // A stack that fits only in part is not counted; its rest is written back as a new PENDING
        // row by recover, which also messages the owner.
        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
        if (leftover.isEmpty()) {
          given++;
        } else {
          for (ItemStack rest : leftover.values()) {
            recover(owner, rest);
          }
        }
      }
    }
    return given;
  }

  /** How many vault rows are waiting for this player. */
  public int pendingCount(Player player) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return 0;
    }
    List<Integer> rows = db.query(
        "SELECT COUNT(*) FROM " + db.tTradeVault + " WHERE owner = ? AND state = 'PENDING'",
        result -> result.getInt(1),
        player.getUniqueId().toString());
    // Counts vault rows, not stacks, so one row holding several stacks counts once.
    return rows.isEmpty() ? 0 : rows.get(0);
  }

  private void savePreference(UUID player, boolean accepting) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }
    // Accepting is stored as the absence of a row, so only refusing players get one.
    db.update("DELETE FROM " + db.tTradePrefs + " WHERE owner = ?", player.toString());
    if (!accepting) {
      db.update(
          "INSERT INTO " + db.tTradePrefs + " (owner, accepting) VALUES (?, 0)",
          player.toString());
    }
  }

  public void loadPreferences() {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }
    // Rebuilds the refusing set from the table; owners that do not parse as UUIDs are skipped.
    refusing.clear();
    for (String owner : db.query(
        "SELECT owner FROM " + db.tTradePrefs + " WHERE accepting = 0", result -> result.getString(1))) {
      UUID id = Ids.parse(owner);
      if (id != null) {
        refusing.add(id);
      }
    }
  }

  /** Log a completed trade, and announce it in the console when it is large enough. */
  void record(TradeSession session, int xpFirst, int xpSecond) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return;
    }
    // The XP amounts come from the caller, while items and money are turned into text by describe
    // and money.
    db.update(
        "INSERT INTO " + db.tTradeLog + " (a, a_name, b, b_name, a_gave, b_gave, a_money, b_money, a_xp, b_xp, world, traded_at)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        session.first().owner(),
        session.first().name(),
        session.second().owner(),
        session.second().name(),
        describe(session.first()),
        describe(session.second()),
        money(session.first()),
        money(session.second()),
        xpFirst,
        xpSecond,
        worldOf(session),
        System.currentTimeMillis());

    // Logged only when a positive threshold is set and the session's headline money reaches it or
    // more.
    if (announceAbove.signum() > 0 && session.headlineMoney().compareTo(announceAbove) >= 0) {
      core.logger()
          .info(
              "Trade: "
                  + session.first().name()
                  + " <-> "
                  + session.second().name()
                  + " for "
                  + session.headlineMoney()
                  + ". See /trade log.");
    }
  }

  private String worldOf(TradeSession session) {
    Player player = session.firstPlayer();
    // The world of the first player, or "?" when that player is no longer available.
    return player == null ? "?" : player.getWorld().getName();
  }

  private String describe(TradeSide side) {
    if (side.items().isEmpty()) {
      return "";
    }
    List<String> parts = new ArrayList<>();
    for (ItemStack stack : side.items()) {
      // Each stack reads like "16x Name (diamond)", joined with commas.
      parts.add(
          stack.getAmount()
              + "x "
              + Items.name(stack)
              + " ("
              + stack.getType().name().toLowerCase(Locale.ROOT)
              + ")");
    }
    return String.join(", ", parts);
  }

  private String money(TradeSide side) {
    if (side.money().isEmpty()) {
      return "";
    }
    List<String> parts = new ArrayList<>();
    for (Map.Entry<String, BigDecimal> entry : side.money().entrySet()) {
      // Each entry reads as the plain amount followed by the currency key, for example "12.50
      // coins".
      parts.add(entry.getValue().toPlainString() + " " + entry.getKey());
    }
    return String.join(", ", parts);
  }

  /** One recorded trade, as a staff member reads it. */
  public record LogRow(
      String aName,
      String bName,
      String aGave,
      String bGave,
      String aMoney,
      String bMoney,
      int aXp,
      int bXp,
      String world,
      long tradedAt) {}

  /** Trades a player took part in. Null owner means every trade on record. */
  public List<LogRow> logOf(String owner, int limit) {
    Database db = core.database();
    if (db == null || db.closed()) {
      return List.of();
    }

    String sql =
        "SELECT a_name, b_name, a_gave, b_gave, a_money, b_money, a_xp, b_xp, world, traded_at FROM "
            + db.tTradeLog;
    if (owner != null) {
      sql += " WHERE a = ? OR b = ?";
    }
    // The limit is clamped to between 1 and 200 before it is written into the SQL text.
    sql += " ORDER BY traded_at DESC LIMIT " + Math.max(1, Math.min(200, limit));

    if (owner == null) {
      return db.query(sql, TradeService::readLog);
    }
    // The owner is bound twice, once for each side of the OR.
    return db.query(sql, TradeService::readLog, owner, owner);
  }

  private static LogRow readLog(ResultSet result) throws SQLException {
    // Reads by position, so the order must stay the same as the columns in the SELECT of logOf.
    return new LogRow(
        result.getString(1),
        result.getString(2),
        result.getString(3),
        result.getString(4),
        result.getString(5),
        result.getString(6),
        result.getInt(7),
        result.getInt(8),
        result.getString(9),
        result.getLong(10));
  }

  private String serverId() {
    SyncBus bus = core.sync();
    if (bus != null && bus.enabled()) {
      String id = bus.serverId();
      // Falls back to "local" when sync is off or has no id, the same value rows written without
      // sync carry.
      return id == null || id.isBlank() ? "local" : id;
    }
    return "local";
  }

  /* ---------- housekeeping ---------- */

  /** The task that keeps requests and sessions from living forever. */
  public void startTasks() {
    core.scheduler().globalTimer(this::tick, 20L, 10L);
  }

  private void tick() {
    long now = System.currentTimeMillis();
    // Expired requests are dropped here; pendingFrom already ignores them in between.
    requests.removeIf(r -> r.expiresAt() <= now);

    for (TradeSession session : active()) {
      // A session older than the timeout is closed without being ticked.
      if (now - session.startedAt() > sessionTimeoutMillis) {
        session.close("trade.ended-timeout");
        continue;
      }

      // the player's distance belongs to the region that owns them, on Folia
      Player first = session.firstPlayer();
      if (core.scheduler().isFolia() && first != null) {
        // On Folia the session's tick runs on the first player's entity scheduler; otherwise it
        // runs right here in the global task.
        core.scheduler().entity(first, session::tick);
      } else {
        session.tick();
      }
    }
  }

  public void shutdown() {
    closeAll("trade.ended-shutdown");
  }

  /** A tell used by sessions and menus, which hold players but no command. */
  public void tell(Player player, String key, Object... args) {
    // Skips null or offline players, so sessions can call this after a trader has left.
    if (player != null && player.isOnline()) {
      core.messages().send(player, key, args);
    }
  }

  public int sessionCount() {
    return active().size();
  }
}
