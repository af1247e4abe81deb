package net.lorletix.economy.core.gui;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Slot arithmetic for chest menus nine columns wide. Rows are clamped to 1..6 like the inventory size.
 */
public final class Slots {

    /**
     * Columns used by {@link #centered(int, int)} for one to seven slots, symmetric around column 4.
     */
    private static final int[][] CENTERED = {
            {}, {4}, {3, 5}, {2, 4, 6}, {1, 3, 5, 7}, {2, 3, 4, 5, 6}, {1, 2, 3, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7}
    };

    private Slots() {
    }

    /**
     * The outer frame: first and last row plus columns 0 and 8. With two rows or fewer that is every slot.
     */
    public static int[] border(int rows) {
        int r = clamp(rows);
        return IntStream.range(0, r * 9)
                .filter(slot -> slot < 9 || slot >= (r - 1) * 9 || slot % 9 == 0 || slot % 9 == 8).toArray();
    }

    /**
     * The slots inside the frame in reading order, e.g. 28 for six rows; empty for two rows or fewer.
     */
    public static int[] inner(int rows) {
        return IntStream.range(9, (clamp(rows) - 1) * 9).filter(slot -> slot % 9 != 0 && slot % 9 != 8).toArray();
    }

    /**
     * Up to seven slots centred in a 0-based row; a larger count gets seven.
     */
    public static int[] centered(int row, int count) {
        return Arrays.stream(CENTERED[Math.min(7, count)]).map(col -> row * 9 + col).toArray();
    }

    private static int clamp(int rows) {
        return Math.max(1, Math.min(6, rows));
    }
}
