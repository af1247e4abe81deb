/*
 * Routes the first argument of /trade to a handler and treats any other word as the name of a
 * player to invite. run looks up the TradeService once and stops when the core has none, so no
 * handler needs its own null check. Handlers that act for the sender get that sender through
 * ctx.player. The log and admin branches check the admin permission before they read other
 * players' data. Tab completion follows the same split: the first word offers subcommands and
 * online names, and the second offers requesters, admin actions or "all".
 */
package net.lorletix.economy.trade.command;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.trade.TradeService;
import net.lorletix.economy.trade.TradeSession;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** The player-facing {@code /trade} command. */
public final class TradeCommand extends ShadowCommand {

    /**
     * Registers the name, two aliases, the base permission and the description with the
     * ShadowCommand parent.
     */
    public TradeCommand(EconomyCore core) {
        super(core, "trade");
        aliases("swap", "exchange");
        permission("shadoweconomy.trade");
        description("Trade items, money and experience with another player");
    }

    @Override
    protected void run(CommandCtx ctx) {
        TradeService trade = core.trade();
        // A null service means trading is switched off, so every subcommand fails here with the
        // same message.
        if (trade == null) throw ctx.fail("trade.disabled");

        // A missing first argument becomes "", so the sender sees usage instead of falling into
        // the invite branch.
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "" -> ctx.msg("trade.usage");
            case "accept" -> answer(ctx, trade, true);
            case "deny" -> answer(ctx, trade, false);
            case "cancel" -> cancel(ctx, trade);
            case "toggle" -> toggle(ctx, trade);
            case "recover" -> recover(ctx, trade);
            case "log" -> log(ctx, trade);
            case "admin" -> admin(ctx, trade);
            // Any other word, including a misspelt subcommand, is taken as the target player name
            // at index 0.
            default -> invite(ctx, trade);
        }
    }

    private void invite(CommandCtx ctx, TradeService trade) {
        Player who = ctx.player();
        Player target = ctx.onlinePlayer(0);
        trade.invite(who, target);
    }

    /**
     * With no second argument the only pending requester is chosen. For example, waiting ["p1"]
     * answers p1, while ["p1", "p2"] fails and lists "p1, p2".
     */
    private void answer(CommandCtx ctx, TradeService trade, boolean accepting) {
        Player who = ctx.player();
        List<String> waiting = trade.pendingNamesFor(who);

        String name = ctx.str(1, null);
        if (name == null) {
            // answering without naming anyone only makes sense when there is exactly one request
            if (waiting.isEmpty()) throw ctx.fail("trade.nobody-waiting");
            if (waiting.size() > 1) throw ctx.fail("trade.several-waiting", "players", String.join(", ", waiting));
            name = waiting.get(0);
        }

        // getPlayerExact only finds an online player with exactly that name, so a requester who
        // has gone offline is reported as unknown.
        Player from = Bukkit.getPlayerExact(name);
        if (from == null) throw ctx.fail("command.unknown-player", "name", name);
        if (accepting) trade.accept(who, from);
        else trade.deny(who, from);
    }

    // /trade cancel ends an open trade if there is one, otherwise drops the requests you have sent
    private void cancel(CommandCtx ctx, TradeService trade) {
        Player who = ctx.player();
        TradeSession session = trade.sessionOf(who);
        // A session that exists but is already closed is ignored, so the command goes on to drop
        // the requests the sender has sent.
        if (session != null && !session.closed()) {
            session.close("trade.ended-cancelled", "player", who.getName());
            return;
        }
        trade.cancelRequestsOf(who.getUniqueId());
        // This message is sent after the requests are dropped, whether or not any existed.
        ctx.msg("trade.nothing-to-cancel");
    }

    private void toggle(CommandCtx ctx, TradeService trade) {
        // toggleRequests returns the new state, and that state picks the reply.
        boolean accepting = trade.toggleRequests(ctx.player());
        ctx.msg(accepting ? "trade.requests-on" : "trade.requests-off");
    }

    private void recover(CommandCtx ctx, TradeService trade) {
        Player who = ctx.player();
        // The pending count is checked first, so an empty queue and a delivery that hands out
        // nothing get different messages.
        int waiting = trade.pendingCount(who);
        if (waiting <= 0) {
            ctx.msg("trade.recovery-empty");
            return;
        }
        int given = trade.deliverPending(who);
        if (given <= 0) ctx.msg("trade.recovery-no-room");
        else ctx.msg("trade.recovery-given", "count", String.valueOf(given));
    }

    // -- history -----------------------------------------------------------------------

    private void log(CommandCtx ctx, TradeService trade) {
        // a null owner means the log of every player
        String owner;

        // The name shown in the messages, or "*" when the log of every player is listed.
        String label;

        // A name argument needs the admin permission, and "all" in any letter case selects every
        // player's log.
        if (ctx.has(1)) {
            ctx.require("shadoweconomy.trade.admin");
            String name = ctx.str(1);
            if (name.equalsIgnoreCase("all")) {
                owner = null;
                label = "*";
            } else {
                OfflinePlayer target = ctx.offlinePlayer(name);
                if (target == null) throw ctx.fail("command.unknown-player", "name", name);
                owner = target.getUniqueId().toString();
                // The stored player record may have no name, so the typed name is shown instead.
                label = target.getName() == null ? name : target.getName();
            }
        } else {
            Player who = ctx.player();
            owner = who.getUniqueId().toString();
            label = who.getName();
        }

        // At most 10 rows are requested.
        List<TradeService.LogRow> rows = trade.logOf(owner, 10);
        if (rows.isEmpty()) {
            ctx.msg("trade.log-empty", "player", label);
            return;
        }

        ctx.msg("trade.log-header", "player", label, "count", String.valueOf(rows.size()));
        // Day/month and then 24-hour time, such as "07/03 14:05". tradedAt is used as epoch
        // milliseconds. A missing player name prints as "?".
        SimpleDateFormat when = new SimpleDateFormat("dd/MM HH:mm", Locale.ROOT);
        for (TradeService.LogRow row : rows) {
            ctx.msg("trade.log-line",
                    "when", when.format(new Date(row.tradedAt())),
                    "a", row.aName() == null ? "?" : row.aName(),
                    "b", row.bName() == null ? "?" : row.bName(),
                    "agave", describe(ctx, row.aGave(), row.aMoney(), row.aXp()),
                    "bgave", describe(ctx, row.bGave(), row.bMoney(), row.bXp()));
        }
    }

    /**
     * Joins the non-blank parts in the order items, money, experience with " + ". For example,
     * items "2 Diamond", blank money and xp 30 give "2 Diamond + " followed by the rendered xp
     * text. When every part is empty the result is "-". The xp text is rendered for the sender and
     * then reduced to plain text.
     */
    private String describe(CommandCtx ctx, String items, String money, int xp) {
        List<String> parts = new ArrayList<>();
        if (items != null && !items.isBlank()) parts.add(items);
        if (money != null && !money.isBlank()) parts.add(money);
        if (xp > 0) parts.add(core.messages().plain(core.messages().render(
                ctx.sender(), "trade.log-xp", "points", String.valueOf(xp))));
        return parts.isEmpty() ? "-" : String.join(" + ", parts);
    }

    // -- staff -------------------------------------------------------------------------

    private void admin(CommandCtx ctx, TradeService trade) {
        // The permission is checked before the action word is read, so without it even the admin
        // usage stays hidden.
        ctx.require("shadoweconomy.trade.admin");
        String what = ctx.lower(1, "");
        switch (what) {
            case "cancel" -> {
                Player target = ctx.onlinePlayer(2);
                TradeSession session = trade.sessionOf(target);
                // This fails unless the target has an open session. The close message has no
                // player placeholder, unlike a self-cancel.
                if (session == null || session.closed()) throw ctx.fail("trade.not-trading", "player", target.getName());
                session.close("trade.ended-by-staff");
                ctx.msg("trade.admin-cancelled", "player", target.getName());
            }
            case "list" -> {
                if (trade.sessionCount() == 0) {
                    ctx.msg("trade.admin-none");
                    return;
                }
                ctx.msg("trade.admin-header", "count", String.valueOf(trade.sessionCount()));
                // The phase enum name is lower-cased into a key such as trade.phase.<name> and
                // looked up for the sender.
                for (TradeSession s : trade.active()) {
                    ctx.msg("trade.admin-line",
                            "a", s.first().name(), "b", s.second().name(),
                            "phase", core.messages().string(ctx.sender(),
                                    "trade.phase." + s.phase().name().toLowerCase(Locale.ROOT)));
                }
            }
            // A missing or unknown action shows the admin usage.
            default -> ctx.msg("trade.admin-usage");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            List<String> options = new ArrayList<>(List.of("accept", "deny", "cancel", "toggle", "recover", "log"));
            // Admin is only suggested to senders who hold the admin permission. Every online name
            // is appended after the subcommands.
            if (ctx.permission("shadoweconomy.trade.admin")) options.add("admin");
            for (Player online : Bukkit.getOnlinePlayers()) options.add(online.getName());
            return options;
        }
        if (index == 1) {
            String sub = ctx.lower(0, "");
            if (sub.equals("accept") || sub.equals("deny")) {
                // When the sender is not a player, or trading is off, no names are suggested.
                Player who = ctx.playerOrNull();
                TradeService trade = core.trade();
                return who == null || trade == null ? List.of() : trade.pendingNamesFor(who);
            }
            if (sub.equals("admin")) return List.of("cancel", "list");
            if (sub.equals("log")) return List.of("all");
        }
        return List.of();
    }
}
