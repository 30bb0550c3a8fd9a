package com.hp.tis.ewo.common.win32;

/**
 * Checked exception declared by RegistryKey operations.
 */
public class RegistryException extends Exception {
  public RegistryException(String aCause) {
    super(aCause);
  }
}
