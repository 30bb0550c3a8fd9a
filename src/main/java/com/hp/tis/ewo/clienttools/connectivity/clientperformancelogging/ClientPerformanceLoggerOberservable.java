package com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging;

/**
 * Contract for sources that report each exchange's time and byte count to a registered logger.
 */
public abstract interface ClientPerformanceLoggerOberservable
{
  public abstract void notifyLogger(long exchangeTime, long exchangedBytes);

  public abstract void registerClientPerformanceLogger(ClientPerformanceLogger logger);
}
