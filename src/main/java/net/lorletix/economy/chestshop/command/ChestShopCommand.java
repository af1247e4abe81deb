/*
 * Runs the chest shop command for players. The first argument picks create, remove, list or near,
 * and anything else shows the shop the player is looking at. Create works on the container in the
 * player's line of sight within 6 blocks. The remove and look paths use lookedShop, which also
 * tries the blocks around that target. Owners and admin-permission holders get a ChestShopMenu,
 * while others get a one-line info message. Tab completion suggests subcommands and the second
 * argument for near and create.
 */
package net.lorletix.economy.chestshop.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.chestshop.ChestShop;
import net.lorletix.economy.chestshop.ChestShopService;
import net.lorletix.economy.chestshop.gui.ChestShopMenu;
import net.lorletix.economy.core.command.CommandCtx;
import net.lorletix.economy.core.command.ShadowCommand;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;

/** {@code /chestshop} — chest shops are built by looking at a container. */
public final class ChestShopCommand extends ShadowCommand {

    /**
     * Every handler calls ctx.player() directly and relies on the player-only restriction set
     * here.
     */
    public ChestShopCommand(EconomyCore core) {
        super(core, "chestshop");
        aliases("shopinfo", "cshop");
        permission("shadoweconomy.chestshop");
        description("Create and manage a chest shop");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // The first argument is lowercased and defaults to an empty string, so a bare command
        // falls through to looked.
        switch (ctx.lower(0, "")) {
            case "create", "new" -> create(ctx);
            case "remove", "delete", "close" -> remove(ctx);
            case "list", "mine" -> list(ctx);
            case "near" -> near(ctx);
            default -> looked(ctx, player);
        }
    }

    private void create(CommandCtx ctx) {
        Player player = ctx.player();
        ChestShopService shops = core.chestShops();
        // A missing or disabled service fails before any block lookup.
        if (shops == null || !shops.enabled()) throw ctx.fail("chestshop.create-failed.disabled");

        Block target = player.getTargetBlockExact(6);
        if (target == null || !(target.getState() instanceof Container)) throw ctx.fail("chestshop.create-usage");

        // If the sender asks for admin but lacks the permission, a normal draft is made and no
        // error is shown.
        boolean admin = ctx.lower(1, "").equals("admin") && player.hasPermission("shadoweconomy.chestshop.admin");
        ChestShopService.Outcome outcome = shops.createDraft(player, target, admin);
        if (outcome != ChestShopService.Outcome.OK) {
            // The outcome name becomes a message key, for example an outcome named FOO_BAR maps to
            // chestshop.create-failed.foo-bar.
            throw ctx.fail("chestshop.create-failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
        }
        ctx.msg(admin ? "chestshop.created-draft-admin" : "chestshop.created-draft");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);

        // createDraft returns only an outcome, so the shop is looked up again at the block, and
        // the menu opens only if that lookup finds it.
        ChestShop shop = shops.at(target);
        if (shop != null) new ChestShopMenu(core, player, shop).open();
    }

    private void remove(CommandCtx ctx) {
        Player player = ctx.player();
        ChestShop shop = lookedShop(player);
        if (shop == null) throw ctx.fail("chestshop.look-at-one");
        // The owner or any admin-permission holder may remove, and the error names the owner.
        boolean owner = shop.isOwner(player.getUniqueId()) || player.hasPermission("shadoweconomy.chestshop.admin");
        if (!owner) throw ctx.fail("chestshop.protected", "owner", shop.ownerName());
        core.chestShops().remove(shop);
        ctx.msg("chestshop.removed");
    }

    /** Owners open the shop menu; everyone else gets an info line. */
    private void looked(CommandCtx ctx, Player player) {
        ChestShop shop = lookedShop(player);
        if (shop == null) throw ctx.fail("chestshop.look-at-one");

        // Owners go straight to the menu and never see the info line.
        boolean owner = shop.isOwner(player.getUniqueId()) || player.hasPermission("shadoweconomy.chestshop.admin");
        if (owner) {
            new ChestShopMenu(core, player, shop).open();
            return;
        }
        // A price shows "-" when the shop does not trade in that direction, and admin shops show
        // infinite stock instead of querying the service.
        Currency currency = core.currencies().get(shop.currency());
        Locale locale = core.messages().locale(player);
        ctx.msg("chestshop.info",
                "owner", ownerName(ctx, shop),
                "item", shop.hasItem() ? Items.name(shop.item()) : "-",
                "amount", String.valueOf(shop.bundle()),
                "buy", shop.sells() ? currency.format(shop.effectiveBuyPrice(), locale) : "-",
                "sell", shop.buys() ? currency.format(shop.sellPrice(), locale) : "-",
                "discount", String.valueOf(shop.discount()),
                "stock", shop.admin() ? "∞" : String.valueOf(core.chestShops().stock(shop)));
    }

