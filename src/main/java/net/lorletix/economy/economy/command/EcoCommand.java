/*
 * Dispatches the admin command on its lowercased first argument to one private handler per
 * subcommand, and any unrecognised word shows the help message. Balance changes go through
 * core.economy() and carry a reason string that names the sender, "admin:" for give, take and set
 * and "admin-reset:" for reset. Audit, flush and import do their work on the async scheduler and
 * then hop back to the global scheduler to send their messages. target and currency resolve the
 * player and currency arguments that several subcommands share. Tab completion follows the same
 * argument positions: action, player, amount, then currency.
 */
package net.lorletix.economy.economy.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.ShadowEconomyPlugin;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.config.ConfigService;
import net.lorletix.economy.core.sync.SyncBus;
import net.lorletix.economy.core.text.ChatConfirm;
import net.lorletix.economy.core.text.LangFile;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Ids;
import net.lorletix.economy.economy.Account;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.economy.TxResult;
import net.lorletix.economy.economy.TxType;
import net.lorletix.economy.integration.ImportService;
import net.lorletix.economy.license.command.LicenseTools;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /eco - admin toolbox: {@code give / take / set / reset / audit / reload /
 * suite / import / lang / sync / license / flush}.
 */
public final class EcoCommand extends ShadowCommand {

    public EcoCommand(EconomyCore core) {
        super(core, "eco");
        aliases("economy");
        permission("shadoweconomy.admin");
        description("Economy administration");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument becomes "help", and each alias pair such as give/add maps to
        // the same handler.
        String sub = ctx.lower(0, "help");
        switch (sub) {
            case "give", "add" -> move(ctx, true);
            case "take", "remove" -> move(ctx, false);
            case "set" -> set(ctx);
            case "reset" -> reset(ctx);
            case "audit" -> audit(ctx);
            case "reload" -> reload(ctx);
            case "suite", "status" -> status(ctx);
            case "import" -> importFrom(ctx);
            case "lang" -> languages(ctx);
            case "sync" -> sync(ctx);
            // LicenseTools gets the second argument ("info" by default) as its action and every
            // argument from index 2 onward.
            case "license" -> LicenseTools.run(core, ctx, ctx.lower(1, "info"), ctx.rest(2));
            case "flush" -> flush(ctx);
            default -> help(ctx);
        }
    }

    private void help(CommandCtx ctx) { ctx.msg("eco.help"); }

    private void move(CommandCtx ctx, boolean give) {
        // Layout is <action> <player> <amount> [currency]: index 2 must exist, and the currency at
        // index 3 is optional.
        if (!ctx.has(2)) throw ctx.fail("eco.usage-give");
        Account account = target(ctx, 1);
        Currency currency = currency(ctx, 3);
        Locale locale = core.messages().locale(ctx.sender());
        // The target's current balance in the chosen currency is passed as the second argument of
        // parseAmount, so the parsed value may depend on it; set passes zero there instead.
        BigDecimal amount = NumberUtil.parseAmount(ctx.str(2),
                core.economy().balance(account.owner(), currency.id()));
        // Both zero and negative results are rejected, so "0" or "-5" fail with the typed value.
        if (amount == null || amount.signum() <= 0) throw ctx.fail("common.invalid-number", "value", ctx.str(2));

        TxResult result = give
                ? core.economy().deposit(account.owner(), currency.id(), amount, TxType.ADMIN_GIVE, "admin:" + ctx.sender().getName())
                : core.economy().withdraw(account.owner(), currency.id(), amount, TxType.ADMIN_TAKE, "admin:" + ctx.sender().getName());
        // Only OK reports the new balance and notifies the player, INSUFFICIENT reports how much
        // was missing, and any other status gets a generic failure message.
        switch (result.status()) {
            case OK -> {
                ctx.msg(give ? "eco.given" : "eco.taken",
                        "amount", currency.format(amount, locale), "player", account.name(),
                        "balance", currency.format(result.newBalance(), locale));
                notify(account, give ? "eco.received" : "eco.removed", currency, amount);
            }
            case INSUFFICIENT -> ctx.msg("eco.not-enough", "player", account.name(),
                    "missing", currency.format(result.missing(), locale));
            case LIMIT -> ctx.msg("eco.limit", "player", account.name());
            default -> ctx.msg("common.operation-failed");
        }
    }

