/*
 * Holds one placed rig: its fixed owner, position and asset, the ids of the parts in each slot,
 * and the mutable state that ticks change (heat, wear, power flag, unbilled power fraction,
 * buffer, mined total, last tick). Performance is never stored. stats() recomputes it from the
 * catalogue on every call, so catalogue changes take effect at once. The slots travel to and from
 * the database as one text field, built by serializeParts() and read back by deserializeParts().
 */
package net.lorletix.economy.mining;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A placed computer at a world position. It references the subassemblies it uses by id; effective
 * performance is derived from the parts, the base board supplies the efficiency and GPU slots, GPU
 * performance adds up. Heat and wear are persisted, as is the `powered` flag, so a rig that was running
 * before a restart keeps running.
 */
public final class Rig {

    private final long id;
    private final String owner;
    private final String ownerName;
    private final String world;
    private final int x;
    private final int y;
    private final int z;
    private final String assetId;

    private String mainboard;
    private String cpu;
    private String psu;
    private String cooling;
    /**
     * The live list is handed out by gpus(), and MiningService adds and removes entries through it
     * directly.
     */
    private final List<String> gpus = new ArrayList<>();

    private double heat;
    private double wear;
    private double unbilledPower;
    private boolean powered;

    private BigDecimal buffer;
    private BigDecimal mined;
    private long lastTick;

