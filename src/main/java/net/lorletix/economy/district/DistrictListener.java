/*
 * Handles the district's Bukkit events. An admin wand marks two corner blocks. Right-clicking a
 * showcase's hologram opens an editor for plot staff, or runs a buy or sell for anyone else.
 * Right-clicking near a plot door opens the plot menu. Breaking, placing, opening containers,
 * emptying buckets and touching display entities inside a plot are cancelled for players without
 * access. Every protection handler goes through blocked, which both decides and sends the refusal
 * message. The wand is recognised by a byte flag stored under wandKey in the item's persistent
 * data, which wand() writes.
 */
package net.lorletix.economy.district;

import io.papermc.paper.block.TileStateInventoryHolder;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.chestshop.ChestShopService;
import net.lorletix.economy.core.gui.ItemBuilder;
import net.lorletix.economy.core.text.ChatConfirm;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.district.gui.PlotMenu;
import net.lorletix.economy.district.gui.ShowcaseEditorMenu;
import net.lorletix.economy.economy.Currency;
import net.lorletix.economy.integration.HologramBridge;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Wires the district together: the wand, plot doors, showcase clicks, and
 * protection of plots and shops.
 */
public final class DistrictListener implements Listener {

    private final EconomyCore core;
    /**
     * Built once from the plugin, so the flag written by wand() and the one read by isWand()
     * always match.
     */
    private final NamespacedKey wandKey;

    public DistrictListener(EconomyCore core) {
        this.core = core;
        this.wandKey = new NamespacedKey(core.plugin(), "district-wand");
    }

    /**
     * Looked up on every call rather than cached; each handler treats a null result as the
     * district being unavailable.
     */
    private DistrictService district() {
        return core.district();
    }

    // ------------------------------------------------------------------
    // Wand
    // ------------------------------------------------------------------

    public ItemStack wand(Player viewer) {
        // The name and lore are rendered for the viewer. The flag value 1 is never read back,
        // because only the presence of the key matters.
        return ItemBuilder.of(Material.GOLDEN_AXE)
                .name(core.messages().render(viewer, "district.wand-name"))
                .lore(core.messages().renderLines(viewer, "district.wand-lore"))
                .data(wandKey, PersistentDataType.BYTE, (byte) 1)
                .glow(true)
                .build();
    }

