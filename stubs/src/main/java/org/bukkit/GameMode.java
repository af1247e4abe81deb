// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
