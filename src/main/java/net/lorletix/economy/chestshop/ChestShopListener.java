/*
 * Turns sign placements into chest shops, routes clicks on shop chests and signs either to the
 * owner's menu or to a one-bundle trade, and guards shop blocks against breaking, explosions,
 * hoppers, item-transporting entities and double-chest merging. The listener keeps no shop state
 * of its own: every handler fetches the shop service from the core again and returns early when it
 * is absent. Protection handlers run at HIGH or normal priority and may cancel or filter the
 * event. The MONITOR handlers then run only on what got through, and they delete the shops whose
 * chest or sign was actually destroyed.
 */
package net.lorletix.economy.chestshop;

import io.papermc.paper.event.entity.ItemTransportingEntityValidateTargetEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.chestshop.gui.ChestShopMenu;
import net.lorletix.economy.core.text.ChatConfirm;
import net.lorletix.economy.core.text.NumberUtil;
import net.lorletix.economy.core.util.Items;
import net.lorletix.economy.economy.Currency;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * All ChestShop interaction:
 * <ul>
 *   <li>creating a shop by placing a sign with the shop line against/on a chest,</li>
 *   <li>opening the management menu or trading when a player clicks a shop chest,</li>
 *   <li>right-click buys one bundle, left-click (or sneak-click) sells one bundle,</li>
 *   <li>breaking / explosion protection for chest and sign,</li>
 *   <li>hopper / item-golem isolation — the chest only talks to the shop, never machines.</li>
 * </ul>
 */
public final class ChestShopListener implements Listener {

    /**
     * Sign lines arrive as components; serialising them to plain text drops colours and formatting
     * before matching or parsing.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final EconomyCore core;

    public ChestShopListener(EconomyCore core) {
        this.core = core;
    }

    /**
     * Looked up from the core on each call rather than cached, and it can be null, which is why
     * every handler checks it first.
     */
    private ChestShopService shops() {
        return core.chestShops();
    }

    // ---- creation

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (shops() == null || !shops().enabled()) {
            return;
        }
        // A missing line counts as empty; the text is trimmed and compared case-insensitively, so
        // with a configured line of "[Shop]" a typed " [shop] " also creates a shop.
        String first = PLAIN.serialize(event.line(0) == null ? Component.empty() : event.line(0)).trim();
        if (!first.equalsIgnoreCase(shops().signLine())) {
            return;
        }
        Player player = event.getPlayer();
        // Cancelling on failure keeps the typed shop header from staying on a sign that has no
        // container behind or below it.
        Block chest = attachedContainer(event.getBlock());
        if (chest == null) {
            core.messages().send(player, "chestshop.no-chest");
            event.setCancelled(true);
            return;
        }
        // the item comes from whatever the player is holding — or the chest's first stack
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand or any sign item in hand falls back to the first non-empty stack in the
        // chest.
        if (item == null || item.getType() == Material.AIR || Tag.ALL_SIGNS.isTagged(item.getType())) {
            item = firstItem(chest);
        }
        if (item == null) {
            core.messages().send(player, "chestshop.no-item");
            event.setCancelled(true);
            return;
        }

        // Lines two to four give the buy price, sell price and bundle size; a zero price turns
        // that side of the shop off, because sells() and buys() require a positive price.
        BigDecimal buy = price(PLAIN.serialize(event.line(1) == null ? Component.empty() : event.line(1)));
        BigDecimal sell = price(PLAIN.serialize(event.line(2) == null ? Component.empty() : event.line(2)));
        int bundle = quantity(PLAIN.serialize(event.line(3) == null ? Component.empty() : event.line(3)));

        // An admin shop needs both the admin permission and sneaking while the sign is written;
        // either alone gives a normal shop.
        boolean admin = player.hasPermission("shadoweconomy.chestshop.admin") && player.isSneaking();
        ChestShopService.Outcome outcome = shops().create(player, chest, item, buy, sell, bundle, admin);
        // The outcome name becomes the message key suffix, lower-cased with underscores turned
        // into dashes, so an outcome named FOO_BAR sends "chestshop.create-failed.foo-bar".
        if (outcome != ChestShopService.Outcome.OK) {
            core.messages().send(player, "chestshop.create-failed."
                    + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            event.setCancelled(true);
            return;
        }

        // rewrite the sign into a clean, translated price tag
        Currency currency = core.currencies().primary();
        Locale locale = core.messages().locale(player);
        event.line(0, core.messages().parse("<dark_green><bold><line>", "line", shops().signLine()));
        event.line(1, core.messages().parse("<white><item>", "item", Items.name(item)));
        event.line(2, core.messages().parse("<green><buy>", "buy",
                buy.signum() > 0 ? currency.format(buy, locale) : "-"));
        event.line(3, core.messages().parse("<gold><sell>", "sell",
                sell.signum() > 0 ? currency.format(sell, locale) : "-"));

        core.messages().send(player, admin ? "chestshop.created-admin" : "chestshop.created",
                "item", Items.name(item), "amount", String.valueOf(bundle),
                "buy", buy.signum() > 0 ? currency.format(buy, locale) : "-",
                "sell", sell.signum() > 0 ? currency.format(sell, locale) : "-");
    }

