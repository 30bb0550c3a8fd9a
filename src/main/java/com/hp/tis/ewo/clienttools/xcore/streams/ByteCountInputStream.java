package com.hp.tis.ewo.clienttools.xcore.streams;

import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLogger;
import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLoggerOberservable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps another stream, counting bytes read and reporting elapsed time plus server time to a
 * registered logger once end of stream is reached.
 */
public class ByteCountInputStream extends java.io.InputStream implements
  ClientPerformanceLoggerOberservable {

  private final InputStream forwardingStream;

  private long timeSpendOnServer = 0;
  private long bytes = 0;

  private long responseReadingStartTime = 0;

  private ClientPerformanceLogger clientPerformanceLogger = null;
  private long responseTime = 0;

  private boolean firstByteRead = false;

  public ByteCountInputStream(InputStream forwardingStream) {
    this.forwardingStream = forwardingStream;
  }

  /**
   * @return Number of bytes read from the given {@code InputStream}.
   */
  public long getByteCount() {
    return bytes;
  }

  /**
   * Read from the forwarding stream, and count responses on every read. Time starts
   * from reading first byte until the end of the stream.
   */
  @Override
  public int read() throws IOException {
    int value = 0;

    // The clock starts on the first read call, not at construction, so time before reading begins
    // is excluded.
    if (!firstByteRead) {
      responseReadingStartTime = System.currentTimeMillis();
      firstByteRead = true;
    }
    // Each read that returns -1 notifies the logger again, so repeated reads past the end report
    // repeatedly with a growing elapsed time.
    if ((value = this.forwardingStream.read()) == -1) {
      // Example: started at 1000 ms, end seen at 1250 ms, server time 40 gives a responseTime of
      // 290.
      this.responseTime = System.currentTimeMillis() - this.responseReadingStartTime
        + this.timeSpendOnServer;
      notifyLogger(responseTime, getByteCount());
    }
    else {
      // The lock object is new on every call, so no two threads ever share it.
      final Object lock = new Object();
      synchronized (lock) {
        this.bytes++;
      }
    }
    return value;
  }

  /**
   * Closes the wrapped stream, which releases the connection it reads from.
   */
  @Override
  public void close() throws IOException {
    this.forwardingStream.close();
  }

  @Override
  public void registerClientPerformanceLogger(ClientPerformanceLogger logger) {
    this.clientPerformanceLogger = logger;
  }

  @Override
  public void notifyLogger(long elapsedTime, long exchangedBytes) {
    if (this.clientPerformanceLogger != null)
      this.clientPerformanceLogger.update(elapsedTime, exchangedBytes, this);
  }

  /**
   * Set time spend on server
   */
  public void setTimeSpendOnServer(long timeSpendOnServer) {
    // Added into responseTime only when end of stream is reached, so it must be set before then to
    // count.
    this.timeSpendOnServer = timeSpendOnServer;
  }

}