    private void set(CommandCtx ctx) {
        if (!ctx.has(2)) throw ctx.fail("eco.usage-set");
        Account account = target(ctx, 1);
        Currency currency = currency(ctx, 3);
        Locale locale = core.messages().locale(ctx.sender());
        // Only a null parse is rejected here, so unlike give and take an amount of zero is
        // accepted.
        BigDecimal amount = NumberUtil.parseAmount(ctx.str(2), BigDecimal.ZERO);
        if (amount == null) throw ctx.fail("common.invalid-number", "value", ctx.str(2));

        // The result of set is not inspected; the confirmation message always echoes the requested
        // amount.
        core.economy().set(account.owner(), currency.id(), amount, "admin:" + ctx.sender().getName());
        ctx.msg("eco.set", "player", account.name(), "amount", currency.format(amount, locale));
    }

    private void reset(CommandCtx ctx) {
        // Layout is reset <player> [currency], so the currency sits at index 2 here.
        Account account = target(ctx, 1);
        Currency currency = currency(ctx, 2);
        Locale locale = core.messages().locale(ctx.sender());
        Player admin = ctx.playerOrNull();
        // A sender that is not a player resets at once; a player must confirm in chat first, and
        // the confirm callback captures the account and currency resolved now.
        if (admin == null) {
            doReset(ctx.sender().getName(), account, currency, locale, ctx.sender());
            return;
        }
        // Players confirm in chat before the reset goes through.
        ChatConfirm.ask(core, admin,
                core.messages().render(admin, "eco.reset-confirm",
                        "player", account.name(),
                        "balance", currency.format(core.economy().balance(account.owner(), currency.id()), locale),
                        "currency", currency.display()),
                null, () -> doReset(admin.getName(), account, currency, locale, admin), null);
    }

    private void doReset(String by, Account account, Currency currency, Locale locale, CommandSender to) {
        // A reset writes the currency's starting amount, not zero.
        core.economy().set(account.owner(), currency.id(), currency.starting(), "admin-reset:" + by);
        core.messages().send(to, "eco.reset", "player", account.name(),
                "amount", currency.format(currency.starting(), locale));
    }

    private void audit(CommandCtx ctx) {
        // Layout is audit [days] [currency]; days defaults to 7.
        int days = ctx.intOr(1, 7);
        Currency currency = currency(ctx, 2);
        Locale locale = core.messages().locale(ctx.sender());
        // The long literal keeps the multiplication in long: 30 days is 2,592,000,000 ms, which is
        // more than int can hold.
        long since = System.currentTimeMillis() - days * 86_400_000L;

        core.scheduler().async(() -> {
            // Force a flush first so the audit sees what just happened.
            core.transactions().flush();
            // Each value is a pair, with index 0 for the amount created and index 1 for the amount
            // destroyed by that transaction type.
            Map<TxType, BigDecimal[]> totals = core.transactions().audit(currency.id(), since);
            BigDecimal created = BigDecimal.ZERO, destroyed = BigDecimal.ZERO;
            for (BigDecimal[] pair : totals.values()) { created = created.add(pair[0]); destroyed = destroyed.add(pair[1]); }
            // The loop variables are reassigned, so final copies are needed before the lambda can
            // capture them.
            final BigDecimal finalCreated = created, finalDestroyed = destroyed;
            core.scheduler().global(() -> {
                ctx.msg("eco.audit-header", "days", String.valueOf(days), "currency", currency.display());
                for (Map.Entry<TxType, BigDecimal[]> entry : totals.entrySet()) {
                    BigDecimal in = entry.getValue()[0];
                    BigDecimal out = entry.getValue()[1];
                    // Types with nothing in either direction get no line, but they still took part
                    // in the sums above, where they add zero.
                    if (in.signum() == 0 && out.signum() == 0) continue;
                    ctx.msg("eco.audit-line", "type", typeName(ctx, entry.getKey()),
                            "created", currency.format(in, locale),
                            "destroyed", currency.format(out, locale));
                }
                // Net is created minus destroyed, so 500 created and 200 destroyed gives 300;
                // circulating is read from the accounts when the message is built.
                ctx.msg("eco.audit-total",
                        "created", currency.format(finalCreated, locale),
                        "destroyed", currency.format(finalDestroyed, locale),
                        "net", currency.format(finalCreated.subtract(finalDestroyed), locale),
                        "circulating", currency.format(core.accounts().circulating(currency.id()), locale));
            });
        });
    }

