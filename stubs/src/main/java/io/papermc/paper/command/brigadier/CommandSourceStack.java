// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
