/*
 * Factory for the type string auth_gssapi_client; it builds a SendGssApiAuthPacket for the plugin
 * lookup.
 */
package net.lorletix.economy.lib.mariadb.plugin.authentication.addon;

import net.lorletix.economy.lib.mariadb.Configuration;
import net.lorletix.economy.lib.mariadb.HostAddress;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {
  public String type() {
    return "auth_gssapi_client";
  }

  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Only the seed and the configuration are passed on; the authentication data and the host
    // address are not used.
    return new SendGssApiAuthPacket(seed, conf);
  }
}
