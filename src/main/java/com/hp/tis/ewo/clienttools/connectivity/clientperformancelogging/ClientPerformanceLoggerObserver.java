package com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging;

/**
 * Callback that receives an exchange's time, byte count and reporting object.
 */
public abstract interface ClientPerformanceLoggerObserver
{
  public abstract void update(long exchangeTime, long exchangedBytes, Object observableObject);
}
