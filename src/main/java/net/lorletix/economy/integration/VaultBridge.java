/*
 * Registers a VaultEconomy adapter as Vault's Economy service when both the config and Vault's
 * presence allow it. economy holds the registered instance, which disable() unregisters.
 * registered() lets the enable handler decide whether to retry when Vault starts after this
 * plugin. Each outcome is recorded as console text, lang key and placeholder arguments.
 */
package net.lorletix.economy.integration;

import net.milkbowl.vault.economy.Economy;
import net.lorletix.economy.EconomyCore;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;

/**
 * Soft integration: only if Vault is installed. Registers ShadowEconomy as Vault's Economy
 * provider with ServicePriority.Highest through the Bukkit services manager.
 */
public final class VaultBridge {

    private final EconomyCore core;
    /**
     * Non-null only after a successful registration, and cleared by disable().
     */
    private Object economy;
    private String status = "absent";
    private String statusKey = "eco.status-values.absent";
    private Object[] statusArgs = new Object[0];

    public VaultBridge(EconomyCore core) {
        this.core = core;
    }

    private void status(String console, String key, Object... args) {
        status = console;
        statusKey = key;
        statusArgs = args;
    }

    public void enable() {
        if (!core.settings().vault()) {
            status("off in config", "eco.status-values.off-in-config");
            return;
        }
        // Only presence is checked. When Vault loads later, the plugin enable handler calls
        // enable() again.
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            status("Vault not installed - third-party plugins cannot see our money",
                    "eco.status-values.vault-missing");
            return;
        }
        try {
            VaultEconomy provider = new VaultEconomy(core);
            Bukkit.getServicesManager().register(Economy.class, provider, core.plugin(), ServicePriority.Highest);
            // Stored only after register() returns, so a throwing registration leaves registered()
            // false.
            economy = provider;
            status("registered (priority Highest, currency " + core.currencies().defaultId() + ")",
                    "eco.status-values.vault-registered", "currency", core.currencies().defaultId());
            core.logger().info("Vault: ShadowEconomy registered as the economy provider.");
        } catch (Throwable e) {
            status("not registered: " + e.getClass().getSimpleName(),
                    "eco.status-values.failed", "error", e.getClass().getSimpleName());
            core.logger().warning("Vault is installed but the provider could not be registered: " + e);
        }
    }

    public void disable() {
        if (economy == null) return;
        try {
            Bukkit.getServicesManager().unregister(Economy.class, economy);
        } catch (Throwable ignored) {
        }
        // Cleared even if unregistering threw, so registered() reports false and a later enable()
        // can register again.
        economy = null;
    }

    public boolean registered() {
        return economy != null;
    }

    public String status() {
        return status;
    }

    /** Lang key with the same content as the console status. */
    public String statusKey() {
        return statusKey;
    }

    public Object[] statusArgs() {
        return statusArgs;
    }
}
