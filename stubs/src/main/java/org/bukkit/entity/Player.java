// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** An online player. It records what it is shown as plain text: chat as is, "[actionbar] ..." and "[title] ...". */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final Map<String, Boolean> granted = new LinkedHashMap<>();
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final List<Component> chat = new CopyOnWriteArrayList<>();
    private boolean op, sneaking;
    private int level, total;
    private float exp;
    /**
     * Defaults to US English, where Paper takes the locale the client reports.
     */
    private Locale locale = Locale.US;

    public Player(Server server, String name, UUID id, Location at) {
        super(at, id);
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public Locale locale() { return locale; }
    public void locale(Locale locale) { this.locale = locale; }

    // ---- permissions: explicit grants, then plugin.yml defaults, then op for undeclared nodes
    public void setPermission(String node, Boolean value) {
        if (value == null) granted.remove(node.toLowerCase(Locale.ROOT)); else granted.put(node.toLowerCase(Locale.ROOT), value);
    }

    @Override public boolean hasPermission(String node) {
        Boolean value = server.getPluginManager().effectivePermissions(op, granted).get(node.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        return op && !server.getPluginManager().isDeclared(node);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        server.getPluginManager().effectivePermissions(op, granted).forEach((k, v) -> out.add(new PermissionAttachmentInfo(k, v)));
        return out;
    }

    // ---- what the player is shown
    public List<String> shown() { return shown; }
    /** The chat components as sent (with their click events). */
    public List<Component> chat() { return chat; }
    /**
     * Nothing reaches a client: the text is only recorded, with every section sign and the
     * character after it removed, so colour codes never show up in shown().
     */
    @Override public void sendMessage(String message) { shown.add(message.replaceAll("\u00a7.", "")); }
    @Override public void sendMessage(Component message) { chat.add(message); shown.add(plain(message)); }
    @Override public void sendActionBar(Component message) { shown.add("[actionbar] " + plain(message)); }
    @Override public void showTitle(Title title) { shown.add("[title] " + plain(title.title()) + " / " + plain(title.subtitle())); }
    /**
     * Empty body, so no sound is played or recorded, unlike Paper.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) { }
    /**
     * Does nothing here, where Paper resends the inventory contents to the client.
     */
    public void updateInventory() { }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    // ---- experience (vanilla curve)
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public void setTotalExperience(int total) { this.total = total; }

    public void giveExp(int amount) {
        total += amount;
        exp += (float) amount / toNextLevel();
        while (exp >= 1F) {
            exp = (exp - 1F) * toNextLevel();
            level++;
            exp /= toNextLevel();
        }
    }

    private int toNextLevel() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }

    /** The first non-air block along the line of sight from the eyes, within range. */
    public Block getTargetBlockExact(int range) {
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // Samples points 0.05 blocks apart and stops at the first non-empty block, while Paper
        // ray-traces block collision shapes, so thin or partial blocks can give a different hit.
        for (double d = 0; d <= range; d += 0.05) {
            Block block = getWorld().getBlockAt(eye.clone().add(dx * d, dy * d, dz * d));
            if (!block.isEmpty()) return block;
        }
        return null;
    }

    @Override public String toString() { return "Player{" + name + "}"; }
}
