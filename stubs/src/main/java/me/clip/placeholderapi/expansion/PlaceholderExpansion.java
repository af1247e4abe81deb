// Stand-in for the PlaceholderAPI API (no registry serves it): only what ShadowEconomy calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** register() hands the expansion to the stand-in server, which fills %identifier_params%. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() {
        return getIdentifier() != null && canRegister() && Bukkit.getServer().registerExpansion(this);
    }
}
