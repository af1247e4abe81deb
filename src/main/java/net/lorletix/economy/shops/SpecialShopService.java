package net.lorletix.economy.shops;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.storage.Database;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.finance.Asset;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Lädt die Sonderläden und verkauft aus ihnen.
 *
 * Käufe werden in einer eigenen Tabelle gezählt.
 */
public final class SpecialShopService {

	private static final String GLOBAL = "@global";

	public enum Outcome {OK, UNKNOWN, NO_PERMISSION, OUT_OF_STOCK, LIMIT_PLAYER, LIMIT_DAY, NOT_ENOUGH, NO_SPACE, NO_PAYMENT, ERROR}

	private final EconomyCore core;
	private final Map<String, SpecialShop> shops = new LinkedHashMap<>();
	/** Laden/Eintrag/Besitzer/Tag -> gekauft. Spiegel der Tabelle. */
	private final Map<String, Integer> counters = new ConcurrentHashMap<>();

	public SpecialShopService(EconomyCore core) {
		this.core = core;
	}

	public void load() {
		shops.clear();
		counters.clear();
		List<String> opened = new ArrayList<>();
		for (ConfigFile file : core.configs().folderFiles("shops")) {
			try {
				SpecialShop shop = parse(file);
				if (shop == null) {
					continue;
				}
				shops.put(shop.id(), shop);
				opened.add("/" + shop.command() + " (" + shop.entries().size() + ")");
			} catch (Exception e) {
				core.logger().warning("shops/" + file.id() + " could not be read: " + e.getMessage());
			}
		}
		if (!opened.isEmpty()) {
			core.logger().info("Special shops: " + String.join(", ", opened) + ".");
		}
	}

	private SpecialShop parse(ConfigFile file) {
		// disabled -> not loaded at all
		if (!file.getBool("shop.enabled", true)) {
			return null;
		}

		String id = file.getString("shop.id", file.file().getName().replace(".yml", "")).toLowerCase(Locale.ROOT);
		String currency = blankToNull(file.getString("shop.pay-with.currency", null));
		String asset = blankToNull(file.getString("shop.pay-with.asset", null));

		if (currency == null && asset == null) {
			core.logger().warning("shops/" + file.id()
					+ ": neither pay-with.currency nor pay-with.asset is set, so nobody could ever pay. Shop skipped.");
			return null;
		}
		if (currency != null && core.currencies().find(currency) == null) {
			core.logger().info("shops/" + file.id() + ": currency '" + currency
					+ "' does not exist here, so this shop stays closed.");
			return null;
		}
		if (asset != null && (core.finance() == null || core.finance().asset(asset) == null)) {
			core.logger().info("shops/" + file.id() + ": asset '" + asset
					+ "' does not exist here, so this shop stays closed.");
			return null;
		}

		SpecialShop shop = new SpecialShop(
				id,
				file.getString("shop.title", id),
				file.getInt("shop.rows", 6, 1, 6),
				file.getString("shop.command", id).toLowerCase(Locale.ROOT),
				file.getStringList("shop.aliases"),
				blankToNull(file.getString("shop.permission", null)),
				file.getMaterial("shop.filler", Material.BLACK_STAINED_GLASS_PANE),
				currency,
				asset,
				file.getString("shop.permission-command", "lp user %player% permission set %permission% true"));

		BigDecimal confirmAbove = file.getDecimal("shop.confirm-above", BigDecimal.ZERO);
		ConfigurationSection root = file.section("items");
		if (root == null) {
			core.logger().warning("shops/" + file.id() + " has no items section.");
			return shop;
		}

		int free = 0;
		for (String key : root.getKeys(false)) {
			SpecialEntry entry = parseEntry(file, key, confirmAbove);
			if (entry == null) {
				continue;
			}
			shop.add(entry);
			if (entry.slot() < 0) {
				free++;
			}
		}

		int room = shop.rows() * 9;
		if (shop.entries().size() > room) {
			// mehr Einträge als Zellen im Laden
			core.logger().warning("shops/" + file.id() + ": " + shop.entries().size() + " entries for " + room
					+ " cells. Raise \"rows\" or take something out: what is left over is never seen.");
		}
		if (free > 0 && shop.entries().size() <= room) {
			core.logger().info("shops/" + file.id() + ": " + free + " entries with no slot, put in the free cells.");
		}
		return shop;
	}

