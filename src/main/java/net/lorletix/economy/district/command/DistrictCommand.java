/*
 * Handles /market and its aliases: run() dispatches on the first argument, either to a menu or to
 * a helper method, and a bare command opens the district menu. Helpers resolve a plot through
 * plot(c, index) and leave the real work to core.district(). A non-OK outcome from that service
 * becomes a message key by lowercasing the enum name and turning underscores into hyphens. Errors
 * are raised by throwing the result of c.fail(...), which ends the handler at that point.
 * complete() supplies tab suggestions based on argument position and subcommand.
 */
package net.lorletix.economy.district.command;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.text.TimeUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.district.DistrictListener;
import net.lorletix.economy.district.DistrictService;
import net.lorletix.economy.district.Plot;
import net.lorletix.economy.district.Showcase;
import net.lorletix.economy.district.gui.DistrictMenu;
import net.lorletix.economy.district.gui.MyShopsMenu;
import net.lorletix.economy.district.gui.PlotAdminMenu;
import net.lorletix.economy.district.gui.PlotMenu;
import net.lorletix.economy.district.gui.ShowcaseEditorMenu;
import net.lorletix.economy.economy.Account;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /market} — everything to do with the district from chat.
 */
public final class DistrictCommand extends ShadowCommand {

    public DistrictCommand(EconomyCore core) {
        super(core, "market");
        aliases("district", "plots");
        permission("shadoweconomy.district");
        description("The shopping district: rent a shop and sell");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx c) {
        Player player = c.player();
        // Defaulting to the empty string maps a command with no arguments onto the "" case.
        String sub = c.lower(0, "");

        switch (sub) {
            case "" -> new DistrictMenu(core, player).open();
            case "my" -> new MyShopsMenu(core, player).open();
            case "rent" -> rent(c, false);
            case "renew" -> rent(c, true);
            case "visit" -> visit(c);
            case "showcase" -> showcase(c);
            case "staff" -> staff(c);
            case "info" -> info(c);
            case "admin" -> admin(c);
            default -> c.msg("district.usage");
        }
    }

