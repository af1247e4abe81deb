// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    void sendMessage(String message);
}
