// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

/** Sounds by their Bukkit name; configured names resolve with valueOf. */
public enum Sound {
    UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_BASS
}
