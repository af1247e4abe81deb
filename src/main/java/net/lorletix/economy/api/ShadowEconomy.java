package net.lorletix.economy.api;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Tiny entry point: {@code ShadowEconomy.get()} returns the registered API or null. */
public final class ShadowEconomy {

    private ShadowEconomy() {}

    public static ShadowEconomyAPI get() {
        // No registration means ShadowEconomy is absent or not enabled, so callers get null
        // instead of an exception.
        RegisteredServiceProvider<ShadowEconomyAPI> rsp =
                Bukkit.getServicesManager().getRegistration(ShadowEconomyAPI.class);
        return rsp == null ? null : rsp.getProvider();
    }

    /** True when ShadowEconomy is enabled on this server. */
    public static boolean available() {
        return get() != null;
    }
}
