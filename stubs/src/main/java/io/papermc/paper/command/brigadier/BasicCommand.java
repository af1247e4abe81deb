// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {
    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) { return List.of(); }
}
