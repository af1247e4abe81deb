/*
 * An abstract socket factory that subclasses extend with a setter taking a configuration and a
 * string.
 */
package net.lorletix.economy.lib.mariadb.util;

import javax.net.SocketFactory;

import net.lorletix.economy.lib.mariadb.Configuration;

public abstract class ConfigurableSocketFactory extends SocketFactory {
  public abstract void setConfiguration(Configuration paramConfiguration, String paramString);
}
