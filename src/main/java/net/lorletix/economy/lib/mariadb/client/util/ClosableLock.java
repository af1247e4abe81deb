/*
 * A reentrant lock that works with try-with-resources: closeableLock() takes the lock and returns
 * the same instance, and close() releases it.
 */
package net.lorletix.economy.lib.mariadb.client.util;

import java.util.concurrent.locks.ReentrantLock;

public final class ClosableLock extends ReentrantLock implements AutoCloseable {
  private static final long serialVersionUID = -8041187539350329669L;

  public ClosableLock closeableLock() {
    lock();
    return this;
  }

  public void close() {
    unlock();
  }
}
