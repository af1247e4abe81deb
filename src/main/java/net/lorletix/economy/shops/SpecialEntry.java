package net.lorletix.economy.shops;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * One thing sold in a special shop: the slot in the chest, the icon players
 * see, what it costs and what comes out of it.
 *
 * Limits and stock of 0 mean "no limit"; negative values are stored as 0.
 */
public final class SpecialEntry {

	private final String id;
	private final int slot;
	private final ItemStack icon;
	private final String name;
	private final List<String> lore;
	private final BigDecimal price;
	private final int limitPerPlayer;
	private final int limitPerDay;
	private final int stock;
	private final String permission;
	private final boolean confirm;
	private final Reward reward;

	public SpecialEntry(String id, int slot, ItemStack icon, String name, List<String> lore, BigDecimal price,
			int limitPerPlayer, int limitPerDay, int stock, String permission, boolean confirm, Reward reward) {
		this.id = id;
		this.slot = slot;
		this.icon = icon;
		this.name = name;
		this.lore = lore;
		this.price = price;
		// Negative limits and stock become 0, which means "no limit", so a negative config value
		// never blocks purchases.
		this.limitPerPlayer = Math.max(0, limitPerPlayer);
		this.limitPerDay = Math.max(0, limitPerDay);
		this.stock = Math.max(0, stock);
		this.permission = permission;
		this.confirm = confirm;
		this.reward = reward;
	}

	public String id() {
		return id;
	}

	/** -1 means: no fixed slot, it fills the next free cell. */
	public int slot() {
		return slot;
	}

	public ItemStack icon() {
		// Returns a clone, so callers can change the stack they get without changing the entry's
		// icon.
		return icon.clone();
	}

	/** null when the config sets no name. */
	public String name() {
		return name;
	}

	public List<String> lore() {
		return lore;
	}

	public BigDecimal price() {
		return price;
	}

	public int limitPerPlayer() {
		return limitPerPlayer;
	}

	public int limitPerDay() {
		return limitPerDay;
	}

	public int stock() {
		return stock;
	}

	/** null means no extra permission is needed to buy it. */
	public String permission() {
		return permission;
	}

	public boolean confirm() {
		return confirm;
	}

	public Reward reward() {
		return reward;
	}
}
