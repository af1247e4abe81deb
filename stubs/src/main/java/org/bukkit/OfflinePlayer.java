// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    Player getPlayer();
}
