package net.lorletix.economy.shops;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * One special shop parsed from a file in shops/.
 *
 * At least one of currencyId and assetId is set; when assetId is set the shop
 * charges in that asset.
 */
public final class SpecialShop {

	private final String id;
	private final String title;
	private final int rows;
	private final String command;
	private final List<String> aliases;
	private final String permission;
	private final Material filler;
	private final String currencyId;
	private final String assetId;
	private final String permissionCommand;
	/**
	 * Entries stay in the order they were added, which is the order of the keys in the config.
	 */
	private final List<SpecialEntry> entries = new ArrayList<>();

	public SpecialShop(String id, String title, int rows, String command, List<String> aliases,
			String permission, Material filler, String currencyId, String assetId,
			String permissionCommand) {
		this.id = id;
		this.title = title;
		this.rows = rows;
		this.command = command;
		this.aliases = aliases;
		this.permission = permission;
		this.filler = filler;
		this.currencyId = currencyId;
		this.assetId = assetId;
		this.permissionCommand = permissionCommand;
	}

	public String id() {
		return id;
	}

	public String title() {
		return title;
	}

	public int rows() {
		return rows;
	}

	public String command() {
		return command;
	}

	public List<String> aliases() {
		return aliases;
	}

	public String permission() {
		return permission;
	}

	public Material filler() {
		return filler;
	}

	/** null when no currency is configured. */
	public String currencyId() {
		return currencyId;
	}

	/** null when this shop is paid for in a currency. */
	public String assetId() {
		return assetId;
	}

	public boolean paidInAsset() {
		// The asset wins whenever assetId is set, even if currencyId is also set.
		return assetId != null;
	}

	public String permissionCommand() {
		return permissionCommand;
	}

	public List<SpecialEntry> entries() {
		// This is the live list, not a copy: changes through it change the shop.
		return entries;
	}

	public void add(SpecialEntry entry) {
		entries.add(entry);
	}

	public SpecialEntry entry(String entryId) {
		for (SpecialEntry e : entries) {
			// Ids are compared ignoring case. If two ids match, the first one added wins.
			if (e.id().equalsIgnoreCase(entryId)) {
				return e;
			}
		}
		// null when no entry matches.
		return null;
	}
}
