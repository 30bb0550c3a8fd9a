package com.hp.tis.ewo.clienttools.xcore.streams;

import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLogger;
import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLoggerOberservable;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This output stream forwards the write operations to the stream specified in its
 * {@link ByteCountOutputStream#ByteCountOutputStream(OutputStream)}-constructor. The
 * bytes written are counted.
 */

public class ByteCountOutputStream extends OutputStream implements
  ClientPerformanceLoggerOberservable {
  /**
   * Null when built with the no-argument constructor; then only counting happens and no logger is
   * notified.
   */
  private final OutputStream forwardingStream;

  private long bytes = 0;

  private ClientPerformanceLogger clientPerformanceLogger = null;

  /**
   * Default constructor not forwarding data but counting only.
   */
  public ByteCountOutputStream() {
    this.forwardingStream = null;
  }

  /**
   * @param forwardingStream
   *          All data written to this {@code ByteCountOutputStream} will be
   *          forwarded to {@code forwardingStream}.
   */
  public ByteCountOutputStream(OutputStream forwardingStream) {
    this.forwardingStream = forwardingStream;
  }

  @Override
  public void write(int b) throws IOException {
    if (forwardingStream != null) {
      // Only the time spent in the forwarding write is measured, per call.
      final long startTime = System.currentTimeMillis();

      forwardingStream.write(b);

      notifyLogger(System.currentTimeMillis() - startTime, 1);
    }
    // Counted whether or not a forwarding stream exists.
    bytes += 1;
  }

  @Override
  public void close() throws IOException {
    // Without a forwarding stream, close and flush do nothing.
    if (forwardingStream != null)
      forwardingStream.close();
  }

  @Override
  public void flush() throws IOException {
    if (forwardingStream != null)
      forwardingStream.flush();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    if (forwardingStream != null) {
      final long startTime = System.currentTimeMillis();

      forwardingStream.write(b, off, len);

      // Reports len even if the forwarding write consumed fewer bytes.
      notifyLogger(System.currentTimeMillis() - startTime, len);
    }
    bytes += len;
  }

  @Override
  public void write(byte[] b) throws IOException {
    if (forwardingStream != null) {
      final long startTime = System.currentTimeMillis();

      forwardingStream.write(b);

      notifyLogger(System.currentTimeMillis() - startTime, b.length);
    }
    bytes += b.length;
  }

  /**
   * @return Number of bytes written to the given {@code OutputStream}.
   */
  public long getByteCount() {
    return bytes;
  }

  @Override
  public void notifyLogger(long elapsedTime, long exchangedBytes) {
    if (clientPerformanceLogger != null) {
      // Passes the running total, not the exchangedBytes argument, so the logger sees cumulative
      // bytes written so far.
      clientPerformanceLogger.update(elapsedTime, bytes, this);
    }
  }

  @Override
  public void registerClientPerformanceLogger(ClientPerformanceLogger logger) {
    this.clientPerformanceLogger = logger;
  }
}
