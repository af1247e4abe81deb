package net.lorletix.economy.shops.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.gui.ConfirmMenu;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.gui.Menu;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.shops.SpecialEntry;
import net.lorletix.economy.shops.SpecialShop;
import net.lorletix.economy.shops.SpecialShopService;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The command of one special shop (one instance per shop file): opens its chest menu.
 *
 * The shop is looked up by id on every use, because a reload rebuilds every shop object.
 */
public final class SpecialShopCommand extends ShadowCommand {

	private final String shopId;

	public SpecialShopCommand(EconomyCore core, SpecialShop shop) {
		super(core, shop.command());
		this.shopId = shop.id();
		aliases(shop.aliases().toArray(String[]::new));
		permission(shop.permission());
		description(core.messages().plain(core.messages().parse(shop.title())));
		playerOnly();
	}

	private SpecialShopService service() {
		return core.specialShops();
	}

	/** null when the shop was removed or closed by a reload. */
	private SpecialShop live() {
		return service() == null ? null : service().shop(shopId);
	}

	@Override
	protected void run(CommandCtx ctx) {
		Player player = ctx.player();
		SpecialShop shop = live();
		if (shop == null) {
			throw ctx.fail("shops.closed");
		}
		// The registered node stays as it was at start; a reload may have changed it.
		if (shop.permission() != null) {
			ctx.require(shop.permission());
		}
		new ShopMenu(player, shop).open();
	}

	/** Entries with a slot go there; the others fill the free cells in file order; the filler closes the gaps. */
	private final class ShopMenu extends Menu {

		private final SpecialShop shop;

		ShopMenu(Player viewer, SpecialShop shop) {
			super(SpecialShopCommand.this.core, viewer);
			this.shop = shop;
		}

		@Override
		protected Component title() {
			return mini(shop.title());
		}

		@Override
		protected int rows() {
			return shop.rows();
		}

		@Override
		protected void build() {
			int size = shop.rows() * 9;
			boolean[] used = new boolean[size];
			List<SpecialEntry> loose = new ArrayList<>();
			for (SpecialEntry entry : shop.entries()) {
				if (entry.slot() >= 0 && entry.slot() < size && !used[entry.slot()]) {
					used[entry.slot()] = true;
					place(entry.slot(), entry);
				} else {
					loose.add(entry);
				}
			}
			int next = 0;
			for (SpecialEntry entry : loose) {
				while (next < size && used[next]) {
					next++;
				}
				// More entries than cells: the rest is never seen.
				if (next >= size) {
					break;
				}
				used[next] = true;
				place(next, entry);
			}
			fillEmpty(ItemBuilder.of(shop.filler()).name(Component.text(" ")).hideAll().build());
		}

		private void place(int slot, SpecialEntry entry) {
			Locale locale = core.messages().locale(viewer);
			ItemStack icon = entry.icon();
			ItemMeta meta = icon.getItemMeta();
			List<Component> lines = new ArrayList<>();
			if (meta != null && meta.lore() != null) {
				lines.addAll(meta.lore());
			}
			for (String line : entry.lore()) {
				lines.add(mini(line));
			}
			lines.addAll(lore("shops.entry.price", "price", service().priceText(shop, entry, locale)));
			int left = service().remaining(viewer, shop, entry);
			// -1: no stock or limit applies.
			if (left >= 0) {
				lines.addAll(lore("shops.entry.remaining", "count", String.valueOf(left)));
			}
			if (entry.permission() != null && !viewer.hasPermission(entry.permission())) {
				lines.addAll(lore("shops.entry.locked"));
			}
			lines.addAll(lore("shops.entry.balance", "balance", service().balanceText(viewer, shop, locale)));
			ItemBuilder item = ItemBuilder.copy(icon).lore(lines);
			if (entry.name() != null) {
				item.name(mini(entry.name()));
			}
			String entryId = entry.id();
			set(slot, item.build(), event -> choose(entryId));
		}

		private void choose(String entryId) {
			SpecialShop now = live();
			SpecialEntry entry = now == null ? null : now.entry(entryId);
			if (entry == null) {
				error();
				core.messages().send(viewer, "shops.closed");
				close();
				return;
			}
			if (!entry.confirm()) {
				buy(now, entry);
				refresh();
				return;
			}
			click();
			openLater(new ConfirmMenu(core, viewer,
					text("shops.confirm", "item", name(entry),
							"price", service().priceText(now, entry, core.messages().locale(viewer))),
					null,
					() -> {
						// Looked up again: the shop may have been reloaded while the dialog was open.
						SpecialShop after = live();
						SpecialEntry still = after == null ? null : after.entry(entryId);
						if (still == null) {
							core.messages().send(viewer, "shops.closed");
							return;
						}
						buy(after, still);
						openLater(new ShopMenu(viewer, after));
					},
					() -> openLater(this)));
		}

		private void buy(SpecialShop now, SpecialEntry entry) {
			SpecialShopService.Outcome outcome = service().buy(viewer, now, entry);
			if (outcome == SpecialShopService.Outcome.OK) {
				if (entry.confirm()) {
					bigSuccess();
				} else {
					success();
				}
				core.messages().send(viewer, "shops.bought", "item", name(entry),
						"price", service().priceText(now, entry, core.messages().locale(viewer)));
				return;
			}
			error();
			// An outcome named A_B maps to the key "shops.failed.a-b".
			core.messages().send(viewer, "shops.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
		}

		/** Plain text of the entry's configured name, else the item's own name. */
		private String name(SpecialEntry entry) {
			return entry.name() != null ? core.messages().plain(mini(entry.name())) : Items.name(entry.icon());
		}
	}
}
