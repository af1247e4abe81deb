// Stand-in for the Paper API (no registry serves it): only what ShadowEconomy calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