    public Rig(long id, String owner, String ownerName, String world, int x, int y, int z, String assetId,
               double heat, double wear, boolean powered, BigDecimal buffer, BigDecimal mined, long lastTick) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.assetId = assetId;
        this.heat = heat;
        this.wear = wear;
        this.powered = powered;
        this.buffer = buffer == null ? BigDecimal.ZERO : buffer;
        this.mined = mined == null ? BigDecimal.ZERO : mined;
        this.lastTick = lastTick;
    }

    public long id() { return id; }
    public String owner() { return owner; }
    public String ownerName() { return ownerName; }
    public String worldName() { return world; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }

    /**
     * Must match key(Location) exactly, because MiningService looks rigs up by block position with
     * that form.
     */
    public String key() { return world + ":" + x + ":" + y + ":" + z; }

    public static String key(Location l) {
        return l.getWorld().getName() + ":" + l.getBlockX() + ":" + l.getBlockY() + ":" + l.getBlockZ();
    }

    public Location location() {
        World w = Bukkit.getWorld(world);
        // Null when the world is not loaded.
        return w == null ? null : new Location(w, x, y, z);
    }

    public String assetId() { return assetId; }

    public boolean isOwner(UUID who) { return who != null && who.toString().equals(owner); }

    public String mainboard() { return mainboard; }

    public void mainboard(String id) {
        this.mainboard = id;
    }
    public String cpu() { return cpu; }

    public void cpu(String id) {
        this.cpu = id;
    }
    public String psu() { return psu; }

    public void psu(String id) {
        this.psu = id;
    }
    public String cooling() { return cooling; }

    public void cooling(String id) {
        this.cooling = id;
    }
    public List<String> gpus() { return gpus; }

    // ---- derived performance ----

    /** Computes the effective values from the installed parts; GPUs beyond the board's slots are ignored. */
    public Stats stats(ComponentRegistry reg) {
        // Without a mainboard there are no GPU slots and the efficiency stays 1.0.
        double hash = 0;
        double powerDraw = 0;
        double heatGen = 0;
        double coolingPower = 0;
        double capacity = 0;
        int slots = 0;
        double efficiency = 1.0;

        RigPart mb = reg.get(mainboard);
        if (mb != null) {
            slots = mb.gpuSlots();
            efficiency = mb.efficiency();
            powerDraw += mb.power();
            heatGen += mb.heat();
        }
        RigPart p = reg.get(cpu);
        if (p != null) {
            hash += p.hashrate();
            powerDraw += p.power();
            heatGen += p.heat();
        }
        RigPart ps = reg.get(psu);
        // The PSU gives capacity but adds no draw or heat. Cooling adds draw but no heat.
        if (ps != null) capacity = ps.capacity();

        RigPart co = reg.get(cooling);
        if (co != null) {
            coolingPower = co.cooling();
            powerDraw += co.power();
        }
        int usedSlots = 0;
        // GPUs are counted in list order. Unknown ids take no slot, and those past the slot count
        // add nothing. Example: 2 slots, efficiency 1.1, CPU 50 and three GPUs of 100: hash (50 +
        // 200) * 1.1 = 275, gpusUsed 2.
        for (String gid : gpus) {
            RigPart g = reg.get(gid);
            if (g == null) continue;
            usedSlots++;
            if (usedSlots > slots) continue;
            hash += g.hashrate();
            powerDraw += g.power();
            heatGen += g.heat();
        }
        double yieldedHash = hash * efficiency;
        return new Stats(yieldedHash, powerDraw, heatGen, coolingPower, capacity, slots, Math.min(usedSlots, slots));
    }

    /** Complete enough to mine at all. */
    public boolean complete(ComponentRegistry reg) {
        // Mainboard and PSU must resolve in the catalogue. A CPU that resolves, or any GPU id at
        // all, is enough for the rest, even if no GPU id resolves.
        return reg.get(mainboard) != null && reg.get(psu) != null
            && (reg.get(cpu) != null || !gpus.isEmpty());
    }

    // ---- state ----

    public double heat() { return heat; }

    public double unbilledPower() { return unbilledPower; }

    public void unbilledPower(double v) {
        // Negative values are clamped to 0. Wear below is held between 0 and 100.
        this.unbilledPower = Math.max(0, v);
    }

    public void heat(double h) {
        this.heat = Math.max(0, h);
    }
    public double wear() { return wear; }

    public void wear(double w) {
        this.wear = Math.max(0, Math.min(100, w));
    }
    public boolean powered() { return powered; }

    public void powered(boolean p) {
        this.powered = p;
    }
    public BigDecimal buffer() { return buffer; }

    public void addBuffer(BigDecimal v) {
        this.buffer = this.buffer.add(v);
    }
    public void clearBuffer() { this.buffer = BigDecimal.ZERO; }

    public BigDecimal mined() { return mined; }

    public void addMined(BigDecimal v) {
        this.mined = this.mined.add(v);
    }
    public long lastTick() { return lastTick; }

    public void lastTick(long t) {
        this.lastTick = t;
    }

    // ---- serialization of the component slots ----

    public String serializeParts() {
        // Fixed order MB, CPU, PSU, COOL, then GPU. Example: MB:b1|PSU:p1|GPU:g1,g2. An empty rig
        // gives an empty string.
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        if (mainboard != null) m.put("MB", mainboard);
        if (cpu != null) m.put("CPU", cpu);
        if (psu != null) m.put("PSU", psu);
        if (cooling != null) m.put("COOL", cooling);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!sb.isEmpty()) sb.append('|');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        if (!gpus.isEmpty()) {
            if (!sb.isEmpty()) sb.append('|');
            sb.append("GPU:").append(String.join(",", gpus));
        }
        return sb.toString();
    }

    public void deserializeParts(String data) {
        // Every slot is cleared first, so a missing key leaves that slot empty rather than stale.
        mainboard = cpu = psu = cooling = null;
        gpus.clear();
        if (data == null || data.isBlank()) return;
        for (String part : data.split("\\|")) {
            // Only the first colon splits key from value, so a value may contain colons. Entries
            // are split on '|' and GPU ids on ',', so ids containing those characters do not read
            // back unchanged. Entries without a colon, unknown keys and blank GPU ids are dropped.
            int colon = part.indexOf(':');
            if (colon < 0) continue;
            String key = part.substring(0, colon);
            String val = part.substring(colon + 1);
            switch (key) {
                case "MB" -> mainboard = val;
                case "CPU" -> cpu = val;
                case "PSU" -> psu = val;
                case "COOL" -> cooling = val;
                case "GPU" -> {
                    for (String g : val.split(",")) if (!g.isBlank()) gpus.add(g);
                }
                default -> { }
            }
        }
    }

    /**
     * Order matches serialization: single slots first, then GPUs in list order.
     */
    public List<String> allParts() {
        List<String> out = new ArrayList<>();
        if (mainboard != null) out.add(mainboard);
        if (cpu != null) out.add(cpu);
        if (psu != null) out.add(psu);
        if (cooling != null) out.add(cooling);
        out.addAll(gpus);
        return out;
    }

    /** The effective operating values of the rig. */
    public record Stats(double hashrate, double power, double heat, double cooling, double capacity,
                        int gpuSlots, int gpusUsed) {
        public boolean overloaded() {
            // True when the draw exceeds the PSU capacity. With no PSU the capacity is 0, so any
            // draw counts.
            return power > capacity;
        }
    }
}
