/*
 * Registers the PlaceholderAPI expansion if the config allows it. It stores a status message key
 * on core and returns a plain-text status, checking first the config switch, then whether
 * PlaceholderAPI is present, then whether registration succeeds.
 */
package net.lorletix.economy.integration;

import net.lorletix.economy.EconomyCore;

import org.bukkit.Bukkit;

public final class PlaceholderBridge {

    private PlaceholderBridge() {
    }

    public static String install(EconomyCore core) {
        if (!core.settings().placeholders()) {
            core.placeholderStatusKey("eco.status-values.off-in-config");
            return "off in config";
        }
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            core.placeholderStatusKey("eco.status-values.papi-missing");
            return "absent - %shadoweconomy_...% placeholders stay unreplaced";
        }
        // Catching Throwable turns any error from building or registering the expansion into the
        // failed status, tagged with the error's simple class name, instead of letting it
        // propagate.
        try {
            EconomyExpansion expansion = new EconomyExpansion(core);
            if (expansion.register()) {
                core.placeholderStatusKey("eco.status-values.papi-registered");
                return "registered (%shadoweconomy_...%)";
            }
            core.placeholderStatusKey("eco.status-values.papi-refused");
            return "registration refused by PlaceholderAPI";
        } catch (Throwable t) {
            core.placeholderStatusKey("eco.status-values.failed", "error", t.getClass().getSimpleName());
            return "not registered: " + t.getClass().getSimpleName();
        }
    }
}
