/*
 * Holds the rig parts defined in a config file's components section, keyed by lower-cased id, and
 * turns them into inventory items and back. item() writes the part id into the item's data
 * container under this registry's key; from() reads that id and resolves it through get(). Because
 * lookups go through the current map, an item whose id is no longer configured after a reload is
 * no longer recognised. Each load() replaces all earlier definitions, so it must run before
 * lookups return anything.
 */
package net.lorletix.economy.mining;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.gui.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Built from the {@code components} section of a config file. Items are tagged with a
 * component id in their PersistentDataContainer, which is how an item is recognised as a component.
 */
public final class ComponentRegistry {

    private final EconomyCore core;
    private final NamespacedKey key;
    /**
     * A LinkedHashMap keeps config order, which all() and ofType() return.
     */
    private final Map<String, RigPart> components = new LinkedHashMap<>();

    public ComponentRegistry(EconomyCore core) {
        this.core = core;
        // The key is namespaced by the plugin, so only items tagged by this plugin's "component"
        // key are read back.
        this.key = new NamespacedKey(core.plugin(), "component");
    }

    public NamespacedKey key() { return key; }

    public void load(ConfigFile file) {
        // Clearing first drops parts removed from the config; a null file or missing section
        // leaves the registry empty.
        components.clear();
        if (file == null) return;
        ConfigurationSection section = file.section("components");
        if (section == null) return;
        for (String id : section.getKeys(false)) {
            String p = "components." + id + ".";
            // A missing type falls back to GPU, so the part's default material becomes a redstone
            // torch.
            ComponentType type = file.getEnum(p + "type", ComponentType.class, ComponentType.GPU);
            // Keys differing only in case collapse to one entry and the later one wins. Unset
            // values default to: display the raw id, efficiency 1.0, durability 100, all other
            // numbers 0.
            components.put(id.toLowerCase(java.util.Locale.ROOT), new RigPart(
                    id.toLowerCase(java.util.Locale.ROOT), type,
                    file.getString(p + "display", id),
                    file.getMaterial(p + "material", defaultMaterial(type)),
                    file.getInt(p + "model-data", 0),
                    file.getStringList(p + "lore"),
                    file.getDouble(p + "hashrate", 0),
                    file.getDouble(p + "power", 0),
                    file.getDouble(p + "heat", 0),
                    file.getDouble(p + "cooling", 0),
                    file.getInt(p + "gpu-slots", 0),
                    file.getDouble(p + "efficiency", 1.0),
                    file.getDouble(p + "capacity", 0),
                    file.getDouble(p + "durability", 100)));
        }
    }

    /**
     * The switch expression must cover every ComponentType, so adding a type without a case here
     * will not compile.
     */
    private Material defaultMaterial(ComponentType type) {
        return switch (type) {
            case RIG -> Material.FURNACE;
            case MAINBOARD -> Material.DAYLIGHT_DETECTOR;
            case CPU -> Material.COMPARATOR;
            case GPU -> Material.REDSTONE_TORCH;
            case PSU -> Material.DISPENSER;
            case COOLING -> Material.PACKED_ICE;
        };
    }

    /**
     * A null id returns null instead of failing in toLowerCase; from() relies on this for untagged
     * items.
     */
    public RigPart get(String id) { return id == null ? null : components.get(id.toLowerCase(java.util.Locale.ROOT)); }

    public Collection<RigPart> all() { return components.values(); }

    /** All components of the given type. */
    public List<RigPart> ofType(ComponentType type) {
        // Linear scan building a new list on each call, in config order.
        List<RigPart> out = new ArrayList<>();
        for (RigPart part : components.values()) if (part.type() == type) out.add(part);
        return out;
    }

    public int size() { return components.size(); }

    /** The stat line, taken from the messages when defined there, otherwise the given fallback. */
    private Component stat(String key, String fallback, String value) {
        // The template is read from the default locale, not the viewer's. A missing or blank entry
        // uses the built-in fallback, whose <value> placeholder receives the number.
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(),
                "mining.part-stat." + key);
        return core.messages().parse(raw == null || raw.isBlank() ? fallback : raw, "value", value);
    }

    /** Builds the inventory item for a component, with its specs in the lore. */
    public ItemStack item(RigPart component, int amount) {
        List<Component> lore = new ArrayList<>();
        // The configured flavour text comes first
        for (String line : component.lore()) {
            lore.add(core.messages().parse(line));
        }
        // The blank separator appears only when there is flavour text above it.
        if (!lore.isEmpty()) lore.add(Component.empty());
        // Then the numbers, and only the ones this part actually has
        if (component.hashrate() > 0) lore.add(stat("hashrate", "<gray>Hashrate <white><value> MH/s", trim(component.hashrate())));
        if (component.power() > 0) lore.add(stat("power", "<gray>Power draw <white><value> W", trim(component.power())));
        if (component.capacity() > 0) lore.add(stat("capacity", "<gray>Power output <white><value> W", trim(component.capacity())));
        if (component.cooling() > 0) lore.add(stat("cooling", "<gray>Cooling <white><value>", trim(component.cooling())));
        if (component.heat() > 0) lore.add(stat("heat", "<gray>Heat <white>+<value>", trim(component.heat())));
        if (component.gpuSlots() > 0) lore.add(stat("gpu-slots", "<gray>GPU slots <white><value>", String.valueOf(component.gpuSlots())));
        // Efficiency is shown for mainboards only, even at the default 1.0.
        if (component.type() == ComponentType.MAINBOARD) lore.add(stat("efficiency", "<gray>Efficiency <white><value>x", trim(component.efficiency())));
        lore.add(Component.empty());
        // Footer naming the type in lower case, for example "gpu".
        lore.add(core.messages().parse("<dark_gray>" + component.type().name().toLowerCase(java.util.Locale.ROOT)));
        // An amount of 0 or below still yields a stack of 1.
        return ItemBuilder.of(component.material(), Math.max(1, amount))
                .name(core.messages().parse("<aqua><bold><name>", "name", component.display()))
                .lore(lore)
                .modelData(component.modelData())
                .data(key, PersistentDataType.STRING, component.id())
                .hideAll()
                .build();
    }

    /**
     * Whole values drop the decimals (250.0 gives "250"); others get two places (12.5 gives
     * "12.50"). The ROOT locale keeps a dot as the decimal separator.
     */
    private String trim(double value) {
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /** Reads the component id from an item, or null if it is not one of ours. */
    public RigPart from(ItemStack item) {
        // Items without meta cannot carry the tag, so they are never components.
        if (item == null || !item.hasItemMeta()) return null;
        String id = item.getItemMeta().getPersistentDataContainer().get(key, PersistentDataType.STRING);
        return get(id);
    }

    /**
     * True only while the tagged id matches a currently loaded part.
     */
    public boolean isComponent(ItemStack item) { return from(item) != null; }
}
