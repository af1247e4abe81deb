/*
 * Registers a handler on the sync bus for each channel name below. Each handler splits the
 * pipe-joined payload with SyncBus.split and passes the fields to accounts, messages, market or
 * shop. Handlers run inside SyncBus.poll on its async timer. Market and shop channels get a
 * handler only if those components exist when install runs.
 */
package net.lorletix.economy.core.sync;

import java.math.BigDecimal;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Registers the handlers for each sync channel.
 */
public final class SyncWiring {

	/**
	 * Senders must publish under these same strings, because SyncBus.poll skips any row whose
	 * channel has no handler.
	 */
	public static final String BALANCE = "bal";
	public static final String MESSAGE = "msg";
	public static final String LISTING = "mkt";
	public static final String BID_OFF = "bidoff";
	public static final String SHOP = "shop";
	public static final String CLAIM = "claim";
	public static final String RELEASE_OFFER = "reloff";
	public static final String RELEASE_WANT = "relwant";

	private SyncWiring() {
	}

	public static void install(EconomyCore core) {
		SyncBus bus = core.sync();
		if (bus == null || !bus.enabled()) {
			return;
		}
		bus.on(BALANCE, payload -> {
			String[] parts = SyncBus.split(payload);
			// A payload with fewer than three fields is ignored. A non-numeric amount makes
			// BigDecimal throw, and poll reports it without retrying the row.
			if (parts.length < 3) {
				return;
			}
			core.accounts().applyRemote(parts[0], parts[1], new BigDecimal(parts[2]));
		});
		bus.on(MESSAGE, payload -> {
			String[] parts = SyncBus.split(payload);
			if (parts.length < 2) {
				return;
			}
			UUID uuid = Ids.parse(parts[0]);
			Player player = uuid == null ? null : Bukkit.getPlayer(uuid);
			if (player == null) {
				/* The player is not online here, so the message is dropped. */
				return;
			}
			// Fields after the first two become placeholders, so "id|key|5|x" yields {"5", "x"}.
			// With exactly two fields the array is empty.
			Object[] placeholders = new Object[parts.length - 2];
			System.arraycopy(parts, 2, placeholders, 0, placeholders.length);
			core.messages().send(player, parts[1], placeholders);
		});
		/* Tells the player about pending claims if they are online here. */
		bus.on(CLAIM, payload -> {
			UUID uuid = Ids.parse(payload);
			Player player = uuid == null ? null : Bukkit.getPlayer(uuid);
			if (player != null && core.market() != null) {
				core.market().notifyPending(player);
			}
		});
		if (core.market() != null) {
			bus.on(LISTING, payload -> core.market().applyRemoteListing(payload));
			// Long.parseLong throws on a non-numeric payload, which poll reports and then passes.
			bus.on(RELEASE_OFFER, payload -> core.market().offers().releaseRemote(true, Long.parseLong(payload)));
			bus.on(RELEASE_WANT, payload -> core.market().offers().releaseRemote(false, Long.parseLong(payload)));
			bus.on(BID_OFF, payload -> {
				String[] parts = SyncBus.split(payload);
				if (parts.length < 2) {
					return;
				}
				core.market().releaseRemoteBid(Long.parseLong(parts[0]), parts[1]);
			});
		}
		if (core.shop() != null) {
			bus.on(SHOP, payload -> core.shop().prices().applyRemote(payload));
		}
	}
}
