package net.lorletix.economy.core.gui;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.core.config.ConfigFile;
import net.lorletix.economy.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One section of a {@code menus/<name>.yml} file. Every getter takes the built-in default, which is
 * used when the file or the key is missing; paths are relative to the section.
 */
public final class MenuLayout {

    /**
     * Null when the menu file is absent.
     */
    private final ConfigFile file;
    private final MessageService messages;
    private final String base;

    public MenuLayout(ConfigFile file, MessageService messages, String section) {
        this.file = file;
        this.messages = messages;
        this.base = section + ".";
    }

    private boolean has(String path) {
        return file != null && file.contains(base + path);
    }

    /**
     * The configured MiniMessage text, or the viewer's translation of {@code fallbackKey}.
     */
    public Component text(String path, Player viewer, String fallbackKey) {
        return has(path) ? messages.parse(file.getString(base + path, "")) : messages.render(viewer, fallbackKey);
    }

    /**
     * A row count of 1..6; other values fall back to {@code def} and are reported.
     */
    public int rows(String path, int def) {
        return has(path) ? file.getInt(base + path, def, 1, 6) : def;
    }

    /**
     * A material by name; {@code def} may be null.
     */
    public Material material(String path, Material def) {
        return has(path) ? file.getMaterial(base + path, def) : def;
    }

    /**
     * A slot of 0..53; other values fall back to {@code def} and are reported.
     */
    public int slot(String path, int def) {
        return has(path) ? file.getInt(base + path, def, 0, 53) : def;
    }

    /**
     * A button from {@code <path>.material} and {@code <path>.name}, defaulting to {@code def} and the
     * translation of {@code nameKey}; the lore is the translation of {@code loreKey}, none when null.
     */
    public ItemStack icon(String path, Material def, Player viewer, String nameKey, String loreKey) {
        ItemBuilder builder = ItemBuilder.of(material(path + ".material", def)).name(text(path + ".name", viewer, nameKey));
        if (loreKey != null) {
            builder.lore(messages.renderLines(viewer, loreKey));
        }
        return builder.hideAll().build();
    }
}