	private SpecialEntry parseEntry(ConfigFile file, String key, BigDecimal confirmAbove) {
		String path = "items." + key + ".";

		ItemStack icon = null;
		String encoded = file.getString(path + "item", null);
		if (encoded != null && !encoded.isBlank()) {
			icon = Items.decode(encoded);
		}
		if (icon == null) {
			Material material = file.getMaterial(path + "icon", null);
			if (material == null) {
				file.report(path + "icon", file.getString(path + "icon", null), "a valid material name");
				return null;
			}
			icon = new ItemStack(material, 1);
		}

		BigDecimal price = file.getDecimal(path + "price", BigDecimal.ZERO);
		if (price.signum() < 0) {
			price = BigDecimal.ZERO;
		}

		Reward reward = parseReward(file, path + "give.");
		// Ein Eintrag ohne Inhalt wird übersprungen.
		if (reward.empty()) {
			core.logger().warning("shops/" + file.id() + ": the entry '" + key + "' gives nothing. Skipped.");
			return null;
		}

		boolean confirm = file.getBool(path + "confirm", confirmAbove.signum() > 0 && price.compareTo(confirmAbove) >= 0);

		return new SpecialEntry(
				key.toLowerCase(Locale.ROOT),
				file.getInt(path + "slot", -1),
				icon,
				file.getString(path + "name", null),
				file.getStringList(path + "lore"),
				price,
				file.getInt(path + "limit-per-player", 0),
				file.getInt(path + "limit-per-day", 0),
				file.getInt(path + "stock", 0),
				blankToNull(file.getString(path + "requires-permission", null)),
				confirm,
				reward);
	}

	private Reward parseReward(ConfigFile file, String path) {
		List<org.bukkit.inventory.ItemStack> items = new ArrayList<>();
		ConfigurationSection section = file.section(path + "items");
		List<Map<?, ?>> rawItems = file.raw().getMapList(path + "items");
		for (Map<?, ?> raw : rawItems) {
			org.bukkit.inventory.ItemStack stack = null;
			Object serialized = raw.get("item");
			if (serialized != null) {
				stack = Items.decode(String.valueOf(serialized));
			}
			if (stack == null) {
				Object materialName = raw.get("material");
				Material material = materialName == null
						? null : Material.matchMaterial(String.valueOf(materialName).toUpperCase(Locale.ROOT));
				if (material == null) {
					file.report(path + "items.material", materialName, "a valid material name");
					continue;
				}
				stack = new org.bukkit.inventory.ItemStack(material, 1);
			}
			Object amount = raw.get("amount");
			int count = 1;
			if (amount != null) {
				try {
					count = Math.max(1, Math.min(2304, Integer.parseInt(String.valueOf(amount))));
				} catch (NumberFormatException ignored) {
					count = 1;
				}
			}
			stack.setAmount(Math.min(stack.getMaxStackSize(), count));
			// Die Menge wird auf volle Stapel aufgeteilt.
			for (int left = count; left > 0; ) {
				org.bukkit.inventory.ItemStack copy = stack.clone();
				copy.setAmount(Math.min(left, stack.getMaxStackSize()));
				items.add(copy);
				left -= copy.getAmount();
			}
		}
		if (section != null && rawItems.isEmpty()) {
			file.report(path + "items", "a map", "a list of items");
		}

		// money zahlt direkt in eine Waehrung; ungültige Zeilen werden gemeldet und übersprungen.
		List<Reward.Payout> payouts = new ArrayList<>();
		for (Map<?, ?> raw : file.raw().getMapList(path + "money")) {
			Object currency = raw.get("currency");
			Object amount = raw.get("amount");
			if (currency == null || amount == null) {
				continue;
			}
			if (core.currencies().find(String.valueOf(currency)) == null) {
				file.report(path + "money.currency", currency, "an existing currency");
				continue;
			}
			try {
				BigDecimal value = new BigDecimal(String.valueOf(amount).replace(",", "."));
				if (value.signum() > 0) {
					payouts.add(new Reward.Payout(String.valueOf(currency), value));
				}
			} catch (NumberFormatException ignored) {
				file.report(path + "money.amount", amount, "a number");
			}
		}

		return new Reward(items,
				file.getStringList(path + "commands"),
				file.getStringList(path + "permissions"),
				payouts);
	}

