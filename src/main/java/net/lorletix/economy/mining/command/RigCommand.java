/*
 * Implements the rig command and its two aliases by switching on the first argument. The
 * subcommands open the rig list menu, hand out part items, print the part catalog, collect from
 * all of the sender's rigs, or run admin actions. give and admin also check the admin permission,
 * and failures go through ctx.fail as localized messages. Tab completion offers the same
 * subcommand names, hiding give and admin from players without that permission.
 */
package net.lorletix.economy.mining.command;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.finance.Asset;
import net.lorletix.economy.mining.ComponentType;
import net.lorletix.economy.mining.Rig;
import net.lorletix.economy.mining.RigPart;
import net.lorletix.economy.mining.gui.RigListMenu;

import org.bukkit.entity.Player;

public final class RigCommand extends ShadowCommand {

    public RigCommand(EconomyCore core) {
        super(core, "rig");
        aliases("mining", "miner");
        permission("shadoweconomy.mining");
        description("Your mining rigs");
    }

    @Override
    protected void run(CommandCtx ctx) {
        // A missing first argument defaults to "", so a bare command opens the rig list just like
        // "list".
        String sub = ctx.lower(0, "");
        switch (sub) {
            case "", "list" -> new RigListMenu(core, ctx.player()).open();
            case "give" -> give(ctx);
            case "parts", "catalog" -> parts(ctx);
            case "collect" -> collectAll(ctx, ctx.player());
            case "admin" -> admin(ctx);
            default -> ctx.msg("mining.usage");
        }
    }

    private void give(CommandCtx ctx) {
        ctx.require("shadoweconomy.mining.admin");
        RigPart part = core.mining().registry().get(ctx.str(1));
        if (part == null) {
            // When no part id was given, the error message shows "-" as the part name.
            throw ctx.fail("mining.unknown-part", "part", ctx.str(1, "-"));
        }
        // The amount is clamped to at least 1: "0" or "-3" give 1, and a missing amount gives 1.
        int amount = Math.max(1, ctx.intOr(2, 1));
        // An optional fourth argument names an online recipient; otherwise the sender receives the
        // items.
        Player target = ctx.has(3) ? ctx.onlinePlayer(3) : ctx.player();
        // A single-item stack is built for the part and Items.give is told how many to hand over.
        Items.give(target, core.mining().registry().item(part, 1), amount);
        ctx.msg("mining.given", "part", part.display(), "amount", String.valueOf(amount), "player", target.getName());
        // The recipient gets a separate notice only when it is not the sender, so self-gives
        // produce one message.
        if (!target.equals(ctx.sender())) {
            core.messages().send(target, "mining.received", "part", part.display(), "amount", String.valueOf(amount));
        }
    }

    private void parts(CommandCtx ctx) {
        // The header shows the registry's total size. One line follows per ComponentType in
        // declaration order, types with no parts are skipped, and ids are joined with ", ", e.g.
        // "a, b".
        ctx.msg("mining.catalog-header", "count", String.valueOf(core.mining().registry().size()));
        for (ComponentType type : ComponentType.values()) {
            List<RigPart> list = core.mining().registry().ofType(type);
            if (list.isEmpty()) {
                continue;
            }
            StringBuilder ids = new StringBuilder();
            for (RigPart part : list) {
                if (!ids.isEmpty()) {
                    ids.append(", ");
                }
                ids.append(part.id());
            }
            // The type label is localized for the sender through a "mining.type.<type>" key.
            ctx.msg("mining.catalog-line",
                    "type", core.messages().string(ctx.sender(), "mining.type." + type.name().toLowerCase(Locale.ROOT)),
                    "parts", ids.toString());
        }
    }

    private void collectAll(CommandCtx ctx, Player player) {
        // Rigs are looked up by the player's UUID as a string.
        List<Rig> rigs = core.mining().rigsOf(player.getUniqueId().toString());
        BigDecimal total = BigDecimal.ZERO;
        for (Rig rig : rigs) {
            total = total.add(core.mining().collect(player, rig));
        }
        Asset asset = core.mining().asset();
        // The sum is tested after collecting from every rig, so nothing-to-collect is reported
        // only when the collected amounts add up to zero or less.
        if (total.signum() <= 0) {
            ctx.msg("mining.nothing-to-collect");
            return;
        }
        // The asset symbol falls back to "?" when no asset is configured.
        ctx.msg("mining.collected", "amount", total.toPlainString(), "symbol", asset == null ? "?" : asset.symbol());
    }

    private void admin(CommandCtx ctx) {
        ctx.require("shadoweconomy.mining.admin");
        String action = ctx.lower(1, "");
        switch (action) {
            // The tick runs on the async scheduler, and the confirmation is handed back to the
            // global scheduler once the tick finishes.
            case "tick" -> core.scheduler().async(() -> {
                core.mining().tick();
                core.scheduler().global(() -> ctx.msg("mining.admin-ticked"));
            });
            case "list" -> {
                // The header count comes from rigCount() while the lines iterate all(); each line
                // shows the owner (or "?"), location and a localized on/off state.
                ctx.msg("mining.admin-list-header", "count", String.valueOf(core.mining().rigCount()));
                for (Rig rig : core.mining().all()) {
                    ctx.msg("mining.admin-list-line",
                            "owner", rig.ownerName() == null ? "?" : rig.ownerName(),
                            "world", rig.worldName(),
                            "x", String.valueOf(rig.x()), "y", String.valueOf(rig.y()), "z", String.valueOf(rig.z()),
                            "state", core.messages().string(ctx.sender(), rig.powered() ? "mining.state-on" : "mining.state-off"));
                }
            }
            default -> ctx.msg("mining.admin-usage");
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            // The first-argument list is rebuilt on each call so the admin-only entries can be
            // added per sender.
            List<String> subs = new ArrayList<>(List.of("list", "collect", "parts"));
            if (ctx.permission("shadoweconomy.mining.admin")) {
                subs.add("give");
                subs.add("admin");
            }
            return subs;
        }
        String sub = ctx.lower(0, "");
        if (index == 1 && sub.equals("give")) {
            List<String> ids = new ArrayList<>();
            // Suggests every registered part id for give's second argument.
            for (RigPart part : core.mining().registry().all()) {
                ids.add(part.id());
            }
            return ids;
        }
        if (index == 1 && sub.equals("admin")) {
            return List.of("tick", "list");
        }
        if (index == 2 && sub.equals("give")) {
            // Fixed sample amounts for give's third argument.
            return List.of("1", "8", "16");
        }
        return List.of();
    }
}
