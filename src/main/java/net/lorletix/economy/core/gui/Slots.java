package net.lorletix.economy.core.gui;

import java.util.Arrays;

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
        int[] slots = new int[r * 9];
        int n = 0;
        for (int slot = 0; slot < r * 9; slot++) {
            int row = slot / 9;
            int col = slot % 9;
            if (row == 0 || row == r - 1 || col == 0 || col == 8) {
                slots[n++] = slot;
            }
        }
        return Arrays.copyOf(slots, n);
    }

    /**
     * The slots inside the frame in reading order, e.g. 28 for six rows; empty for two rows or fewer.
     */
    public static int[] inner(int rows) {
        int r = clamp(rows);
        int[] slots = new int[Math.max(0, r - 2) * 7];
        int n = 0;
        for (int row = 1; row < r - 1; row++) {
            for (int col = 1; col <= 7; col++) {
                slots[n++] = row * 9 + col;
            }
        }
        return slots;
    }

    /**
     * Up to seven slots centred in a 0-based row; a larger count gets seven.
     */
    public static int[] centered(int row, int count) {
        int[] cols = CENTERED[Math.max(0, Math.min(7, count))];
        int[] slots = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
            slots[i] = row * 9 + cols[i];
        }
        return slots;
    }

    private static int clamp(int rows) {
        return Math.max(1, Math.min(6, rows));
    }
}
