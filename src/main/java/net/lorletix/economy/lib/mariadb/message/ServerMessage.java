/*
 * An empty marker interface: implementers share only this type and get no methods.
 */
package net.lorletix.economy.lib.mariadb.message;

public interface ServerMessage {}