    /**
     * Scans the container in slot order and returns the first non-air stack, or null if the block
     * is not a container or holds nothing.
     */
    private ItemStack firstItem(Block chest) {
        if (!(chest.getState() instanceof Container container)) {
            return null;
        }
        for (ItemStack stack : container.getInventory().getContents()) {
            if (stack != null && stack.getType() != Material.AIR) {
                return stack;
            }
        }
        return null;
    }

    private BigDecimal price(String line) {
        if (line == null) {
            return BigDecimal.ZERO;
        }
        // After lower-casing, every 'b', 's' and '$' is stripped, so "B 12.5" becomes "12.5" and
        // "$3" becomes "3". The remainder goes to NumberUtil.parseAmount, and an unparsable or
        // negative result becomes zero.
        String text = line.trim().toLowerCase(Locale.ROOT)
                .replace("b", "").replace("s", "").replace("$", "").trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = NumberUtil.parseAmount(text, null);
        return value == null || value.signum() < 0 ? BigDecimal.ZERO : value;
    }

    /**
     * A blank or non-integer line gives a bundle of 1, and values below 1 are raised to 1, so "0"
     * or "-5" give 1 while "16" stays 16.
     */
    private int quantity(String line) {
        if (line == null || line.isBlank()) {
            return 1;
        }
        try {
            return Math.max(1, Integer.parseInt(line.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The container a sign is attached to — the wall block behind it, or the block below. */
    private Block attachedContainer(Block signBlock) {
        // A wall sign looks at the block its facing points away from. Any other directional sign
        // looks at the block below. If neither check finds a container, the final lookup below is
        // still tried, so a wall sign sitting on top of a chest also resolves.
        BlockData data = signBlock.getBlockData();
        if (data instanceof WallSign wallSign) {
            Block behind = signBlock.getRelative(wallSign.getFacing().getOppositeFace());
            if (behind.getState() instanceof Container) {
                return behind;
            }
        } else if (data instanceof Directional) {
            Block below = signBlock.getRelative(BlockFace.DOWN);
            if (below.getState() instanceof Container) {
                return below;
            }
        }
        Block below = signBlock.getRelative(BlockFace.DOWN);
        return below.getState() instanceof Container ? below : null;
    }

    // ---- interaction

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        if (shops() == null || !shops().enabled()) {
            return;
        }
        // Only block clicks matter; air clicks and physical actions such as pressure plates are
        // ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        // The clicked block may be the shop chest itself or a sign attached to it; both resolve to
        // the same shop.
        ChestShop shop = shops().at(block);
        // a click on the sign anchors to the shop too
        if (shop == null && block.getState() instanceof Sign) {
            Block chest = attachedContainer(block);
            if (chest != null) {
                shop = shops().at(chest);
            }
        }
        if (shop == null) {
            return;
        }

        Player player = event.getPlayer();
        // Holders of the admin permission are treated as owners of every shop, both here and in
        // the break handlers.
        boolean owner = shop.isOwner(player.getUniqueId()) || player.hasPermission("shadoweconomy.chestshop.admin");

        // the owner manages the shop — but a sneaking owner inspects the chest itself instead
        if (owner) {
            // An owner's left-click is not cancelled, so breaking goes on through onBreak, which
            // asks the owner to confirm.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                return;
            }
            // Leaving the event uncancelled lets a sneaking owner open the chest normally to
            // restock it; sneak-clicking the sign still opens the menu.
            if (block.getState() instanceof Container && player.isSneaking()) {
                return;
            }
            event.setCancelled(true);
            new ChestShopMenu(core, player, shop).open();
            return;
        }

        // For everyone else the click is cancelled before any trade, so non-owners never open the
        // chest inventory.
        event.setCancelled(true);
        if (!shop.configured()) {
            core.messages().send(player, "chestshop.failed.not-ready");
            return;
        }
        // right-click buys one bundle; left-click (or sneak) sells one bundle
        if (event.getAction() == Action.LEFT_CLICK_BLOCK || player.isSneaking()) {
            ChestShopService.TradeOutcome outcome = shops().sell(player, shop);
            report(player, shop, outcome, false);
        } else {
            ChestShopService.TradeOutcome outcome = shops().buy(player, shop);
            report(player, shop, outcome, true);
        }
    }

    private void report(Player player, ChestShop shop, ChestShopService.TradeOutcome outcome, boolean buying) {
        Currency currency = core.currencies().get(shop.currency());
        Locale locale = core.messages().locale(player);
        // A buy reports the discounted price rounded by the shop's currency. For example, a buy
        // price of 10 with a discount of 25 gives 10 × 75 / 100 = 7.5000 before rounding. A sell
        // reports the raw sell price.
        if (outcome == ChestShopService.TradeOutcome.OK) {
            core.messages().send(player, buying ? "chestshop.bought" : "chestshop.sold",
                    "item", Items.name(shop.item()), "amount", String.valueOf(shop.bundle()),
                    "price", currency.format(buying ? currency.round(shop.effectiveBuyPrice()) : shop.sellPrice(), locale),
                    "owner", shop.admin() ? core.messages().string(player, "chestshop.holo.server") : shop.ownerName());
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
        } else {
            // Failures use the same name-to-key mapping as creation, under "chestshop.failed.".
            core.messages().send(player, "chestshop.failed." + outcome.name().toLowerCase(Locale.ROOT).replace('_', '-'));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.7f);
        }
    }

    // ---- breaking / protection

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // Protection is opt-in; with protectBlocks off, breaks pass untouched and only onBroken's
        // cleanup runs.
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        Player player = event.getPlayer();
        Block block = event.getBlock();
        ChestShop shop = shops().at(block);
        if (shop != null) {
            boolean owner = shop.isOwner(player.getUniqueId()) || player.hasPermission("shadoweconomy.chestshop.admin");
            if (!owner) {
                event.setCancelled(true);
                core.messages().send(player, "chestshop.protected", "owner", shop.ownerName());
                return;
            }
            // A sneaking owner's break is allowed through at once; onBroken then deletes the shop
            // at MONITOR.
            if (player.isSneaking()) {
                // a sneaking owner removes the shop outright
                return;
            }
            // A plain break by the owner is cancelled and turned into a chat confirmation, so one
            // stray click cannot delete a shop.
            event.setCancelled(true);
            ChatConfirm.ask(core, player, core.messages().render(player, "chestshop.confirm-break"), null,
                    () -> {
                        // The shop is looked up again when the owner confirms, because it may have
                        // been removed in the meantime; in that case nothing is broken.
                        ChestShop still = shops().at(block);
                        if (still == null) {
                            return;
                        }
                        shops().remove(still);
                        // The shop record is removed before the block is broken here, instead of
                        // waiting for onBroken to catch the break.
                        block.getWorld().getBlockAt(block.getLocation()).breakNaturally();
                        core.messages().send(player, "chestshop.removed");
                    }, null);
            return;
        }
        // a shop sign anchored to a protected chest is protected too
        if (block.getState() instanceof Sign) {
            // A sign only counts as protected when its attached container is a shop; unrelated
            // signs are left alone.
            Block chest = attachedContainer(block);
            ChestShop attached = chest == null ? null : shops().at(chest);
            if (attached == null) {
                return;
            }
            boolean owner = attached.isOwner(player.getUniqueId()) || player.hasPermission("shadoweconomy.chestshop.admin");
            if (!owner) {
                event.setCancelled(true);
                core.messages().send(player, "chestshop.protected", "owner", attached.ownerName());
                return;
            }
            if (player.isSneaking()) {
                return;
            }
            event.setCancelled(true);
            ChatConfirm.ask(core, player, core.messages().render(player, "chestshop.confirm-break"), null,
                    () -> {
                        // The lookup goes through the chest because the shop is keyed by the
                        // chest; confirming removes the shop but breaks only the sign, leaving the
                        // chest standing.
                        ChestShop still = shops().at(chest);
                        if (still == null) {
                            return;
                        }
                        shops().remove(still);
                        block.getWorld().getBlockAt(block.getLocation()).breakNaturally();
                        core.messages().send(player, "chestshop.removed");
                    }, null);
        }
    }