    private boolean isWand(ItemStack item) {
        // Null items and items without meta are not wands, so a plain golden axe without the flag
        // does nothing special.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    /**
     * LOW priority runs before the ignoreCancelled handlers below. An admin's wand click, once
     * cancelled here, never reaches onDoor or onContainer.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onWand(PlayerInteractEvent e) {
        if (district() == null) {
            return;
        }
        ItemStack item = e.getItem();
        if (!isWand(item)) {
            return;
        }
        // A holder without the permission gets no cancellation, so the normal handlers still apply
        // to them.
        if (!e.getPlayer().hasPermission("shadoweconomy.district.admin")) {
            return;
        }
        if (e.getClickedBlock() == null) {
            return;
        }
        // Left-click sets the first corner and right-click the second. Air clicks and physical
        // actions fall out at the next check.
        boolean first = e.getAction() == Action.LEFT_CLICK_BLOCK;
        if (!first && e.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Cancelling stops a left-click from breaking the block and a right-click from using it.
        e.setCancelled(true);
        Location block = e.getClickedBlock().getLocation();
        district().select(e.getPlayer(), block, first);
        core.messages().send(e.getPlayer(), first ? "district.pos1" : "district.pos2",
                "x", String.valueOf(block.getBlockX()), "y", String.valueOf(block.getBlockY()),
                "z", String.valueOf(block.getBlockZ()));
    }

    // ------------------------------------------------------------------
    // Showcase trade
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShowcaseClick(PlayerInteractEntityEvent e) {
        if (district() == null || !district().enabled()) {
            return;
        }
        UUID entity = e.getRightClicked().getUniqueId();
        Showcase showcase = showcaseByEntity(entity);
        if (showcase == null) {
            return;
        }
        // The click is cancelled as soon as it hits a showcase entity, even if its plot is gone,
        // so the vanilla interaction never happens.
        e.setCancelled(true);
        Player player = e.getPlayer();
        Plot plot = district().plot(showcase.plotId());
        if (plot == null) {
            return;
        }
        // Staff edit their own showcases instead of trading with them.
        if (plot.isStaff(player.getUniqueId())) {
            new ShowcaseEditorMenu(core, player, plot, showcase).open();
            return;
        }
        Currency cur = core.currencies().get(showcase.currency());
        // Sneaking sells to the showcase; a plain click buys from it.
        boolean sell = player.isSneaking();
        BigDecimal confirmAbove = district().confirmAbove();
        // Confirmation is only asked for buys, and only when the threshold is positive and the
        // showcase sells. With a threshold of 1000, a price of 1000 asks first, while 999.99
        // trades at once. A null or zero threshold disables confirmation.
        if (!sell && confirmAbove != null && confirmAbove.signum() > 0
                && showcase.sells() && showcase.buyPrice().compareTo(confirmAbove) >= 0) {
            // A big purchase asks first; it is dropped if the price or the showcase changed meanwhile.
            BigDecimal asked = showcase.buyPrice();
            ChatConfirm.ask(core, player,
                    core.messages().render(player, "district.buy-confirm",
                            "item", Items.name(showcase.item()),
                            "amount", String.valueOf(showcase.bundle()),
                            "price", cur.format(showcase.buyPrice(), core.messages().locale(player)),
                            "shop", plot.shopName()),
                    null,
                    () -> {
                        // The showcase check compares references, so a showcase replaced under the
                        // same id also counts as changed and cancels the trade.
                        if (showcase.buyPrice().compareTo(asked) != 0
                                || district().showcase(showcase.id()) != showcase) {
                            core.messages().send(player, "district.trade-failed.cancelled");
                            return;
                        }
                        // The confirmed trade is always a buy, whatever the player is doing when
                        // confirming.
                        trade(player, plot, showcase, false);
                    },
                    null);
            // Without this return the purchase would also run immediately, before the player
            // answered.
            return;
        }
        trade(player, plot, showcase, sell);
    }

    private void trade(Player player, Plot plot, Showcase showcase, boolean sell) {
        Currency cur = core.currencies().get(showcase.currency());
        // The service decides the trade and reports it as an outcome; this method only turns that
        // outcome into a message and a sound.
        DistrictService.TradeOutcome out = sell ? district().sell(player, showcase) : district().buy(player, showcase);
        if (out == DistrictService.TradeOutcome.OK) {
            core.messages().send(player, sell ? "district.you-sold" : "district.you-bought",
                    "item", Items.name(showcase.item()),
                    "amount", String.valueOf(showcase.bundle()),
                    "price", cur.format(sell ? showcase.sellPrice() : showcase.buyPrice(), core.messages().locale(player)),
                    "shop", plot.shopName());
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
        } else {
            // The message key is derived from the outcome name, so an outcome named A_B looks up
            // district.trade-failed.a-b.
            core.messages().send(player, "district.trade-failed." + out.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
        }
    }

    private Showcase showcaseByEntity(UUID entity) {
        // A linear scan over every plot and showcase on each entity click, so the cost grows with
        // the total number of showcases.
        for (Plot plot : district().plots()) {
            for (Showcase showcase : district().showcasesOf(plot.id())) {
                HologramBridge.Holo holo = core.holograms().entitiesOf(showcase.holo());
                // Showcases whose hologram entities cannot be resolved are skipped.
                if (holo == null) {
                    continue;
                }
                // A click on any of the hologram's three entities (interaction, item or text)
                // selects the showcase.
                if (entity.equals(holo.interaction()) || entity.equals(holo.item()) || entity.equals(holo.text())) {
                    return showcase;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Plot door
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onDoor(PlayerInteractEvent e) {
        if (district() == null || !district().enabled()) {
            return;
        }
        // Interaction events that are ChestShopService access probes are ignored, so they never
        // open a menu or get cancelled here.
        if (e instanceof ChestShopService.AccessProbe) {
            return;
        }
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) {
            return;
        }
        if (isWand(e.getItem())) {
            return;
        }
        Location clicked = e.getClickedBlock().getLocation();
        // The first plot whose door is close enough wins, and only one menu opens.
        for (Plot plot : district().plots()) {
            Location door = plot.door();
            // Location.distanceSquared throws for locations in different worlds, so those doors
            // are skipped first.
            if (door == null || !door.getWorld().equals(clicked.getWorld())) {
                continue;
            }
            // Both points are block corners, so the limit of 2.5 accepts the door block (0), face
            // neighbours (1) and edge diagonals (2). Corner diagonals (3) and blocks two away (4)
            // are rejected.
            if (door.distanceSquared(clicked) > 2.5) {
                continue;
            }
            e.setCancelled(true);
            new PlotMenu(core, e.getPlayer(), plot).open();
            return;
        }
    }

    // ------------------------------------------------------------------
    // Protection
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        if (blocked(e.getPlayer(), e.getBlock().getLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (blocked(e.getPlayer(), e.getBlock().getLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onContainer(PlayerInteractEvent e) {
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK || e.getClickedBlock() == null) {
            return;
        }
        // Only blocks whose state holds an inventory count as containers. getState(false) reads
        // the state without taking a snapshot.
        if (!(e.getClickedBlock().getState(false) instanceof TileStateInventoryHolder)) {
            return;
        }
        if (blocked(e.getPlayer(), e.getClickedBlock().getLocation())) {
            e.setCancelled(true);
        }
    }

    /** Item frames and armor stands inside a plot are protected like blocks. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDisplayEntity(PlayerInteractEntityEvent e) {
        Entity entity = e.getRightClicked();
        // Other entities, such as showcase holograms, are left to onShowcaseClick.
        if (!(entity instanceof ItemFrame) && !(entity instanceof ArmorStand)) {
            return;
        }
        if (blocked(e.getPlayer(), entity.getLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStand(PlayerArmorStandManipulateEvent e) {
        if (blocked(e.getPlayer(), e.getRightClicked().getLocation())) {
            e.setCancelled(true);
        }
    }

    /** Damage to hanging entities and armor stands, directly or by a player's projectile. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDisplayDamage(EntityDamageByEntityEvent e) {
        Entity entity = e.getEntity();
        // Hanging covers item frames and paintings.
        if (!(entity instanceof Hanging) && !(entity instanceof ArmorStand)) {
            return;
        }
        // Damage whose source traces back to no player, such as a mob, is never blocked here.
        Player who = playerBehind(e.getDamager());
        if (who != null && blocked(who, entity.getLocation())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent e) {
        // Removals with no player behind them, such as explosions or mobs, are allowed.
        Player who = playerBehind(e.getRemover());
        if (who != null && blocked(who, e.getEntity().getLocation())) {
            e.setCancelled(true);
        }
    }

    /**
     * Resolves the player responsible for the entity: the player itself, or the shooter of a
     * projectile. Anything else gives null.
     */
    private static Player playerBehind(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Projectile projectile
                && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Admins, locations outside any plot and a disabled district are always allowed. On an expired
     * plot everyone else is refused, including its owner. Otherwise only staff of a plot that is
     * not free pass. Each refusal also messages the player, so repeated attempts repeat the
     * message.
     */
    private boolean blocked(Player player, Location loc) {
        if (district() == null || !district().enabled()) {
            return false;
        }
        if (player.hasPermission("shadoweconomy.district.admin")) {
            return false;
        }
        Plot plot = district().plotAt(loc);
        if (plot == null) {
            return false;
        }
        // A closed plot is frozen for its former members until it is released.
        if (plot.state() == Plot.State.EXPIRED) {
            core.messages().send(player, "district.closed-here", "plot", plot.display());
            return true;
        }
        // On a free plot this check is skipped, so every non-admin is refused there.
        if (!plot.free() && plot.isStaff(player.getUniqueId())) {
            return false;
        }
        // When the plot has no owner name, the rendered district.nobody text is shown as plain
        // text instead.
        core.messages().send(player, "district.not-yours-here",
                "owner", plot.ownerName() == null
                        ? core.messages().plain(core.messages().render(player, "district.nobody"))
                        : plot.ownerName());
        return true;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucket(PlayerBucketEmptyEvent e) {
        // Spectators are skipped before the plot check.
        if (e.getPlayer().getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        if (blocked(e.getPlayer(), e.getBlock().getLocation())) {
            e.setCancelled(true);
        }
    }
}
