/*
 * The result of a prepare: its SQL text and its parameter count.
 */
package net.lorletix.economy.lib.mariadb.util;

public interface PrepareResult {
    String getSql();

    int getParamCount();
}
