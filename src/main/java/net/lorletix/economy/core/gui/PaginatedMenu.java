package net.lorletix.economy.core.gui;

import net.kyori.adventure.text.Component;
import net.lorletix.economy.EconomyCore;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * A menu that lays a list out over pages. The bottom row holds previous (first slot), next (last
 * slot) and back or close (centre); {@link #decorate()} runs after them and may replace them.
 */
public abstract class PaginatedMenu extends Menu {

    /**
     * Zero-based; build() clamps it into range.
     */
    protected int page;
    /**
     * Set when the title carries the page number, so page turns reopen instead of refreshing.
     */
    private boolean pagedTitle;

    protected PaginatedMenu(EconomyCore core, Player viewer) {
        super(core, viewer);
    }

    /**
     * Number of entries across all pages.
     */
    protected abstract int total();

    /**
     * Draws entry {@code index} (0..total-1, counted across pages) into {@code slot}.
     */
    protected abstract void drawEntry(int index, int slot);

    /**
     * Drawn when total() is 0.
     */
    protected void drawEmpty() {
    }

    /**
     * Extra buttons, drawn on every build after the navigation.
     */
    protected void decorate() {
    }

    protected Material frameMaterial() {
        return Material.GRAY_STAINED_GLASS_PANE;
    }

    protected int[] contentSlots() {
        return Slots.inner(rows());
    }

    protected int pageSize() {
        return contentSlots().length;
    }

    /**
     * Runs after previous/next changed {@link #page}, before the redraw.
     */
    protected void onPageChanged() {
    }

    private int pages() {
        int size = Math.max(1, pageSize());
        return Math.max(1, (total() + size - 1) / size);
    }

    @Override
    protected void build() {
        int total = total();
        int pages = pages();
        page = Math.max(0, Math.min(page, pages - 1));
        int[] slots = contentSlots();
        int size = pageSize();
        if (total == 0) {
            drawEmpty();
        }
        for (int i = 0; i < Math.min(slots.length, size) && page * size + i < total; i++) {
            drawEntry(page * size + i, slots[i]);
        }
        int bottom = (rows() - 1) * 9;
        if (page > 0) {
            set(bottom, ItemBuilder.of(Material.ARROW).name(text("common.previous-page",
                    "page", String.valueOf(page), "pages", String.valueOf(pages))).hideAll().build(), event -> turn(-1));
        }
        if (page < pages - 1) {
            set(bottom + 8, ItemBuilder.of(Material.ARROW).name(text("common.next-page",
                    "page", String.valueOf(page + 2), "pages", String.valueOf(pages))).hideAll().build(), event -> turn(1));
        }
        set(bottom + 4, ItemBuilder.of(parent() == null ? Material.BARRIER : Material.OAK_DOOR)
                .name(text(parent() == null ? "common.close" : "common.back")).hideAll().build(), event -> {
            click();
            back();
        });
        decorate();
        frame(frameMaterial());
    }

    private void turn(int delta) {
        page += delta;
        click();
        onPageChanged();
        if (pagedTitle) {
            reopen();
        } else {
            refresh();
        }
    }

    /**
     * The title for {@code key}, followed by " (page/pages)" when there is more than one page.
     */
    protected Component pageTitle(String key, Object... placeholders) {
        pagedTitle = true;
        int pages = pages();
        Component title = text(key, placeholders);
        return pages > 1 ? title.append(Component.text(" (" + (Math.min(page, pages - 1) + 1) + "/" + pages + ")")) : title;
    }
}