    private String typeName(CommandCtx ctx, TxType type) {
        // ADMIN_GIVE becomes the key "eco.tx-types.admin-give".
        String key = "eco.tx-types." + type.name().toLowerCase(Locale.ROOT).replace('_', '-');
        String translated = core.messages().string(ctx.sender(), key);
        // When the lookup returns the key itself, the translation is treated as absent and the raw
        // enum name is shown.
        return translated.equals(key) ? type.name() : translated;
    }

    private void status(CommandCtx ctx) {
        CommandSender sender = ctx.sender();
        ctx.msg("eco.status-header", "version", core.version());
        // A null remote address is reported as local storage; otherwise the address is placed in
        // the MySQL storage text.
        String remote = core.database().remoteAddress();
        statusLine(ctx, "storage", remote == null
                ? word(sender, "eco.status-values.storage-local")
                : word(sender, "eco.status-values.storage-mysql", "where", remote));
        statusLine(ctx, "wallets", String.valueOf(core.accounts().size()));
        // Each optional integration that is null is reported as "off"; otherwise it supplies its
        // own status key and placeholder arguments.
        statusLine(ctx, "vault", core.vault() == null
                ? word(sender, "eco.status-values.off") : word(sender, core.vault().statusKey(), core.vault().statusArgs()));
        statusLine(ctx, "suite", core.suite() == null
                ? word(sender, "eco.status-values.off") : word(sender, core.suite().statusKey(), core.suite().statusArgs()));
        // Regions is reported on its own line, separate from the suite summary.
        statusLine(ctx, "regions", core.regions() == null
                ? word(sender, "eco.status-values.off") : word(sender, core.regions().statusKey()));
        statusLine(ctx, "placeholders", word(sender, core.placeholderStatusKey(), core.placeholderStatusArgs()));
        statusLine(ctx, "modules", modules());
        // After the summary lines, each installed-map entry of the suite gets its own yes/no line.
        if (core.suite() != null) {
            for (Map.Entry<String, Boolean> entry : core.suite().installed().entrySet()) {
                ctx.msg("eco.status-suite", "plugin", entry.getKey(),
                        "state", core.messages().string(sender, entry.getValue() ? "common.yes-word" : "common.no-word"));
            }
        }
    }

    private void statusLine(CommandCtx ctx, String name, String value) {
        // The row label is translated from "eco.status-names." plus the internal name.
        ctx.msg("eco.status-line", "name", core.messages().string(ctx.sender(), "eco.status-names." + name), "value", value);
    }

    /** A status word / fragment in the sender's language, as a plain String. */
    private String word(CommandSender reader, String key, Object... placeholders) {
        // The message is rendered and then reduced to plain text, so it can be used as a
        // placeholder value inside another message.
        return core.messages().plain(core.messages().render(reader, key, placeholders));
    }

    private String modules() {
        List<String> on = new ArrayList<>();
        if (core.shop() != null) on.add("shop");
        if (core.market() != null) on.add("market");
        if (core.chestShops() != null) on.add("chestshop");
        if (core.district() != null) on.add("district");
        if (core.finance() != null) on.add("finance");
        if (core.mining() != null) on.add("mining");
        // With shop and market enabled this gives "shop, market"; with none enabled it gives "-".
        return on.isEmpty() ? "-" : String.join(", ", on);
    }

    private void languages(CommandCtx ctx) {
        for (LangFile lang : core.messages().languages()) {
            ctx.msg("eco.lang-line", "tag", lang.tag(), "name", lang.displayName(), "keys", String.valueOf(lang.size()));
        }
    }

    private void sync(CommandCtx ctx) {
        SyncBus bus = core.sync();
        if (!bus.enabled()) { ctx.msg("eco.sync-off"); return; }
        // A lastPollAt of zero means no poll has happened yet and is shown as "-"; otherwise
        // integer division gives whole seconds, so 2500 ms shows as 2.
        long silent = bus.lastPollAt() == 0 ? -1 : (System.currentTimeMillis() - bus.lastPollAt()) / 1000;
        ctx.msg("eco.sync",
                "server", bus.serverId(),
                "role", core.messages().plain(core.messages().render(ctx.sender(),
                        bus.primary() ? "eco.sync-primary" : "eco.sync-follower")),
                "sent", String.valueOf(bus.sent()),
                "received", String.valueOf(bus.received()),
                "queued", String.valueOf(bus.queued()),
                "interval", String.valueOf(bus.pollMillis()),
                "silence", silent < 0 ? "-" : String.valueOf(silent));
    }