    private void rent(CommandCtx c, boolean renew) {
        // This extra permission guards both rent and renew; visit, info and showcase add no check
        // of their own here.
        c.require("shadoweconomy.district.rent");
        // With no id argument, the plot the player is standing in is used.
        Plot plot = plot(c, 1);

        DistrictService.Outcome outcome = renew
                ? core.district().renew(c.player(), plot)
                : core.district().rent(c.player(), plot);

        if (outcome == DistrictService.Outcome.OK) {
            // The rent is formatted in the plot's own currency for the sender's locale, and the
            // time left comes from plot.millisLeft().
            c.msg(renew ? "district.renewed" : "district.rented",
                    "plot", plot.display(),
                    "rent", core.currencies().get(plot.currency())
                            .format(plot.rent(), core.messages().locale(c.sender())),
                    "time", TimeUtil.compact(Duration.ofMillis(plot.millisLeft())));
            return;
        }

        // An outcome named A_B becomes the key district.failed.a-b.
        c.msg("district.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    private void visit(CommandCtx c) {
        Plot plot = plot(c, 1);
        Location where = plot.visitLocation();
        if (where == null) {
            throw c.fail("district.failed.not-found");
        }
        // The teleport is not awaited; the message is sent as soon as the teleport is requested.
        c.player().teleportAsync(where);
        c.msg("district.visiting", "plot", plot.display());
    }

    private void info(CommandCtx c) {
        // With an id, plot(c, 1) throws on an unknown plot; without one, plotAt may return null,
        // hence the check below.
        Plot plot = c.has(1) ? plot(c, 1) : core.district().plotAt(c.player().getLocation());
        if (plot == null) {
            throw c.fail("district.not-in-a-plot");
        }
        new PlotMenu(core, c.player(), plot).open();
    }

    /**
     * Stocks a showcase from the item in the player's hand: look at a block,
     * hold the item, {@code /market showcase <buy> <sell> [bundle]}. Re-running
     * it on an existing showcase opens the editor instead.
     */
    private void showcase(CommandCtx c) {
        Player player = c.player();
        // Looks at most 6 blocks ahead; the result is null when nothing is in reach.
        Block target = player.getTargetBlockExact(6);
        if (target == null || target.getType() == Material.AIR) {
            throw c.fail("district.showcase-look-at-block");
        }

        // Showcase sits just above the centre of the targeted block.
        Location where = target.getLocation().add(0.5, 1.1, 0.5);
        where.setYaw(player.getLocation().getYaw());

        // The plot is looked up at the showcase point above the block, not at the player's
        // position.
        Plot plot = core.district().plotAt(where);
        if (plot == null) {
            throw c.fail("district.not-in-a-plot");
        }

        // A showcase within 0.6 of the point turns the command into an edit. This happens before
        // the hand is checked, so editing works empty-handed. refusal() returns a message key, or
        // null when editing is allowed.
        Showcase existing = core.district().showcaseNear(where, 0.6);
        if (existing != null) {
            String refusal = ShowcaseEditorMenu.refusal(core, player, existing);
            if (refusal != null) {
                throw c.fail(refusal);
            }
            new ShowcaseEditorMenu(core, player, plot, existing).open();
            return;
        }

        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || hand.getType() == Material.AIR) {
            throw c.fail("shop.empty-hand");
        }

        // A missing price defaults to ZERO, which means not selling or not buying. An unparseable
        // price comes back as the null default and is rejected below. The bundle comes from the
        // third argument and is never below 1.
        BigDecimal buy = c.has(1) ? NumberUtil.parseAmount(c.str(1), null) : BigDecimal.ZERO;
        BigDecimal sell = c.has(2) ? NumberUtil.parseAmount(c.str(2), null) : BigDecimal.ZERO;
        int bundle = Math.max(1, c.intOr(3, 1));
        if (buy == null || sell == null) {
            // The error echoes every argument from index 1 on, because it is not known which one
            // failed.
            throw c.fail("common.invalid-number", "value", c.rest(1));
        }

        DistrictService.Outcome outcome = core.district().addShowcase(player, plot, where, hand, buy, sell, bundle);
        if (outcome != DistrictService.Outcome.OK) {
            c.msg("district.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            return;
        }
        // Prices are shown as plain numbers, with no currency formatting, unlike the rent message.
        c.msg("district.showcase-created",
                "item", Items.name(hand),
                "buy", buy.toPlainString(), "sell", sell.toPlainString(), "bundle", String.valueOf(bundle));
    }

    // region staff

    private void staff(CommandCtx c) {
        Player player = c.player();
        // Staff are managed only for the plot the player stands in; no plot id argument is read.
        Plot plot = core.district().plotAt(player.getLocation());
        if (plot == null) {
            throw c.fail("district.not-in-a-plot");
        }
        // Either the owner or a holder of the admin permission may change staff.
        if (!plot.isOwner(player.getUniqueId()) && !player.hasPermission("shadoweconomy.district.admin")) {
            throw c.fail("district.failed.not-yours");
        }

        String action = c.lower(1, "");
        String name = c.str(2);
        // "a" and "r" are accepted as short forms.
        boolean add = action.equals("add") || action.equals("a");
        boolean remove = action.equals("remove") || action.equals("r");
        if (name == null || (!add && !remove)) {
            throw c.fail("district.staff-usage");
        }

        // The name is resolved through stored accounts, so the target does not need to be online;
        // account.owner() is what goes into the staff set.
        Account account = core.accounts().findByName(name);
        if (account == null) {
            throw c.fail("command.unknown-player", "name", name);
        }

        if (add) {
            // The result of add/remove is ignored, so re-adding or removing an absent player still
            // reports success and saves.
            plot.staff().add(account.owner());
            c.msg("district.staff-added", "player", name);
        } else {
            plot.staff().remove(account.owner());
            c.msg("district.staff-removed", "player", name);
        }
        // Persists the plot after either change.
        core.district().save(plot);
    }

    // endregion
    // region admin

    private void admin(CommandCtx c) {
        // One permission check covers every admin action below.
        c.require("shadoweconomy.district.admin");
        Player player = c.player();
        String action = c.lower(1, "");

        switch (action) {
            case "wand" -> {
                // A DistrictListener is built here only to produce the wand item for this player.
                player.getInventory().addItem(new DistrictListener(core).wand(player));
                c.msg("district.admin-wand-given");
            }
            case "create" -> {
                String id = c.str(2);
                if (id == null) {
                    throw c.fail("district.admin-create-usage");
                }
                // The optional fourth argument is passed as null when absent.
                DistrictService.Outcome outcome = core.district().createPlot(player, id, c.str(3, null));
                if (outcome == DistrictService.Outcome.OK) {
                    c.msg("district.admin-created", "plot", id);
                } else {
                    c.msg("district.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
                }
            }
            case "tier" -> {
                Plot plot = plot(c, 2);
                // c.str(3) may be null; the "-" fallback keeps the error message readable in that
                // case.
                DistrictService.Tier tier = core.district().tier(c.str(3));
                if (tier == null) {
                    throw c.fail("district.admin-unknown-tier", "tier", c.str(3, "-"));
                }
                core.district().applyTier(plot, tier);
                c.msg("district.admin-tier-applied", "plot", plot.display(), "tier", tier.display());
            }
            case "panel", "edit" -> {
                Plot plot = c.has(2) ? plot(c, 2) : core.district().plotAt(player.getLocation());
                if (plot == null) {
                    throw c.fail("district.not-in-a-plot");
                }
                new PlotAdminMenu(core, player, plot).open();
            }
            case "list" -> {
                c.msg("district.admin-list-header", "count", String.valueOf(core.district().plotCount()));
                for (Plot plot : core.district().plots()) {
                    // The state is localized through the key district.state.<lowercased state
                    // name>, and "-" is shown when there is no owner name.
                    c.msg("district.admin-list-line",
                            "plot", plot.id(),
                            "state", core.messages().string(c.sender(), "district.state." + plot.state().name().toLowerCase(Locale.ROOT)),
                            "tier", plot.tier(),
                            "owner", plot.ownerName() == null ? "-" : plot.ownerName());
                }
            }
            case "delete" -> {
                Plot plot = plot(c, 2);
                // plot.id() is still read after deletion for the confirmation message.
                core.district().deletePlot(plot);
                c.msg("district.admin-deleted", "plot", plot.id());
            }
            default -> c.msg("district.admin-usage");
        }
    }

    // endregion

    /** Resolves an id argument, or the plot under the player's feet. */
    private Plot plot(CommandCtx c, int index) {
        // index is the argument position: 1 for player subcommands, 2 under admin.
        String id = c.str(index);
        if (id == null) {
            // Falls back to the player's location only when the argument is absent; a wrong id
            // fails instead of falling back.
            Plot here = core.district().plotAt(c.player().getLocation());
            if (here != null) {
                return here;
            }
            throw c.fail("district.failed.not-found");
        }
        Plot plot = core.district().plot(id);
        if (plot == null) {
            throw c.fail("district.failed.not-found");
        }
        return plot;
    }

    @Override
    protected List<String> complete(CommandCtx c, int index, String partial) {
        // partial is not used to filter here; only users with the admin permission are offered
        // admin.
        if (index == 0) {
            List<String> subs = new ArrayList<>(List.of("my", "rent", "renew", "visit", "showcase", "staff", "info"));
            if (c.permission("shadoweconomy.district.admin")) {
                subs.add("admin");
            }
            return subs;
        }
        String sub = c.lower(0, "");
        if (index == 1) {
            if (sub.equals("admin")) {
                return List.of("wand", "create", "tier", "panel", "list", "delete");
            }
            if (sub.equals("staff")) {
                return List.of("add", "remove");
            }
            // Every other subcommand gets all plot ids at position 1.
            List<String> ids = new ArrayList<>();
            for (Plot plot : core.district().plots()) {
                ids.add(plot.id());
            }
            return ids;
        }
        if (index == 2 && sub.equals("admin")) {
            List<String> ids = new ArrayList<>();
            for (Plot plot : core.district().plots()) {
                ids.add(plot.id());
            }
            return ids;
        }
        // Tier names are the keys of the tiers() map.
        if (index == 3 && sub.equals("admin") && c.lower(1, "").equals("tier")) {
            return new ArrayList<>(core.district().tiers().keySet());
        }
        return List.of();
    }
}