    /** Once any break is allowed through, tear down the shop it was part of. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        // Runs at MONITOR and skips cancelled events, so it only sees breaks that every earlier
        // handler let through, and it runs whether or not protection is on.
        if (shops() == null) {
            return;
        }
        ChestShop shop = shopOf(event.getBlock());
        if (shop == null) {
            return;
        }
        shops().remove(shop);
        core.messages().send(event.getPlayer(), "chestshop.removed");
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        // Blocks taken out of the blast list are not destroyed, so both the shop chest and any
        // sign attached to it survive.
        event.blockList().removeIf(block -> shops().at(block) != null || isShopSign(block));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        event.blockList().removeIf(block -> shops().at(block) != null || isShopSign(block));
    }

    /** Once a blast goes through, tear down the shops whose chest or sign it destroyed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExploded(EntityExplodeEvent event) {
        // With protection on, the earlier filter has already taken the shop blocks out, so this
        // finds nothing. With protection off, it deletes each shop whose chest or sign was blown
        // up.
        removeBlasted(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExploded(BlockExplodeEvent event) {
        removeBlasted(event.blockList());
    }

    private void removeBlasted(List<Block> blocks) {
        if (shops() == null) {
            return;
        }
        for (Block block : blocks) {
            ChestShop shop = shopOf(block);
            if (shop != null) {
                shops().remove(shop);
            }
        }
    }

    /** The shop of a chest, or of the chest behind a sign: losing the sign also ends the shop. */
    private ChestShop shopOf(Block block) {
        // The chest's own lookup comes first; the sign fallback makes losing the sign end the shop
        // too.
        ChestShop shop = shops().at(block);
        if (shop == null && block.getState() instanceof Sign) {
            Block chest = attachedContainer(block);
            shop = chest == null ? null : shops().at(chest);
        }
        return shop;
    }