    private void reload(CommandCtx ctx) {
        // The elapsed time reported covers the full reloadEverything call.
        long start = System.currentTimeMillis();
        ((ShadowEconomyPlugin) core.plugin()).reloadEverything();
        // Report each problem the reload found.
        List<ConfigService.Problem> problems = core.configs().problemDetails();
        ctx.msg("eco.reloaded", "ms", String.valueOf(System.currentTimeMillis() - start),
                "problems", String.valueOf(problems.size()));
        for (ConfigService.Problem problem : problems) {
            // Each problem supplies its own message key and placeholders, so it is sent as its own
            // message.
            ctx.msg(problem.key(), problem.placeholders());
        }
    }

    private void flush(CommandCtx ctx) {
        // Wallets are flushed before transaction lines, and both counts are reported back on the
        // global scheduler.
        core.scheduler().async(() -> {
            int wallets = core.accounts().flush();
            int lines = core.transactions().flush();
            core.scheduler().global(() -> ctx.msg("eco.flushed", "wallets",
                    String.valueOf(wallets), "lines", String.valueOf(lines)));
        });
    }

    private void importFrom(CommandCtx ctx) {
        String source = ctx.lower(1, "");
        if (source.isEmpty()) throw ctx.fail("eco.import-usage");
        // Only "overwrite" in any case switches the mode; a missing third argument or any other
        // word means add.
        boolean overwrite = "overwrite".equalsIgnoreCase(ctx.str(2, "add"));
        ctx.msg("eco.import-started", "source", source);
        core.scheduler().async(() -> {
            // A new ImportService is created for each run, off the main thread.
            ImportService.Result result = new ImportService(core).run(source, overwrite);
            core.scheduler().global(() -> ctx.msg("eco.import-done", "source", source,
                    "players", String.valueOf(result.players()), "skipped", String.valueOf(result.skipped()),
                    "note", word(ctx.sender(), result.noteKey(), "path", result.path())));
        });
    }

    /** Resolves the target argument, creating an account for unknown offline names. */
    private Account target(CommandCtx ctx, int index) {
        String name = ctx.str(index);
        // A missing name argument always shows the give usage message, even when set, reset or
        // audit called this method.
        if (name == null) throw ctx.fail("eco.usage-give");
        Account account = core.accounts().findByName(name);
        if (account != null) return account;
        OfflinePlayer offline = ctx.offlinePlayer(name);
        // Names with no account fall back to the offline-player lookup, and a new account is
        // created for that UUID.
        if (offline.getUniqueId() == null) throw ctx.fail("command.unknown-player", "name", name);
        Account created = core.accounts().account(offline);
        // The typed name is stored only when the new account has no name yet.
        if (created.name() == null) created.name(name);
        return created;
    }

    private Currency currency(CommandCtx ctx, int index) {
        // A missing currency argument means the primary currency.
        if (!ctx.has(index)) return core.currencies().primary();
        Currency currency = core.currencies().find(ctx.str(index));
        if (currency == null) throw ctx.fail("common.unknown-currency", "currency", ctx.str(index));
        return currency;
    }

    private void notify(Account account, String key, Currency currency, BigDecimal amount) {
        // Owners whose id does not parse as a UUID, and players who are not online, get no
        // notification.
        UUID uuid = Ids.parse(account.owner());
        if (uuid == null) return;
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) return;
        core.messages().send(player, key, "amount", currency.format(amount, core.messages().locale(player)));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // The suggestions list "suite" but not its alias "status", and none of the other aliases.
        if (index == 0) return List.of("give", "take", "set", "reset", "audit", "reload", "suite",
                "import", "lang", "flush", "sync", "license");
        String sub = ctx.lower(0, "");
        if (index == 1) {
            if (sub.equals("import")) return List.of("essentials", "cmi");
            if (sub.equals("audit")) return List.of("1", "7", "30");
            // At index 1 most subcommands take a player, except import (source) and audit (days).
            return core.accounts().nameSuggestions();
        }
        if (index == 2 && (sub.equals("give") || sub.equals("take") || sub.equals("set")))
            return List.of("100", "1000", "10000");
        if (index == 2 && sub.equals("import")) return List.of("add", "overwrite");
        // The currency is offered at index 3 for give, take and set, and at index 2 for reset.
        if (index == 3 || (index == 2 && sub.equals("reset"))) return core.currencies().ids();
        return List.of();
    }
}
