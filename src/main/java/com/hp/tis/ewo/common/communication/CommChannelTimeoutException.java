/*
 * Timeout variant of CommChannelException, so a catch of the base type also catches it; the
 * no-argument form carries a fixed timeout message, while the other constructors pass their
 * message or cause through unchanged.
 */
package com.hp.tis.ewo.common.communication;

/**
 * Exception for communciation channels.<br>
 */

public class CommChannelTimeoutException extends CommChannelException {
  private static final String MESSAGE = "A timeout occured on the current CommChannel communication.";

  public CommChannelTimeoutException() {
    super(MESSAGE);
  }

  public CommChannelTimeoutException(String aMessage) {
    super(aMessage);
  }

  public CommChannelTimeoutException(Throwable aCause) {
    super(aCause);
  }

  public CommChannelTimeoutException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
