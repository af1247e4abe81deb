/*
 * A closable timeout handler whose create returns a handler for a given timeout; its close throws
 * no checked exception.
 */
package net.lorletix.economy.lib.mariadb.util.timeout;

public interface QueryTimeoutHandler extends AutoCloseable {
    QueryTimeoutHandler create(int timeout);

    void close();
}