	private static String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}

	// ---- Abfragen ---------------------------------------------------------

	public Collection<SpecialShop> shops() {
		return shops.values();
	}

	public SpecialShop shop(String id) {
		return id == null ? null : shops.get(id.toLowerCase(Locale.ROOT));
	}

	public int count() {
		return shops.size();
	}

	/**
	 * Wie oft der Spieler diesen Eintrag noch kaufen darf, nach Bestand und Grenzen.
	 * Gibt -1 zurück, wenn es gar keine Grenze gibt.
	 */
	public int remaining(Player player, SpecialShop shop, SpecialEntry entry) {
		int least = -1;
		String owner = player.getUniqueId().toString();
		if (entry.stock() > 0) {
			least = Math.max(0, entry.stock() - counter(shop, entry, GLOBAL, 0));
		}
		if (entry.limitPerPlayer() > 0) {
			int left = Math.max(0, entry.limitPerPlayer() - counter(shop, entry, owner, 0));
			least = least < 0 ? left : Math.min(least, left);
		}
		if (entry.limitPerDay() > 0) {
			int left = Math.max(0, entry.limitPerDay() - counter(shop, entry, owner, today()));
			least = least < 0 ? left : Math.min(least, left);
		}
		return least;
	}

	/** Formatierter Preis. Fuer Asset-Preise die Einheiten plus Symbol. */
	public String priceText(SpecialShop shop, SpecialEntry entry, java.util.Locale locale) {
		if (shop.paidInAsset()) {
			Asset asset = core.finance() == null
					? null : core.finance().asset(shop.assetId());
			String units = entry.price().stripTrailingZeros().toPlainString();
			return units + " " + (asset == null ? shop.assetId().toUpperCase(java.util.Locale.ROOT) : asset.symbol());
		}
		Currency currency = core.currencies().get(shop.currencyId());
		if (currency == null) {
			return entry.price().toPlainString();
		}
		return currency.format(entry.price(), locale);
	}

	/** Kontostand in der Zahlungsart des Ladens. Leer, wenn die Währung fehlt. */
	public String balanceText(Player player, SpecialShop shop, java.util.Locale locale) {
		String owner = player.getUniqueId().toString();
		if (shop.paidInAsset()) {
			Asset asset = core.finance() == null
					? null : core.finance().asset(shop.assetId());
			BigDecimal units = core.finance() == null
					? BigDecimal.ZERO
					: core.finance().holding(owner, shop.assetId()).units();
			return units.setScale(4, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
					+ " " + (asset == null ? "" : asset.symbol());
		}
		Currency currency = core.currencies().get(shop.currencyId());
		if (currency == null) {
			return "";
		}
		return currency.format(core.economy().balance(owner, currency.id()), locale);
	}

	// ---- Kaufen -----------------------------------------------------------

	public Outcome buy(Player player, SpecialShop shop, SpecialEntry entry) {
		if (shop == null || entry == null) {
			return Outcome.UNKNOWN;
		}
		if (entry.permission() != null && !player.hasPermission(entry.permission())) {
			return Outcome.NO_PERMISSION;
		}

		String owner = player.getUniqueId().toString();
		if (entry.stock() > 0 && counter(shop, entry, GLOBAL, 0) >= entry.stock()) {
			return Outcome.OUT_OF_STOCK;
		}
		if (entry.limitPerPlayer() > 0 && counter(shop, entry, owner, 0) >= entry.limitPerPlayer()) {
			return Outcome.LIMIT_PLAYER;
		}
		if (entry.limitPerDay() > 0 && counter(shop, entry, owner, today()) >= entry.limitPerDay()) {
			return Outcome.LIMIT_DAY;
		}
		// Nicht genug freie Plätze für die Items: gar nicht erst bezahlen lassen.
		if (entry.reward().hasItems() && !fits(player, entry)) {
			return Outcome.NO_SPACE;
		}

		// Zahlung zuerst, Auslieferung danach: scheitert die Auslieferung, wird die Zahlung zurueckgebucht.
		if (!charge(player, shop, entry)) {
			return Outcome.NOT_ENOUGH;
		}
		try {
			deliver(player, shop, entry);
		} catch (Exception e) {
			core.errors().report(e, "special shop delivery: " + shop.id() + "/" + entry.id());
			refund(player, shop, entry);
			return Outcome.ERROR;
		}
		record(shop, entry, owner);
		return Outcome.OK;
	}

	private boolean fits(Player player, SpecialEntry entry) {
		int free = 0;
		for (ItemStack slot : player.getInventory().getStorageContents()) {
			if (slot == null || slot.getType() == org.bukkit.Material.AIR) {
				free++;
			}
		}
		return free >= entry.reward().items().size();
	}

	private boolean charge(Player player, SpecialShop shop, SpecialEntry entry) {
		// Ein Eintrag kostet nichts: Zahlungsweg nicht erst aufmachen.
		if (entry.price().signum() <= 0) {
			return true;
		}
		String owner = player.getUniqueId().toString();
		if (shop.paidInAsset()) {
			if (core.finance() == null) {
				return false;
			}
			Asset asset = core.finance().asset(shop.assetId());
			return asset != null && core.finance().spend(owner, asset, entry.price(),
					"shops:" + shop.id() + "/" + entry.id());
		}
		TxResult paid = core.economy().withdraw(owner, shop.currencyId(), entry.price(),
				TxType.SHOP_BUY, "shops:" + shop.id() + "/" + entry.id());
		return paid.ok();
	}

	private void refund(Player player, SpecialShop shop, SpecialEntry entry) {
		// Erstattet wird nur, was bezahlt wurde.
		if (entry.price().signum() <= 0) {
			return;
		}
		String owner = player.getUniqueId().toString();
		if (shop.paidInAsset()) {
			Asset asset = core.finance() == null
					? null : core.finance().asset(shop.assetId());
			if (asset != null) {
				// Einheiten zurück zum aktuellen Kurs.
				core.finance().credit(owner, asset, entry.price(), asset.price());
			}
			return;
		}
		core.economy().deposit(owner, shop.currencyId(), entry.price(),
				TxType.SHOP_SELL, "shops:refund " + shop.id() + "/" + entry.id());
	}

	private void deliver(Player player, SpecialShop shop, SpecialEntry entry) {
		Reward reward = entry.reward();

		for (ItemStack stack : reward.items()) {
			Items.give(player, stack.clone(), stack.getAmount());
		}
		for (Reward.Payout payout : reward.payouts()) {
			core.economy().deposit(player.getUniqueId().toString(), payout.currency(), payout.amount(),
					TxType.SHOP_SELL, "shops:" + shop.id() + "/" + entry.id());
		}
		for (String permission : reward.permissions()) {
			String command = shop.permissionCommand()
					.replace("%player%", argument(player.getName()))
					.replace("%uuid%", argument(player.getUniqueId().toString()))
					.replace("%permission%", argument(permission));
			run(command);
		}
		for (String command : reward.commands()) {
			run(command.replace("%player%", argument(player.getName()))
					.replace("%uuid%", argument(player.getUniqueId().toString()))
					.replace("%shop%", argument(shop.id()))
					.replace("%entry%", argument(entry.id())));
		}
	}

	private void run(String command) {
		if (command == null || command.isBlank()) {
			return;
		}
		String clean = command.startsWith("/") ? command.substring(1) : command;
		core.scheduler().onGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), clean));
	}

	/** Lässt für Kommandoargumente nur Buchstaben, Ziffern, '_', '-' und '.' durch, höchstens 64 Zeichen. */
	private static String argument(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder clean = new StringBuilder(value.length());
		for (int i = 0; i < value.length() && clean.length() < 64; i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
				clean.append(c);
			}
		}
		return clean.toString();
	}

	// ---- Zähler -----------------------------------------------------------

	private static int today() {
		return (int) (System.currentTimeMillis() / 86_400_000L);
	}

	private static String key(SpecialShop shop, SpecialEntry entry, String owner, int day) {
		return shop.id() + '\u0000' + entry.id() + '\u0000' + owner + '\u0000' + day;
	}

	private int counter(SpecialShop shop, SpecialEntry entry, String owner, int day) {
		return counters.computeIfAbsent(key(shop, entry, owner, day), ignored -> {
			Database db = core.database();
			List<Integer> rows = db.query(
					"SELECT bought FROM " + db.tSpecialBuys
							+ " WHERE shop_id = ? AND entry_id = ? AND owner = ? AND day_no = ?",
					result -> result.getInt(1), shop.id(), entry.id(), owner, day);
			return rows.isEmpty() ? 0 : rows.get(0);
		});
	}

	private void record(SpecialShop shop, SpecialEntry entry, String owner) {
		bump(shop, entry, owner, 0);
		if (entry.limitPerDay() > 0) {
			bump(shop, entry, owner, today());
		}
		if (entry.stock() > 0) {
			bump(shop, entry, GLOBAL, 0);
		}
	}

	private void bump(SpecialShop shop, SpecialEntry entry, String owner, int day) {
		int value = counter(shop, entry, owner, day) + 1;
		counters.put(key(shop, entry, owner, day), value);
		Database db = core.database();
		db.update("INSERT INTO " + db.tSpecialBuys
						+ " (shop_id, entry_id, owner, day_no, bought) VALUES (?, ?, ?, ?, ?)"
						+ " ON DUPLICATE KEY UPDATE bought = VALUES(bought)",
				shop.id(), entry.id(), owner, day, value);
	}
}
