/*
 * Places floating item-and-text markers in the world, either through an external hologram service
 * reached by reflection or by spawning item, text and interaction display entities itself. For a
 * native hologram, create stores a Blueprint under a handle and spawns its entities only when a
 * player is within spawnDistance (or always when that is 0). Each spin call then spawns or
 * despawns by proximity and turns spinning items. Three maps are shared: blueprints holds what
 * should exist, live maps each handle to the entity UUIDs actually spawned, and angles holds the
 * rotation of each spinning item entity. Every native entity carries the key byte, so cleanup can
 * find leftovers by scanning a world.
 */
package net.lorletix.economy.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HologramBridge {

    /**
     * Interface name resolved at runtime through the other plugin's class loader, so this class
     * compiles without that API.
     */
    private static final String SERVICE = "net.lorletix.essentials.api.hologram.HologramService";
    /**
     * Shared prefix of every id built by hubId; cleanupAll passes it to removeAll.
     */
    private static final String HUB_PREFIX = "shadoweconomy_";

    /**
     * Interpolation length of one spin step, applied to each transformation change and exposed by
     * spinTicks.
     */
    private static final int SPIN_TICKS = 40;
    /**
     * Vertical offsets from the base location: the item sits slightly below it, and the text is
     * raised higher when an item is shown under it.
     */
    private static final double ITEM_LIFT = -0.10;
    private static final double TEXT_LIFT_WITH_ITEM = 0.45;
    private static final double TEXT_LIFT_ALONE = 0.05;
    private static final float ITEM_SCALE = 0.75F;
    private static final float BOB_AMPLITUDE = 0.06F;
    /**
     * Passed to setViewRange for every display this class spawns.
     */
    private static final float VIEW_RANGE = 0.625F;
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    private final EconomyCore core;
    private final NamespacedKey key;

    /**
     * Keyed by item display entity UUID, with entries only for spinning items; the value is the
     * current yaw in radians, kept within 0 to 2π.
     */
    private final Map<UUID, Float> angles = new ConcurrentHashMap<>();

    /**
     * Keyed by the handle returned from create. Each handle holds a fresh random UUID, so record
     * equality makes every key unique.
     */
    private final Map<Holo, Blueprint> blueprints = new ConcurrentHashMap<>();

    /**
     * A handle is present here only while its entities are spawned. The value holds the real item,
     * text and interaction UUIDs, any of which may be null.
     */
    private final Map<Holo, Holo> live = new ConcurrentHashMap<>();

    /**
     * hub is assigned only after all five methods are looked up, so a non-null hub means the
     * methods are set.
     */
    private volatile Object hub;
    private Method hubCreate;
    private Method hubUpdate;
    private Method hubRemove;
    private Method hubRemoveAll;
    private Method hubAvailable;

    /**
     * Radius in blocks for proximity spawning; 0 turns proximity off and entities spawn at create.
     */
    private int spawnDistance = 48;

    public HologramBridge(EconomyCore core) {
        this.core = core;
        this.key = new NamespacedKey(core.plugin(), "display");
        detectHub();
        reload();
    }

    public NamespacedKey key() {
        return key;
    }

    /**
     * Reads holograms.spawn-distance from market.yml with default 48 and the bounds 0 and 512
     * passed to getInt; without that file it uses 48. Holograms that already exist are only
     * affected at the next spin pass.
     */
    public void reload() {
        ConfigFile market = core.configs().get("market.yml");
        spawnDistance = market == null ? 48 : market.getInt("holograms.spawn-distance", 48, 0, 512);

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void detectHub() {
        hub = null;
        try {
            Plugin shadow = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
            if (shadow == null || !shadow.isEnabled()) {
                return;
            }
            // Loaded without initialising, via the other plugin's loader, because this plugin's
            // loader may not see that class.
            Class<?> api = Class.forName(SERVICE, false, shadow.getClass().getClassLoader());
            RegisteredServiceProvider<?> reg = Bukkit.getServicesManager().getRegistration((Class) api);
            if (reg == null || reg.getProvider() == null) {
                return;
            }
            hubCreate = api.getMethod("create", String.class, Location.class, List.class);
            hubUpdate = api.getMethod("update", String.class, List.class);
            hubRemove = api.getMethod("remove", String.class);
            hubRemoveAll = api.getMethod("removeAll", String.class);
            hubAvailable = api.getMethod("isAvailable");
            hub = reg.getProvider();
        } catch (Throwable absent) {
            hub = null;
        }
    }

    /**
     * After this, update and remove on existing hub handles return without doing anything, and new
     * holograms go native.
     */
    void forgetHub() {
        hub = null;
    }

    /**
     * Asks isAvailable on every call; a thrown exception counts as not ready.
     */
    private boolean hubReady() {
        if (hub == null) {
            return false;
        }
        try {
            return (boolean) hubAvailable.invoke(hub);
        } catch (Throwable t) {
            return false;
        }
    }

    public String provider() {
        return hubReady() ? "ShadowEssentials" : "native";
    }

    /**
     * A location in world "World" at block 10, 64, -3 gives "shadoweconomy_world_10_64_-3", so two
     * holograms in the same block share one hub id.
     */
    private static String hubId(Location l) {
        return HUB_PREFIX + l.getWorld().getName().toLowerCase(Locale.ROOT) + "_"
                + l.getBlockX() + "_" + l.getBlockY() + "_" + l.getBlockZ();
    }

    private static List<String> hubLines(ItemStack item, List<Component> lines) {
        List<String> out = new ArrayList<>();
        if (item != null && !item.getType().isAir()) {
            out.add("icon:" + item.getType().name());
        }
        if (lines != null) {
            for (Component c : lines) {
                out.add(MiniMessage.miniMessage().serialize(c));
            }
        }
        return out;
    }

    /**
     * Same as the full form with no click area, so the hub may be used.
     */
    public Holo create(Location base, ItemStack item, List<Component> lines, boolean spin) {
        return create(base, item, lines, spin, 0D);
    }

    /**
     * Returns a handle for update, remove and the lookup methods. If base has no world, the result
     * has all parts null and valid() is false.
     */
    public Holo create(Location base, ItemStack item, List<Component> lines, boolean spin, double clickSize) {
        World world = base.getWorld();
        if (world == null) {
            return new Holo(null, null, null);
        }

        // The hub is tried only when no click box is wanted. A clickable hologram always goes
        // native, so that an Interaction entity can exist.
        if (clickSize <= 0 && hubReady()) {
            String id = hubId(base);
            try {
                // Each line is serialized to MiniMessage and the icon entry, "icon:" plus the
                // material name, is appended last.
                List<String> mm = new ArrayList<>();
                if (lines != null) {
                    for (Component c : lines) {
                        mm.add(MiniMessage.miniMessage().serialize(c));
                    }
                }
                if (item != null && !item.getType().isAir()) {
                    mm.add("icon:" + item.getType().name());
                }
                // The hub position is 0.2 below base, the same offset the native interaction box
                // uses.
                Object ok = hubCreate.invoke(hub, id, base.clone().subtract(0D, 0.2D, 0D), mm);
                // Only an explicit TRUE is accepted. false, null or an exception falls through to
                // the native path.
                if (Boolean.TRUE.equals(ok)) {
                    return new Holo(null, null, null, id);
                }
            } catch (Throwable ignored) {
            }
        }

        // The random UUID in the item slot never names an entity. The handle only serves as a map
        // key, and valid() reports true for it.
        Holo handle = new Holo(UUID.randomUUID(), null, null);
        // The item and lines are copied, so later changes by the caller do not alter what a
        // respawn shows.
        blueprints.put(handle, new Blueprint(base.clone(), item == null ? null : item.clone(),
                lines == null ? List.of() : List.copyOf(lines), spin, clickSize));
        // When no player is near, nothing spawns now; a later spin pass spawns the entities once
        // one comes close.
        if (spawnDistance <= 0 || nearPlayer(base)) {
            spawnNative(handle);
        }
        return handle;
    }

    /**
     * Compares squared distances to avoid a square root: with spawnDistance 48 the limit is 2304.
     * Only players in the base's own world are checked.
     */
    private boolean nearPlayer(Location base) {
        World world = base.getWorld();
        if (world == null) {
            return false;
        }
        double maxSq = (double) spawnDistance * spawnDistance;
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(base) <= maxSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a removed handle or one already live, which prevents duplicate entities. It
     * also does nothing in an unloaded chunk; a later proximity pass retries.
     */
    private void spawnNative(Holo handle) {
        Blueprint bp = blueprints.get(handle);
        if (bp == null || live.containsKey(handle)) {
            return;
        }
        World world = bp.base().getWorld();
        if (world == null) {
            return;
        }

        Location base = bp.base();
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. block x -3 lies in
        // chunk -1.
        if (!world.isChunkLoaded(base.getBlockX() >> 4, base.getBlockZ() >> 4)) {
            return;
        }
        UUID itemId = null;
        UUID textId = null;
        UUID interactionId = null;
        ItemStack item = bp.item();
        if (item != null && !item.getType().isAir()) {
            // The spawn consumer configures the entity before it is added to the world, so players
            // never see an unconfigured display.
            ItemDisplay display = world.spawn(base.clone().add(0D, ITEM_LIFT, 0D), ItemDisplay.class, itemDisplay -> {
                itemDisplay.setItemStack(item.clone());
                itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GROUND);
                itemDisplay.setBillboard(Display.Billboard.FIXED);
                common(itemDisplay);
                itemDisplay.setTransformation(new Transformation(new Vector3f(0F, 0F, 0F), new Quaternionf(),
                        new Vector3f(ITEM_SCALE, ITEM_SCALE, ITEM_SCALE), new Quaternionf()));
            });
            itemId = display.getUniqueId();
            if (bp.spin()) {
                // Only spinning items get an angle entry, starting at 0, which makes them visible
                // to the rotation pass.
                angles.put(itemId, 0F);
            }
        }
        if (!bp.lines().isEmpty()) {
            // itemId is non-null only if an item display was just spawned.
            Location where = base.clone().add(0D, itemId != null ? TEXT_LIFT_WITH_ITEM : TEXT_LIFT_ALONE, 0D);
            TextDisplay display = world.spawn(where, TextDisplay.class, textDisplay -> {
                textDisplay.text(join(bp.lines()));
                textDisplay.setBillboard(Display.Billboard.CENTER);
                textDisplay.setAlignment(TextDisplay.TextAlignment.CENTER);
                textDisplay.setLineWidth(200);
                textDisplay.setDefaultBackground(false);
                textDisplay.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
                textDisplay.setSeeThrough(false);
                textDisplay.setShadowed(false);
                common(textDisplay);
            });
            textId = display.getUniqueId();
        }
        // The click box is clickSize wide and at least 0.8 tall: 0.5 gives 0.5 by 0.8, and 1.2
        // gives 1.2 by 1.2.
        if (bp.clickSize() > 0) {
            Interaction interaction = world.spawn(base.clone().subtract(0D, 0.2D, 0D), Interaction.class,
                    hitbox -> {
                        hitbox.setInteractionWidth((float) bp.clickSize());
                        hitbox.setInteractionHeight((float) Math.max(0.8D, bp.clickSize()));
                        hitbox.setResponsive(true);
                        hitbox.setPersistent(false);
                        hitbox.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
                    });
            interactionId = interaction.getUniqueId();
        }
        // Recorded only after every part is spawned; the record holds null for parts that were not
        // needed.
        live.put(handle, new Holo(itemId, textId, interactionId));
    }

    private void despawnNative(Holo handle) {
        despawnNative(handle, blueprints.get(handle));
    }

    /**
     * Taking the entry out of live first makes a repeated call a no-op. The blueprint base, if
     * known, is the search point find needs on Folia.
     */
    private void despawnNative(Holo handle, Blueprint bp) {
        Holo nat = live.remove(handle);
        if (nat == null) {
            return;
        }
        Location near = bp == null ? null : bp.base();
        removeEntity(nat.item(), near);
        removeEntity(nat.text(), near);
        removeEntity(nat.interaction(), near);
        if (nat.item() != null) {
            angles.remove(nat.item());
        }
    }

    /**
     * Non-persistent, so the entity is not saved with the chunk. The key byte lets cleanup
     * recognise it.
     */
    private void common(Display display) {
        display.setViewRange(VIEW_RANGE);
        display.setPersistent(false);
        display.setGravity(false);
        display.setInvulnerable(true);
        display.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Puts a newline between lines and none after the last; an empty list gives an empty
     * component.
     */
    private Component join(List<Component> lines) {
        Component acc = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                acc = acc.append(Component.newline());
            }
            acc = acc.append(lines.get(i));
        }
        return acc;
    }

    /**
     * True only while the hologram is spawned and entityId is its interaction box. Hub handles are
     * never in live, so they always give false.
     */
    public boolean isInteractionOf(Holo holo, UUID entityId) {
        if (holo == null || entityId == null) {
            return false;
        }
        Holo nat = live.get(holo);
        return nat != null && entityId.equals(nat.interaction());
    }

    /**
     * Returns the live record of real entity UUIDs, or null when not spawned or for a hub handle.
     */
    public Holo entitiesOf(Holo holo) {
        return holo == null ? null : live.get(holo);
    }

    /**
     * A null item or null lines keeps the earlier value. A hub hologram resends its full line
     * list. A native one rewrites its blueprint, so a respawn shows the new content, and then
     * patches live entities in place.
     */
    public void update(Holo holo, ItemStack item, List<Component> lines) {
        if (holo == null) {
            return;
        }
        if (holo.hubId() != null) {
            if (hub == null) {
                return;
            }
            try {
                List<String> mm = new ArrayList<>();
                if (lines != null) {
                    for (Component c : lines) {
                        mm.add(MiniMessage.miniMessage().serialize(c));
                    }
                }
                if (item != null && !item.getType().isAir()) {
                    mm.add("icon:" + item.getType().name());
                }
                hubUpdate.invoke(hub, holo.hubId(), mm);
            } catch (Throwable ignored) {
            }
            return;
        }

        Blueprint bp = blueprints.get(holo);
        if (bp != null) {
            blueprints.put(holo, new Blueprint(bp.base(),
                    item == null ? bp.item() : item.clone(),
                    lines == null ? bp.lines() : List.copyOf(lines),
                    bp.spin(), bp.clickSize()));
        }
        Holo nat = live.get(holo);
        if (nat == null) {
            return;
        }
        Location near = bp == null ? null : bp.base();
        // Only an existing item display is changed. Adding an item to a hologram spawned without
        // one reaches the world only after it despawns and respawns.
        if (nat.item() != null && item != null) {
            Entity entity = find(nat.item(), near);
            if (entity instanceof ItemDisplay display) {
                display.setItemStack(item.clone());
            }
        }
        if (nat.text() != null && lines != null) {
            Entity entity = find(nat.text(), near);
            if (entity instanceof TextDisplay display) {
                display.text(join(lines));
            }
        }
    }

    /**
     * For a native hologram the blueprint goes first, so proximity passes cannot respawn it, and
     * then its entities are removed.
     */
    public void remove(Holo holo) {
        if (holo == null) {
            return;
        }
        if (holo.hubId() != null) {
            if (hub == null) {
                return;
            }
            try {
                hubRemove.invoke(hub, holo.hubId());
            } catch (Throwable ignored) {
            }
            return;
        }
        Blueprint bp = blueprints.remove(holo);
        despawnNative(holo, bp);
    }

    private void removeEntity(UUID id, Location near) {
        if (id == null) {
            return;
        }
        Entity entity = find(id, near);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * On Folia the lookup scans a 2-block box around near instead of a global lookup, and returns
     * null if the entity is not within it. Without a usable near it falls back to
     * Bukkit.getEntity.
     */
    private Entity find(UUID id, Location near) {
        if (core.scheduler().isFolia() && near != null && near.getWorld() != null) {
            for (Entity e : near.getWorld().getNearbyEntities(near, 2D, 2D, 2D)) {
                if (id.equals(e.getUniqueId())) {
                    return e;
                }
            }
            return null;
        }
        return Bukkit.getEntity(id);
    }

    /**
     * On Folia each blueprint is handed to the region scheduler of its base and handled by spinOne
     * there. Otherwise one pass fixes spawning by proximity and a second pass turns every spinning
     * item.
     */
    public void spin() {
        if (core.scheduler().isFolia()) {
            for (Map.Entry<Holo, Blueprint> entry : blueprints.entrySet()) {
                Holo holo = entry.getKey();
                core.scheduler().region(entry.getValue().base(), () -> spinOne(holo));
            }
            return;
        }

        // With spawnDistance 0 nothing is spawned or despawned here.
        if (spawnDistance > 0) {
            for (Map.Entry<Holo, Blueprint> entry : blueprints.entrySet()) {
                boolean near = nearPlayer(entry.getValue().base());
                boolean hasEntities = live.containsKey(entry.getKey());
                if (near && !hasEntities) {
                    spawnNative(entry.getKey());
                } else if (!near && hasEntities) {
                    despawnNative(entry.getKey());
                }
            }
        }
        if (angles.isEmpty()) {
            return;
        }
        // Item entities no longer found are collected and dropped from angles after the loop.
        List<UUID> gone = new ArrayList<>();
        for (Map.Entry<UUID, Float> entry : angles.entrySet()) {
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (!(entity instanceof ItemDisplay display)) {
                gone.add(entry.getKey());
                continue;
            }

            // An item nobody tracks keeps its angle, so it resumes from the same pose once
            // watched.
            if (!watched(display)) {
                continue;
            }
            // quarter turn per spin step
            float angle = (entry.getValue() + 1.5707964F) % TWO_PI;
            entry.setValue(angle);
            // bob = sin(angle) × 0.06. Successive steps give about 0.06, 0, -0.06 and 0 as the
            // angle runs through a full circle.
            float bob = (float) (Math.sin(angle) * BOB_AMPLITUDE);
            Transformation current = display.getTransformation();
            // A zero delay and a SPIN_TICKS duration make clients animate from the current pose to
            // the new one. Scale and right rotation are kept from the current transformation.
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(SPIN_TICKS);
            display.setTransformation(new Transformation(new Vector3f(0F, bob, 0F),
                    new Quaternionf().rotateY(angle), current.getScale(), current.getRightRotation()));
        }
        for (UUID id : gone) {
            angles.remove(id);
        }
    }

    /**
     * Folia counterpart of one entry of spin, run on the region of bp.base. It finds the item
     * entity near that base rather than by a global lookup.
     */
    private void spinOne(Holo holo) {
        Blueprint bp = blueprints.get(holo);
        if (bp == null) {
            return;
        }
        if (spawnDistance > 0) {
            boolean near = nearPlayer(bp.base());
            boolean hasEntities = live.containsKey(holo);
            if (near && !hasEntities) {
                spawnNative(holo);
            } else if (!near && hasEntities) {
                despawnNative(holo, bp);
            }
        }
        Holo nat = live.get(holo);
        if (nat == null || nat.item() == null) {
            return;
        }
        Float prev = angles.get(nat.item());
        if (prev == null) {
            return;
        }
        Entity entity = find(nat.item(), bp.base());
        if (!(entity instanceof ItemDisplay display)) {
            angles.remove(nat.item());
            return;
        }
        if (!watched(display)) {
            return;
        }
        float angle = (prev + 1.5707964F) % TWO_PI;
        angles.put(nat.item(), angle);
        float bob = (float) (Math.sin(angle) * BOB_AMPLITUDE);
        Transformation current = display.getTransformation();
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(SPIN_TICKS);
        display.setTransformation(new Transformation(new Vector3f(0F, bob, 0F),
                new Quaternionf().rotateY(angle), current.getScale(), current.getRightRotation()));
    }

    /**
     * True when any player tracks the entity; if that call throws, the entity counts as watched so
     * spinning continues.
     */
    private boolean watched(Entity entity) {
        try {
            return !entity.getTrackedPlayers().isEmpty();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public int spinTicks() {
        return SPIN_TICKS;
    }

    /**
     * Removes every display or interaction tagged with key in the world, including ones left from
     * earlier runs, and returns how many. The maps are not touched.
     */
    public int cleanup(World world) {
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if ((entity instanceof Display || entity instanceof Interaction) && entity.getPersistentDataContainer()
                    .has(key, PersistentDataType.BYTE)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * On Folia no world is scanned and the result is 0. The tracked state is then cleared, and the
     * hub, if detected, is asked to remove every id with HUB_PREFIX.
     */
    public int cleanupAll() {
        int removed = 0;
        if (!core.scheduler().isFolia()) {
            for (World world : Bukkit.getWorlds()) {
                removed += cleanup(world);
            }
        }
        angles.clear();
        live.clear();
        blueprints.clear();
        if (hub != null) {
            try {
                hubRemoveAll.invoke(hub, HUB_PREFIX);
            } catch (Throwable ignored) {
            }
        }
        return removed;
    }

    /**
     * Serves as a create handle (random UUID in item), as the set of spawned entity UUIDs stored
     * in live, or as a hub reference holding only hubId.
     */
    public record Holo(UUID item, UUID text, UUID interaction, String hubId) {

        public Holo(UUID item, UUID text, UUID interaction) {
            this(item, text, interaction, null);
        }

        public boolean valid() {
            return item != null || text != null || hubId != null;
        }
    }

    /**
     * Everything a native hologram needs to be respawned after a despawn.
     */
    private record Blueprint(Location base, ItemStack item, List<Component> lines,
                             boolean spin, double clickSize) {

    }
}
