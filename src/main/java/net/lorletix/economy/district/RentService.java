/*
 * Drives plot rent from a repeating global timer that runs tick over every plot. A rented plot
 * past its expiry is either auto-renewed by withdrawing rent from its owner, or closed to state
 * EXPIRED. A rented plot still running gets up to three expiry warnings. An expired plot whose
 * grace period has passed since expiry is released. Closing and releasing each fire a
 * RentExpireEvent with the matching phase. The warned map remembers which warning levels each plot
 * has received; a renewal or forget clears it so the next period warns again.
 */
package net.lorletix.economy.district;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.api.event.RentExpireEvent;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Keeps the district honest: warns about expiring plots, charges auto-renewals,
 * closes and finally releases plots whose rent went unpaid.
 */
public final class RentService {

    /** Warnings are sent once per level: 3 days, 1 day, 1 hour. */
    private static final long[] WARNINGS = {
            3 * 86_400_000L, 86_400_000L, 3_600_000L
    };

    private final EconomyCore core;
    private final DistrictService district;
    /**
     * Maps a plot id to the index in WARNINGS of the most urgent warning already recorded for it.
     */
    private final Map<String, Integer> warned = new ConcurrentHashMap<>();

    public RentService(EconomyCore core, DistrictService district) {
        this.core = core;
        this.district = district;
    }

    public void start() {
        core.scheduler().globalTimer(() -> {
            // An exception in a run is reported under "rent tick" instead of propagating out of
            // the timer task.
            try {
                tick();
            } catch (Exception e) {
                core.errors().report(e, "rent tick");
            }
        }, 200, 1200);
    }

    /** Forget a plot's expiry warnings. */
    public void forget(Plot plot) {
        warned.remove(plot.id());
    }

    public void tick() {
        // Captured once, so every plot in a pass is judged against the same instant.
        long now = System.currentTimeMillis();
        for (Plot plot : district.plots()) {
            switch (plot.state()) {
                case RENTED -> {
                    if (plot.expiresAt() == null) {
                        continue;
                    }
                    long left = plot.expiresAt() - now;
                    // Exactly zero time left already counts as expired.
                    if (left <= 0) {
                        if (!tryAutoRenew(plot)) {
                            close(plot);
                        }
                    } else {
                        warn(plot, left);
                    }
                }
                case EXPIRED -> {
                    if (plot.expiresAt() == null) {
                        continue;
                    }
                    // Grace is measured from expiresAt, not from when the plot was closed. With a
                    // 48-hour grace, release happens on the first run after expiry plus 48 hours.
                    long closedFor = now - plot.expiresAt();
                    if (closedFor >= district.gracePeriodMillis()) {
                        // Read before release so the event carries the owner the plot had.
                        String formerOwner = plot.owner();
                        district.release(plot, true);
                        // The async flag follows the current thread, as Bukkit requires of events
                        // fired off the main thread.
                        Bukkit.getPluginManager().callEvent(new RentExpireEvent(
                                !Bukkit.isPrimaryThread(), plot.id(), formerOwner,
                                RentExpireEvent.Phase.RELEASED));
                        core.logger().info("District: plot " + plot.id()
                                + " is back on the market, the goods went to the collection box.");
                    }
                }
                default -> {
                    // nothing to do
                }
            }
        }
    }

    private boolean tryAutoRenew(Plot plot) {
        if (!plot.autoRenew() || plot.owner() == null) {
            return false;
        }
        Currency currency = district.currency();
        // A failed withdrawal leaves the plot unchanged here; the caller then closes it.
        TxResult paid = core.economy().withdraw(plot.owner(), currency.id(), plot.rent(),
                TxType.RENT, "district:auto-renew " + plot.id());
        if (!paid.ok()) {
            notify(plot, "district.auto-renew-failed", "amount", currency.format(plot.rent(), Locale.getDefault()));
            return false;
        }
        district.collectRent(plot, plot.rent(), currency);
        // The new period starts from the old expiry, not from now. With 24 period hours this adds
        // 86,400,000 ms.
        plot.expiresAt(plot.expiresAt() + plot.periodHours() * 3_600_000L);
        district.save(plot);
        // Cleared so the next period's warnings are sent again from the first level.
        warned.remove(plot.id());
        notify(plot, "district.auto-renewed", "plot", plot.display(),
                "amount", currency.format(plot.rent(), Locale.getDefault()),
                "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())));
        return true;
    }

    private void close(Plot plot) {
        plot.state(Plot.State.EXPIRED);
        district.save(plot);
        // Refresh the holograms so the showcases show the plot as closed.
        for (Showcase showcase : district.showcasesOf(plot.id())) {
            district.refreshHologram(showcase);
        }
        notify(plot, "district.closed", "plot", plot.display(),
                "grace", TimeUtil.compact(Duration.ofMillis(district.gracePeriodMillis())));
        Bukkit.getPluginManager().callEvent(new RentExpireEvent(
                !Bukkit.isPrimaryThread(), plot.id(), plot.owner(),
                RentExpireEvent.Phase.CLOSED));
        core.logger().info("District: plot " + plot.id() + " closed, rent unpaid.");
    }

    private void warn(Plot plot, long left) {
        // Each warning level is sent once per plot; the level follows from the time left.
        int level = warningLevel(left);
        if (level < 0) {
            return;
        }
        Integer already = warned.get(plot.id());
        if (already != null && already >= level) {
            return;
        }
        // Recorded before checking whether the owner is online, so a level reached while the owner
        // is offline is not sent later.
        warned.put(plot.id(), level);
        Player owner = ownerOf(plot);
        if (owner == null) {
            return;
        }
        core.messages().send(owner, "district.expiring", "plot", plot.display(),
                "time", TimeUtil.compact(Duration.ofMillis(left)),
                "amount", district.currency().format(plot.rent(), core.messages().locale(owner)),
                "auto", core.messages().string(owner, plot.autoRenew()
                        ? "common.yes-word" : "common.no-word"));
    }

    /**
     * The warning level owed for the given time left: the index of the smallest
     * threshold that still covers it, so a higher level is closer to expiry;
     * {@code -1} while no threshold applies yet.
     */
    static int warningLevel(long left) {
        int level = -1;
        // The thresholds shrink with the index, so the last one that still covers the time left
        // gives the highest, most urgent level.
        for (int i = 0; i < WARNINGS.length; i++) {
            if (left <= WARNINGS[i]) {
                level = i;
            }
        }
        return level;
    }

    private Player ownerOf(Plot plot) {
        if (plot.owner() == null) {
            return null;
        }
        // The owner is stored as a UUID string; Bukkit.getPlayer gives null while that player is
        // offline.
        return Bukkit.getPlayer(UUID.fromString(plot.owner()));
    }

    private void notify(Plot plot, String key, Object... placeholders) {
        // Notices reach only an owner who is online; otherwise they are dropped.
        if (plot.owner() == null) {
            return;
        }
        Player owner = Bukkit.getPlayer(UUID.fromString(plot.owner()));
        if (owner == null) {
            return;
        }
        core.messages().send(owner, key, placeholders);
    }
}
