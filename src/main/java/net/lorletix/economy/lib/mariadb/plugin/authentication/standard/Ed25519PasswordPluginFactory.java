/*
 * Factory for the type string client_ed25519; it builds an Ed25519PasswordPlugin.
 */
package net.lorletix.economy.lib.mariadb.plugin.authentication.standard;

import net.lorletix.economy.lib.mariadb.Configuration;
import net.lorletix.economy.lib.mariadb.HostAddress;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPluginFactory;

public class Ed25519PasswordPluginFactory implements AuthenticationPluginFactory {
  public String type() {
    return "client_ed25519";
  }

  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Only the authentication data and the seed reach the plugin; the configuration and the host
    // address are not used.
    return new Ed25519PasswordPlugin(authenticationData, seed);
  }
}
