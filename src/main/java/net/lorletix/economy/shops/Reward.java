package net.lorletix.economy.shops;

import java.math.BigDecimal;
import java.util.List;

import org.bukkit.inventory.ItemStack;

/**
 * What a player actually receives for buying an entry. Any number of items,
 * console commands, permission grants (run through the shop's permission
 * command) and straight payouts in a currency live here side by side; all
 * of them are optional, an entry that grants only a permission is a perfectly
 * good entry.
 *
 * items are copies made from the config at load time; every purchase hands
 * out clones of them.
 */
public record Reward(List<ItemStack> items, List<String> commands, List<String> permissions,
					 List<Reward.Payout> payouts) {

	/** Money paid straight into a currency. */
	public record Payout(String currency, BigDecimal amount) {
	}

	public boolean empty() {
		// True only when all four lists are empty; such an entry is skipped at load, so any single
		// kind of reward is enough.
		return items.isEmpty() && commands.isEmpty() && permissions.isEmpty() && payouts.isEmpty();
	}

	/**
	 * Decides whether free inventory cells are checked before the price is charged.
	 */
	public boolean hasItems() {
		return !items.isEmpty();
	}
}
