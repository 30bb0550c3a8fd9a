/*
 * Checked exception for channel failures; CommChannel's listener thread catches and ignores it
 * when a listener's messageSent throws it.
 */
package com.hp.tis.ewo.common.communication;

/**
 * Exception for communciation channels.<br>
 */

public class CommChannelException extends Exception {
  private static final String MESSAGE = "Something went wrong in the CommChannel communication.";

  /**
   * Without arguments, the message falls back to the generic default text.
   */
  public CommChannelException() {
    super(MESSAGE);
  }

  public CommChannelException(String aMessage) {
    super(aMessage);
  }

  public CommChannelException(Throwable aCause) {
    super(aCause);
  }

  public CommChannelException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
