/*
 * Handles the pay command. run checks, in order, the feature switch, the arguments, the target,
 * the currency, the amount, the balance and the cooldown, and stops at the first failure by
 * throwing ctx.fail. It then transfers at once, or puts the transfer behind a chat confirmation.
 * send works out the tax, calls the economy transfer and tells both players the outcome. Only send
 * writes the per-sender cooldown map, and only after a successful transfer; run reads it.
 */
package net.lorletix.economy.economy.command;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.text.ChatConfirm;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * {@code /pay <player> <amount|all> [currency]} — transfers funds player to
 * player. Large transfers ask for a chat confirmation; the configured tax is
 * withheld from the amount.
 */
public final class PayCommand extends ShadowCommand {

    /**
     * Time of each sender's last successful pay, from System.currentTimeMillis. A sender with no
     * entry counts as time 0, so their first pay is never on cooldown.
     */
    private final Map<UUID, Long> lastPay = new ConcurrentHashMap<>();

    public PayCommand(EconomyCore core) {
        super(core, "pay");
        aliases("sendmoney");
        permission("shadoweconomy.pay");
        description("Send money to another player");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!core.settings().payEnabled()) {
            throw ctx.fail("pay.disabled");
        }
        Player sender = ctx.player();
        var locale = core.messages().locale(sender);

        // Requires argument indexes 0 and 1, the target and the amount; the currency at index 2 is
        // optional.
        if (!ctx.has(1)) {
            throw ctx.fail("pay.usage");
        }
        Player target = ctx.onlinePlayer(0);
        if (target.getUniqueId().equals(sender.getUniqueId())) {
            throw ctx.fail("pay.self");
        }
        // A third argument is looked up by name; without one the primary currency is used.
        Currency currency = ctx.has(2)
                ? core.currencies().find(ctx.str(2))
                : core.currencies().primary();
        if (currency == null) {
            throw ctx.fail("common.unknown-currency", "currency", ctx.str(2));
        }
        if (!currency.payable()) {
            throw ctx.fail("pay.not-payable", "currency", currency.display());
        }

        String owner = sender.getUniqueId().toString();
        // The available balance is read before the amount is parsed. It is passed into ctx.amount
        // and also used for the funds check, and the parsed amount is rounded to the currency's
        // precision before any comparison.
        BigDecimal balance = core.economy().available(owner, currency.id());
        BigDecimal amount = currency.round(ctx.amount(1, balance));
        if (amount.compareTo(core.settings().payMinimum()) < 0) {
            throw ctx.fail("pay.too-small", "min", currency.format(core.settings().payMinimum(), locale));
        }
        if (balance.compareTo(amount) < 0) {
            // The shortfall shown is amount minus balance, e.g. paying 100 with 40 available
            // reports 60 missing.
            throw ctx.fail("pay.not-enough", "missing", currency.format(amount.subtract(balance), locale));
        }

        long cooldown = core.settings().payCooldownMillis();
        if (cooldown > 0L && !sender.hasPermission("shadoweconomy.bypass.cooldown")) {
            long last = lastPay.getOrDefault(sender.getUniqueId(), 0L);
            // Example: with a 30000 ms cooldown and a last pay 10000 ms ago, left is 20000 and the
            // command fails. For a sender with no entry, left is deeply negative.
            long left = cooldown - (System.currentTimeMillis() - last);
            if (left > 0L) {
                throw ctx.fail("pay.cooldown", "time", TimeUtil.compact(Duration.ofMillis(left)));
            }
        }

        BigDecimal confirmAbove = core.settings().payConfirmAbove();
        // A threshold of zero or below turns confirmation off; otherwise any amount at or above it
        // asks first, e.g. threshold 10000 and amount 10000 asks. The callback captures target,
        // currency and amount now, and the checks above are not repeated when the sender confirms.
        if (confirmAbove.signum() > 0 && amount.compareTo(confirmAbove) >= 0) {
            // The transfer runs only when the sender confirms.
            ChatConfirm.ask(core, sender,
                    core.messages().render(sender, "pay.confirm",
                            "amount", currency.format(amount, locale), "player", target.getName()),
                    null,
                    () -> send(sender, target, currency, amount, locale),
                    null);
            // Returning leaves the transfer to the confirm callback; falling through as well would
            // transfer twice.
            return;
        }
        send(sender, target, currency, amount, locale);
    }

    /**
     * Shared by the immediate path and the confirm callback, so it relies on the transfer's own
     * status rather than the earlier checks.
     */
    private void send(Player sender, Player target, Currency currency, BigDecimal amount, java.util.Locale locale) {
        String owner = sender.getUniqueId().toString();
        BigDecimal tax = BigDecimal.ZERO;
        double percent = core.settings().payTaxPercent();
        if (percent > 0.0 && !sender.hasPermission("shadoweconomy.bypass.tax")) {
            // Tax is amount × percent / 100, rounded HALF_UP to the currency's decimals. For
            // example, 250 at 2.5% gives 6.25, and 0.30 at 2.5% with 2 decimals gives 0.0075,
            // which becomes 0.01.
            tax = amount.multiply(BigDecimal.valueOf(percent))
                    .divide(BigDecimal.valueOf(100L), currency.decimals(), RoundingMode.HALF_UP);
        }
        // The full amount and the tax go to the transfer separately, with a reason of "pay:" plus
        // the target's name.
        TxResult result = core.economy().transfer(owner, target.getUniqueId().toString(),
                currency.id(), amount, tax, TxType.PAY, "pay:" + target.getName());
        switch (result.status()) {
            case OK -> {
                // The cooldown starts only on a successful transfer, so failed or declined
                // payments don't block the next try.
                lastPay.put(sender.getUniqueId(), System.currentTimeMillis());
                BigDecimal net = amount.subtract(tax);
                // Both players see the net amount, i.e. amount minus tax. The tax placeholder is
                // an empty string when no tax was taken.
                core.messages().send(sender, "pay.sent",
                        "amount", currency.format(net, locale),
                        "player", target.getName(),
                        "tax", tax.signum() > 0 ? currency.format(tax, locale) : "",
                        "balance", currency.format(result.newBalance(), locale));
                core.messages().send(target, "pay.received",
                        "amount", currency.format(net, core.messages().locale(target)),
                        "player", sender.getName());
            }
            // This reports a shortfall found by the transfer itself, for example when the balance
            // dropped while a confirmation was pending.
            case INSUFFICIENT -> core.messages().send(sender, "pay.not-enough",
                    "missing", currency.format(result.missing(), locale));
            case LIMIT -> core.messages().send(sender, "pay.receiver-full", "player", target.getName());
            default -> core.messages().send(sender, "common.operation-failed");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int arg, String partial) {
        // Suggests online player names for index 0, fixed amounts plus "all" for index 1, and ids
        // of payable currencies for index 2.
        return switch (arg) {
            case 0 -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            case 1 -> List.of("100", "1000", "10000", "all");
            case 2 -> core.currencies().all().stream()
                    .filter(Currency::payable).map(Currency::id).toList();
            default -> List.of();
        };
    }
}
