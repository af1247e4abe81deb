// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world: blocks kept in a map (absent = air) and a list of entities. */
public class World {
    private final String name;
    private final Map<Long, Block> blocks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    public Block getBlockAt(int x, int y, int z) {
        long key = ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
        return blocks.computeIfAbsent(key, k -> new Block(this, x, y, z));
    }

    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    /** Entities whose position lies within the given half-sizes of the centre. */
    public List<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y && Math.abs(l.getZ() - at.getZ()) <= z) out.add(e);
        }
        return out;
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Item dropItem(Location at, ItemStack item) { return spawn(at, Item.class, e -> e.setItemStack(item)); }
    public Item dropItemNaturally(Location at, ItemStack item) { return dropItem(at, item); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Creates the entity, lets the consumer set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(at.clone());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        if (setup != null) setup.accept(entity);
        entities.add(entity);
        return entity;
    }

    /** Adds or removes an entity from this world's list (used by entities and the server). */
    public void track(Entity entity, boolean present) {
        if (present) { if (!entities.contains(entity)) entities.add(entity); } else entities.remove(entity);
    }
}
