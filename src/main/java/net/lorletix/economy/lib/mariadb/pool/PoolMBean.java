/*
 * A management bean view of a pool: active, total and idle connection counts, plus the number of
 * connection requests.
 */
package net.lorletix.economy.lib.mariadb.pool;

public interface PoolMBean {
    long getActiveConnections();

    long getTotalConnections();

    long getIdleConnections();

    long getConnectionRequests();
}
