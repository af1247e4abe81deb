package net.lorletix.economy.trade;

import org.bukkit.entity.Player;

/**
 * Minecraft's arithmetic for experience levels and points.
 */
public final class TradeXp {

    private TradeXp() {
    }

    /** Points needed to climb from {@code level} to {@code level + 1}. */
    public static int toNextLevel(int level) {
        // The bands meet exactly. Level 0 needs 7, level 16 needs 42 and level 31 needs 121.
        if (level >= 31) return 9 * level - 158;
        if (level >= 16) return 5 * level - 38;
        return 2 * level + 7;
    }

    /** Total points from level 0 up to the start of {@code level}. */
    public static int totalForLevel(int level) {
        if (level <= 0) return 0;
        // Examples: level 16 gives 352, level 17 gives 394, level 31 gives 1507 and level 32 gives
        // 1628. 1507 plus 121 equals 1628, so the bands join.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int) Math.round(2.5 * level * level - 40.5 * level + 360);
        return (int) Math.round(4.5 * level * level - 162.5 * level + 2220);
    }

    /** A player's entire XP, levels and the fraction towards the next one. */
    public static int totalOf(Player player) {
        if (player == null) return 0;
        return totalOf(player.getLevel(), player.getExp());
    }

    public static int totalOf(int level, float progress) {
        level = Math.max(0, level);
        // Progress is clamped to 0..1, with NaN counting as 0. For example, level 5 at 0.5 gives
        // 55 + round(8.5) = 64.
        return totalForLevel(level) + Math.round(clamp(progress) * toNextLevel(level));
    }

    /**
     * The points the {@code levels} highest whole levels are worth.
     */
    public static int pointsForTopLevels(Player player, int levels) {
        if (player == null) return 0;
        return pointsForTopLevels(player.getLevel(), player.getExp(), levels);
    }

    public static int pointsForTopLevels(int level, float progress, int levels) {
        if (levels <= 0) return 0;
        level = Math.max(0, level);
        int total = totalOf(level, progress);
        // Asking for more levels than are held surrenders the whole total, progress included.
        if (levels > level) return total;                 // more than you own: you surrender everything
        // The same progress fraction is applied at the lower level. For example, level 10 at 0
        // progress giving 2 levels costs 160 - 112 = 48.
        return Math.max(0, total - totalOf(level - levels, progress));
    }

    /** Whether this many top levels exist at all, ignoring progress. */
    public static boolean canGive(int level, int levels) {
        // Zero levels is always allowed. Negative levels are never allowed.
        return levels >= 0 && levels <= Math.max(0, level);
    }

    /** The level a player will stand at once received points are poured in on top of what they had. */
    public static int levelAfterReceiving(int level, float progress, int points) {
        return levelsOfPoints(totalOf(level, progress) + Math.max(0, points));
    }

    private static float clamp(float progress) {
        if (Float.isNaN(progress) || progress < 0) return 0;
        return Math.min(progress, 1f);
    }

    /** Whole levels a total amount of points is worth. */
    public static int levelsOfPoints(int points) {
        // Linear scan upwards. For example, 352 points is level 16 and 351 is level 15.
        if (points <= 0) return 0;
        int level = 0;
        while (totalForLevel(level + 1) <= points) level++;
        return level;
    }

    /**
     * Resets the player's experience and grants {@code points} from zero.
     */
    public static void setTotal(Player player, int points) {
        if (player == null) return;
        // Everything is zeroed first, so giveExp rebuilds the level and progress from the point
        // total alone.
        player.setLevel(0);
        player.setExp(0f);
        player.setTotalExperience(0);
        if (points > 0) player.giveExp(points);
    }

    /** Subtracts points from the player's total experience, never going below zero. */
    public static void take(Player player, int points) {
        if (player == null || points <= 0) return;
        setTotal(player, Math.max(0, totalOf(player) - points));
    }

    public static void give(Player player, int points) {
        if (player == null || points <= 0) return;
        setTotal(player, totalOf(player) + points);
    }
}