    private boolean isShopSign(Block block) {
        if (!(block.getState() instanceof Sign)) {
            return false;
        }
        Block chest = attachedContainer(block);
        return chest != null && shops().at(chest) != null;
    }

    // ---- hopper / item-golem isolation

    /** Players trade with shop chests — hoppers must not move items into or out of them. */
    @EventHandler(ignoreCancelled = true)
    public void onHopper(InventoryMoveItemEvent event) {
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        // A transfer is cancelled when either end is a shop chest, so stock can only change
        // through trades or the owner opening the chest.
        InventoryHolder holder = event.getSource().getHolder();
        if (holder instanceof Container container && shops().at(container.getBlock()) != null) {
            event.setCancelled(true);
            return;
        }
        InventoryHolder destination = event.getDestination().getHolder();
        if (destination instanceof Container container && shops().at(container.getBlock()) != null) {
            event.setCancelled(true);
        }
    }

    /** When a shop chest's inventory is closed, refresh its stock hologram. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChestClose(InventoryCloseEvent event) {
        if (shops() == null) {
            return;
        }
        // Closing is the point at which an owner's manual restock or withdrawal is finished, so
        // the stock hologram is refreshed then.
        if (event.getInventory().getHolder() instanceof Container container) {
            ChestShop shop = shops().at(container.getBlock());
            if (shop != null) {
                shops().refreshHologram(shop);
            }
        }
    }

    /** Placing a chest that would join a shop chest into a double chest is refused. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        Block placed = event.getBlockPlaced();
        if (!(placed.getBlockData() instanceof Chest placedData)) {
            return;
        }
        for (BlockFace face : new BlockFace[] { BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST }) {
            // Chests pair only sideways relative to their facing, so the front and back neighbours
            // are skipped. A chest placed facing north therefore checks only its east and west
            // sides.
            if (face == placedData.getFacing() || face == placedData.getFacing().getOppositeFace()) {
                continue;
            }
            Block side = placed.getRelative(face);
            // A neighbour counts only if it is a shop chest facing the same way as the placed
            // chest, the one case this check treats as able to merge.
            if (shops().at(side) != null && side.getBlockData() instanceof Chest sideData
                    && sideData.getFacing() == placedData.getFacing()) {
                event.setCancelled(true);
                core.messages().send(event.getPlayer(), "chestshop.no-double-chest");
                return;
            }
        }
    }

    /** Item-transporting entities must never target a shop chest. */
    @EventHandler(ignoreCancelled = true)
    public void onGolem(ItemTransportingEntityValidateTargetEvent event) {
        if (shops() == null || !shops().protectBlocks()) {
            return;
        }
        // Disallowing the target leaves the shop chest out of the entity's valid item-transport
        // targets.
        if (shops().at(event.getBlock()) != null) {
            event.setAllowed(false);
        }
    }

    /** Shops in the player's world within {@code radius} blocks of the player. */
    public List<ChestShop> nearby(Player player, int radius) {
        // Shops whose world is not loaded have a null location and are skipped, as are shops in
        // other worlds.
        List<ChestShop> result = new ArrayList<>();
        for (ChestShop shop : shops().all()) {
            Location location = shop.location();
            if (location == null || !location.getWorld().equals(player.getWorld())) {
                continue;
            }
            // Squared distances are compared to avoid a square root; a radius of 8 gives a limit
            // of 64, so a shop 7 blocks away (49) is included.
            if (location.distanceSquared(player.getLocation()) <= radius * radius) {
                result.add(shop);
            }
        }
        return result;
    }
}
