package net.lorletix.economy.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base class for every command in the plugin, written against Paper's native
 * Brigadier {@link BasicCommand} API.
 *
 * <h3>What this base does for free</h3>
 * <ul>
 *   <li>checks the player-only flag and the permission before the handler runs;</li>
 *   <li>builds the matching {@link CommandCtx};</li>
 *   <li>converts a deliberate {@link CommandFailure} into a translated message;</li>
 *   <li>turns <em>any</em> unexpected exception into an error id (never a stack
 *       trace to the player);</li>
 *   <li>filters {@link #complete} by what the player is typing, so handlers
 *       return the full candidate set and stay simple.</li>
 * </ul>
 */
public abstract class ShadowCommand implements BasicCommand {

    /** The owning plugin. Protected so subclasses reach services without a cast. */
    protected final EconomyCore core;

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    /**
     * @param core the owning plugin
     * @param name the command name, without any leading slash
     */
    protected ShadowCommand(EconomyCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /** Adds alternative names for this command (e.g. {@code bal} for {@code balance}). */
    protected ShadowCommand aliases(String... names) {
        for (String s : names) if (s != null && !s.isBlank()) aliases.add(s.toLowerCase(Locale.ROOT));
        return this;
    }

    /** Requires this permission node to run or complete. Without it the command is open to everyone. */
    protected ShadowCommand permission(String node) { this.permission = node; return this; }

    /** A one-line description. */
    protected ShadowCommand description(String text) { this.description = text == null ? "" : text; return this; }

    /** Restricts this command to in-game players (refuses the console with a message). */
    protected ShadowCommand playerOnly() { this.playerOnly = true; return this; }

    /** The command name. */
    public String name() { return name; }

    /** The alternative names registered for this command. May be empty, never null. */
    public List<String> aliases() { return aliases; }

    /** The configured description, or an empty string. */
    public String descriptionText() { return description; }

    /** The full permission node, or {@code null} when unrestricted. */
    public String permission() { return permission; }

    /** Whether {@code sender} holds the required permission (always true if none is set). */
    public boolean canUse(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /**
     * The body of the command. Runs after the player-only and permission
     * checks have passed. Throw {@link CommandFailure} to abort with a message.
     */
    protected abstract void run(CommandCtx ctx);

    /**
     * Completion candidates for the argument currently being typed.
     *
     * <p>You do <b>not</b> need to filter by what the player has typed or to
     * check permissions — {@link #suggest} does both. Return the full sensible
     * set and the base narrows it. Return an empty list to show no suggestions
     * for this argument.</p>
     *
     * @param ctx     context for the typed arguments (so you can complete player names)
     * @param arg     the argument index being completed (0 = first argument)
     * @param partial what the player has typed so far for this argument (may be empty)
     */
    protected List<String> complete(CommandCtx ctx, int arg, String partial) { return List.of(); }

    // ===================================================================
    //  Brigadier bridge
    // ===================================================================

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // player-only gate
        if (playerOnly && !(sender instanceof Player)) {
            // The player-only check runs before the permission check, so the console always gets
            // the player-only message, even for a command it also lacks permission for.
            core.messages().send(sender, "command.player-only");
            return;
        }

        // permission gate — before any handler logic
        if (permission != null && !sender.hasPermission(permission)) {
            // The gates return before any CommandCtx exists, so run() never sees a sender that
            // failed them.
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }

        // free-version limit: refuse the command once the server is over the cap.
        // The admin bypass keeps the plugin manageable.
        int online = Bukkit.getOnlinePlayers().size();
        // The limit applies only to players. The console, the command named "shadoweconomy" and
        // admin-permission holders are exempt. The check reads this.name rather than the typed
        // label, so aliases of that command are exempt too.
        if (sender instanceof Player
                && !this.name.equals("shadoweconomy")
                && !sender.hasPermission("shadoweconomy.admin")
                && !core.license().limits().allowsPlayers(online)) {
            core.messages().send(sender, "license.free-limit",
                    "max", String.valueOf(core.license().limits().maxOnlinePlayers()),
                    "online", String.valueOf(online));
            return;
        }

        // The context is built only after all three gates pass.
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // a deliberate, user-facing message — not logged, not an error id
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
        } catch (Exception e) {
            // anything else is a bug: report by id, show only the id
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // no suggestions for senders who cannot use the command
        if (permission != null && !source.getSender().hasPermission(permission)) return List.of();

        // The last argument is the one being typed. With args ["Bob", "12"], arg is 1 and partial
        // is "12". With no args, arg is 0 and partial is "".
        int arg = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> raw = complete(new CommandCtx(core, source, args), arg, partial);
            // An empty result is returned as is. A null result throws here and ends up as no
            // suggestions.
            if (raw.isEmpty()) return raw;
            // case-insensitive prefix filter, done once for every command
            String needle = partial.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>(raw.size());
            for (String s : raw) {
                // Null entries are dropped. Order and original casing are kept, so "Bob" matches a
                // partial of "bo".
                if (s != null && s.toLowerCase(Locale.ROOT).startsWith(needle)) out.add(s);
            }
            return out;
        } catch (Exception e) {
            // a completion bug must never break the suggestions
            return List.of();
        }
    }

    // ===================================================================
    //  Control-flow exception — intentional, never logged
    // ===================================================================

    /**
     * Stops a command with a message shown to the executor. Use this for the
     * normal "you can't do that" cases (no money, unknown player, wrong usage).
     * Unlike an ordinary exception it is not reported as an error, because
     * nothing is broken — the player simply needs to know.
     */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // no suppression and no stack trace: control flow, not a bug
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        /** The translation key to show the executor. */
        public String messageKey() { return messageKey; }

        /** The placeholders to substitute into that message. */
        public Object[] placeholders() { return placeholders; }
    }
}
