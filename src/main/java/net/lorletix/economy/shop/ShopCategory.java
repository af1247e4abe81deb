/*
 * Holds one shop category's display settings and the entries parsed into it. ShopCatalog builds it
 * while loading and appends each accepted entry through add, then files it under its id.
 */
package net.lorletix.economy.shop;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/** A named group of shop entries. */
public final class ShopCategory {

    /**
     * ShopCatalog passes the config key lowercased, which its case-insensitive category lookup
     * relies on.
     */
    private final String id;
    private final String display;
    private final Material icon;
    /**
     * Set to -1 by ShopCatalog when the category has no slot configured.
     */
    private final int slot;
    private final List<String> description;
    private final String permission;
    private final List<ShopEntry> entries = new ArrayList<>();

    public ShopCategory(String id, String display, Material icon, int slot,
                        List<String> description, String permission) {
        this.id = id;
        this.display = display;
        this.icon = icon;
        this.slot = slot;
        this.description = description == null ? List.of() : description;
        // A null or blank permission is stored as null, so null alone means no permission is set.
        this.permission = permission == null || permission.isBlank() ? null : permission;
    }

    public String id() {
        return id;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon;
    }

    public int slot() {
        return slot;
    }

    public List<String> description() {
        return description;
    }

    public String permission() {
        return permission;
    }

    /**
     * Returns the live list, so a caller's changes affect this category.
     */
    public List<ShopEntry> entries() {
        return entries;
    }

    /**
     * Entries arrive in the order of the category's items list.
     */
    void add(ShopEntry entry) {
        entries.add(entry);
    }

    public int size() {
        return entries.size();
    }
}
