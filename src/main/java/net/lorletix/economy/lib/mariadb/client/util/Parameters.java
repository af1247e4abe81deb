/*
 * Contract for an indexed parameter container with lookup, presence check, assignment, size and
 * cloning.
 */
package net.lorletix.economy.lib.mariadb.client.util;

public interface Parameters {
  Parameter get(int index);

  boolean containsKey(int index);

  void set(int index, Parameter parameter);

  int size();

  Parameters clone();
}
