/*
 * Contract for factories that report an authentication plugin type string and build a plugin from
 * authentication data, a seed, a configuration and a host. requireSsl defaults to false.
 */
package net.lorletix.economy.lib.mariadb.plugin;

import net.lorletix.economy.lib.mariadb.Configuration;
import net.lorletix.economy.lib.mariadb.HostAddress;

public interface AuthenticationPluginFactory {
  String type();

  AuthenticationPlugin initialize(
      String paramString, byte[] paramArrayOfByte, Configuration paramConfiguration,
      HostAddress paramHostAddress);

  default boolean requireSsl() {
    return false;
  }
}
