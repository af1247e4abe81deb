/*
 * Contract for byte-array scalar operations: a one-argument reduce and a three-argument
 * multiplyAndAdd, each returning bytes.
 */
package net.lorletix.economy.lib.mariadb.plugin.authentication.standard.ed25519.math;

public interface ScalarOps {
  byte[] reduce(byte[] paramArrayOfbyte);

  byte[] multiplyAndAdd(byte[] paramArrayOfbyte1, byte[] paramArrayOfbyte2, byte[] paramArrayOfbyte3);
}