    private String ownerName(CommandCtx ctx, ChestShop shop) {
        // Admin shops show the localized server label instead of the stored owner name.
        return shop.admin() ? core.messages().string(ctx.sender(), "chestshop.holo.server") : shop.ownerName();
    }

    private ChestShop lookedShop(Player player) {
        // The aimed block is returned when it is itself a shop. Otherwise each BlockFace in
        // values() order is tried on target.getRelative(face), and the first shop found wins. A
        // null result means nothing was targeted or no shop was found.
        Block target = player.getTargetBlockExact(6);
        if (target == null) return null;
        ChestShop shop = core.chestShops().at(target);
        if (shop != null) return shop;
        for (BlockFace face : BlockFace.values()) {
            ChestShop around = core.chestShops().at(target.getRelative(face));
            if (around != null) return around;
        }
        return null;
    }

    private void list(CommandCtx ctx) {
        Player player = ctx.player();
        // Shops are listed by the owner's UUID string, and the header pairs that count with the
        // player's limit.
        List<ChestShop> owned = core.chestShops().shopsOf(player.getUniqueId().toString());
        ctx.msg("chestshop.list-header", "count", String.valueOf(owned.size()),
                "limit", String.valueOf(core.chestShops().limitOf(player)));
        Locale locale = core.messages().locale(player);
        for (ChestShop shop : owned) {
            Currency currency = core.currencies().get(shop.currency());
            ctx.msg("chestshop.list-line",
                    "item", shop.hasItem() ? Items.name(shop.item()) : "-",
                    "world", shop.worldName(), "x", String.valueOf(shop.x()), "y", String.valueOf(shop.y()),
                    "z", String.valueOf(shop.z()),
                    "revenue", currency.format(shop.revenue(), locale));
        }
    }

    private void near(CommandCtx ctx) {
        Player player = ctx.player();
        // The radius defaults to 32 and is clamped to 4..128, so "near 500" becomes 128 and "near
        // 1" becomes 4.
        int radius = Math.max(4, Math.min(128, ctx.intOr(1, 32)));
        int found = 0;
        Locale locale = core.messages().locale(player);
        for (ChestShop shop : core.chestShops().all()) {
            Location location = shop.location();
            // Shops with no location or in another world are skipped before the distance test.
            if (location == null || !location.getWorld().equals(player.getWorld())) continue;
            // Squared distances are compared, and radius is widened to double before squaring, so
            // a radius of 32 gives a limit of 1024.
            if (location.distanceSquared(player.getLocation()) > (double) radius * radius) continue;
            Currency currency = core.currencies().get(shop.currency());
            ctx.msg("chestshop.near-line",
                    "owner", ownerName(ctx, shop),
                    "item", shop.hasItem() ? Items.name(shop.item()) : "-",
                    "buy", shop.sells() ? currency.format(shop.effectiveBuyPrice(), locale) : "-",
                    "sell", shop.buys() ? currency.format(shop.sellPrice(), locale) : "-",
                    "x", String.valueOf(shop.x()), "y", String.valueOf(shop.y()), "z", String.valueOf(shop.z()));
            // Output stops after 20 lines, and found counts only printed shops, so near-none
            // appears only when nothing matched.
            if (++found >= 20) break;
        }
        if (found == 0) ctx.msg("chestshop.near-none", "radius", String.valueOf(radius));
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the primary subcommand names are suggested, and partial is not used to filter them.
        if (index == 0) return List.of("create", "remove", "list", "near");
        String sub = ctx.lower(0, "");
        if (index == 1 && sub.equals("near")) return List.of("16", "32", "64");
        if (index == 1 && sub.equals("create")) {
            List<String> out = new ArrayList<>();
            // admin is offered only to senders who hold the admin permission.
            if (ctx.sender().hasPermission("shadoweconomy.chestshop.admin")) out.add("admin");
            return out;
        }
        return List.of();
    }
}
