package net.lorletix.economy.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * What a command handler needs: the executor, the arguments, the plugin and a
 * handful of helpers so handlers stay short and readable.
 *
 * <p>A missing argument is a {@code null} you check once, and a number is
 * parsed in one place.</p>
 *
 * <p>Failures are signalled with {@link #fail(String, Object...)}, which
 * {@link ShadowCommand} turns into a translated error message — never
 * a stack trace shown to the player.</p>
 */
public final class CommandCtx {

    private final EconomyCore core;
    private final CommandSourceStack source;
    private final String[] args;

    /** Wraps a Brigadier invocation. Internal — {@link ShadowCommand} builds these. */
    public CommandCtx(EconomyCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes an empty one, so size(), has(), str() and rest() can index args
        // without a null check.
        this.args = args == null ? new String[0] : args;
    }

    /** The owning plugin. */
    public EconomyCore core() { return core; }

    /** Whoever ran the command. */
    public CommandSender sender() { return source.getSender(); }

    /**
     * The executor as a player, for commands that require one.
     *
     * @throws ShadowCommand.CommandFailure if the executor is not a player
     */
    public Player player() {
        if (source.getSender() instanceof Player p) return p;
        // Thrown inside run(), this reaches execute()'s CommandFailure catch and is shown as the
        // player-only message.
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    /** The executor as a player, or {@code null} for the console. */
    public Player playerOrNull() {
        return source.getSender() instanceof Player p ? p : null;
    }

    /** Whether the executor is a player (as opposed to the console). */
    public boolean isPlayer() { return source.getSender() instanceof Player; }

    /** The raw arguments. */
    public String[] args() { return args; }

    /** How many arguments were given. */
    public int size() { return args.length; }

    /** Whether argument {@code i} exists and is not blank. */
    public boolean has(int i) { return i < args.length && !args[i].isBlank(); }

    /** Argument {@code i}, or {@code null} if it was not given. */
    public String str(int i) { return has(i) ? args[i] : null; }

    /** Argument {@code i}, or {@code fallback} if it was not given. */
    public String str(int i, String fallback) { return has(i) ? args[i] : fallback; }

    /** Argument {@code i} lower-cased — what you want for sub-commands and keywords. */
    public String lower(int i, String fallback) {
        String v = str(i, fallback);
        // The fallback may itself be null, and then null passes through instead of failing.
        return v == null ? null : v.toLowerCase(Locale.ROOT);
    }

    /** All arguments from index {@code i} to the end, joined back with spaces (descriptions, notes). */
    public String rest(int i) {
        // Without this guard, copyOfRange would throw for an index past the end. With args ["pay",
        // "Bob"], rest(1) is "Bob" and both rest(2) and rest(5) are "".
        if (i >= args.length) return "";
        return String.join(" ", Arrays.copyOfRange(args, i, args.length));
    }

    /** Argument {@code i} parsed as an int, or {@code fallback} if missing/invalid. */
    public int intOr(int i, int fallback) {
        if (!has(i)) return fallback;
        // A non-numeric value or one outside the int range ("abc", "99999999999") quietly yields
        // the fallback. No failure message is shown.
        try { return Integer.parseInt(args[i]); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Argument {@code i} parsed as a money amount via {@link NumberUtil#parseAmount}.
     *
     * @param available the amount available to the executor, passed on to the parser
     * @throws ShadowCommand.CommandFailure with {@code common.missing-amount} if it is missing,
     *         or {@code common.invalid-number} if it cannot be read
     */
    public BigDecimal amount(int i, BigDecimal available) {
        String raw = str(i);
        // A missing amount and an unreadable one get different keys. The raw text is echoed back
        // under the "value" placeholder.
        if (raw == null) throw fail("common.missing-amount");
        BigDecimal n = NumberUtil.parseAmount(raw, available);
        if (n == null) throw fail("common.invalid-number", "value", raw);
        return n;
    }

    /**
     * Returns the online player named at argument {@code i}.
     *
     * @throws ShadowCommand.CommandFailure with {@code command.unknown-player} if they are not here
     */
    public Player onlinePlayer(int i) {
        String name = str(i);
        // "?" fills the name placeholder so the message still renders when no name was typed.
        if (name == null) throw fail("command.unknown-player", "name", "?");
        // The exact name is tried first, so a full name never resolves to another online player
        // who only matches loosely.
        Player p = Bukkit.getPlayerExact(name);
        if (p == null) p = Bukkit.getPlayer(name); // case-insensitive fallback
        if (p == null) throw fail("command.unknown-player", "name", name);
        return p;
    }

    /**
     * Resolves a player name to an {@link OfflinePlayer}, online or off. Returns
     * the online instance when present, otherwise the cached offline player.
     */
    public OfflinePlayer offlinePlayer(String name) {
        // A connected player is returned as the live Player, so callers can still use it as one.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        // The cache lookup comes first so known names avoid the full lookup below.
        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(name);
        // a name that was never seen falls back to a full lookup
        return off != null ? off : Bukkit.getOfflinePlayer(name);
    }

    /** Sends a configured message to the executor, with placeholders. */
    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    /** Sends a raw MiniMessage line to the executor (help output, one-off messages). */
    public void raw(String miniMessage, Object... placeholders) {
        core.messages().sendRaw(sender(), miniMessage, placeholders);
    }

    /**
     * Stops the command immediately with a translated message shown to the player.
     * Use this for anything the user did wrong — it is not logged and not an
     * error id.
     *
     * @return a throwable; {@code throw ctx.fail(...)} so the handler reads cleanly
     */
    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        // Placeholders are alternating name/value pairs, e.g. ("value", raw). The caller throws
        // the result; creating it does not stop anything.
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    /** Whether the executor has the given permission node. Convenience over {@link #sender()}. */
    public boolean permission(String node) { return sender().hasPermission(node); }

    /**
     * Checks a permission and fails with {@code command.no-permission} if missing.
     * Returns normally when allowed, so several checks can be chained.
     */
    public void require(String node) {
        // The missing node is echoed back to the sender under the "perm" placeholder.
        if (!sender().hasPermission(node)) throw fail("command.no-permission", "perm", node);
    }
}
