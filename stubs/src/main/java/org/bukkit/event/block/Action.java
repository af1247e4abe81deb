// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR }
