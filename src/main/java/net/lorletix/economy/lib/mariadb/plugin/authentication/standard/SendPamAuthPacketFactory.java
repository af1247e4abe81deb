/*
 * Factory for the type string dialog; it builds a SendPamAuthPacket.
 */
package net.lorletix.economy.lib.mariadb.plugin.authentication.standard;

import net.lorletix.economy.lib.mariadb.Configuration;
import net.lorletix.economy.lib.mariadb.HostAddress;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.economy.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {
  public String type() {
    return "dialog";
  }

  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // The authentication data and the configuration are passed on; the seed and the host address
    // are not used.
    return new SendPamAuthPacket(authenticationData, conf);
  }
}
