/*
 * Pays interest on each account that has a name and an owner parsing as a UUID, and skips offline
 * players when configured. It deposits through EconomyService, so the currency cap, logging and
 * events apply, and it messages players who are online.
 */
package net.lorletix.economy.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.util.Ids;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Periodic interest payout.
 *
 * <p>Each run credits a fixed percentage of every named player account's balance, counting balances only
 * up to a cap when one is set. If the config asks, only accounts whose player is online are paid.</p>
 */
public final class InterestTask implements Runnable {

    private final EconomyCore core;

    public InterestTask(EconomyCore core) {
        this.core = core;
    }

    @Override
    public void run() {
        Currency currency = core.currencies().get(core.settings().interestCurrency());
        double percent = core.settings().interestPercent();
        if (percent <= 0) {
            return;
        }
        BigDecimal cap = core.settings().interestMaxBalance();
        boolean onlyOnline = core.settings().interestOnlyOnline();
        // The percent becomes a fraction with 8 decimals; 2.0 gives 0.02000000.
        BigDecimal percentValue = BigDecimal.valueOf(percent).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);

        int paid = 0;
        for (Account account : core.accounts().all()) {
            if (account.name() == null) {
                continue; // skip accounts without a name
            }
            // Owners that do not parse as a UUID, such as the tax account, are never paid.
            UUID uuid = Ids.parse(account.owner());
            if (uuid == null) {
                continue;
            }
            Player online = Bukkit.getPlayer(uuid);
            if (onlyOnline && online == null) {
                continue;
            }
            BigDecimal balance = account.balance(currency.id());
            if (balance.signum() <= 0) {
                continue;
            }
            // The cap limits the basis: with cap 1000 and a balance of 1500 at 2%, interest is 20,
            // not 30; a cap of zero or below means no limit.
            BigDecimal basis = cap.signum() > 0 && balance.compareTo(cap) > 0 ? cap : balance;
            BigDecimal interest = currency.round(basis.multiply(percentValue));
            if (interest.signum() <= 0) {
                continue;
            }
            // A deposit refused by the currency cap is skipped silently and not counted in paid.
            TxResult result = core.economy().deposit(account.owner(), currency.id(), interest, TxType.INTEREST, "interest");
            if (!result.ok()) {
                continue;
            }
            paid++;
            if (online != null) {
                core.messages().send(online, "interest.paid",
                        "amount", currency.format(interest, core.messages().locale(online)),
                        "balance", currency.format(result.newBalance(), core.messages().locale(online)));
            }
        }
        if (paid > 0) {
            core.logger().fine("Interest paid to " + paid + " accounts.");
        }
    }
}
