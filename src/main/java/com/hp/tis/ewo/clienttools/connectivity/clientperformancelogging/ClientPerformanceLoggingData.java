/*
 * Running counters for one reporting interval: bytes sent and received, request count and
 * accumulated response time, plus the interval length and the time of the last report.
 */
package com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging;

public class ClientPerformanceLoggingData
{
  /**
   * Interval in milliseconds, compared against System.currentTimeMillis differences.
   */
  private long logging_interval = 30000L;
  private long receivedBytes = 0L;
  private long sendBytes = 0L;
  private long numberOfRequests = 0L;
  private long uploadBandwith = 0L;

  private long responseTime = 0L;

  private long reportLastTimeSend = 0L;

  public long getNumberOfRequests() {
    return this.numberOfRequests;
  }

  protected ClientPerformanceLoggingData()
  {
  }

  public long getLogging_interval()
  {
    return this.logging_interval;
  }

  public void setLogging_interval(long logging_interval)
  {
    this.logging_interval = logging_interval;
  }

  public long getReceivedBytes()
  {
    return this.receivedBytes;
  }

  public long getSendBytes()
  {
    return this.sendBytes;
  }

  public long getNumberRequests()
  {
    return this.numberOfRequests;
  }

  public long getUploadBandwith()
  {
    return this.uploadBandwith;
  }

  /**
   * Integer division, for example 50000 bytes over 200 gives 250; zero response time returns 0
   * instead of dividing by zero.
   */
  public long getDownloadBandwith()
  {
    if (this.responseTime != 0L) {
      return this.receivedBytes / this.responseTime;
    }
    return 0L;
  }

  public long getResponseTime()
  {
    return this.responseTime;
  }

  public void addResponseTime(long medianResponseTime)
  {
    this.responseTime += medianResponseTime;
  }

  /**
   * Each reported output counts as one request.
   */
  public void addOutputBytes(long bytes) {
    this.sendBytes += bytes;
    this.numberOfRequests += 1L;
  }

  public void addInputBytes(long bytes) {
    this.receivedBytes += bytes;
  }

  /**
   * responseTime is not cleared, so it keeps accumulating across resets.
   */
  protected void resetLoggingData() {
    this.numberOfRequests = 0L;
    this.receivedBytes = 0L;
    this.sendBytes = 0L;
    this.reportLastTimeSend = System.currentTimeMillis();
  }

  /**
   * reportLastTimeSend starts at 0, so the first check returns true. After a reset it returns true
   * once more than logging_interval ms (30000 by default) have passed.
   */
  public boolean isLogintervalPassed() {
    if (System.currentTimeMillis() - this.reportLastTimeSend > this.logging_interval) {
      return true;
    }
    return false;
  }
}
