/*
 * Signals that a channel cannot be set up: CommChannel's constructor throws it when the server
 * pipe already exists or when no server answers a client within the timeout.
 */
package com.hp.tis.ewo.common.communication;

/**
 * Exception for communciation channels.<br>
 */

public class CommChannelExistsException extends CommChannelException {
  private static final String MESSAGE = "A channel with the same properties already exists.";

  public CommChannelExistsException() {
    super(MESSAGE);
  }

  public CommChannelExistsException(String aMessage) {
    super(aMessage);
  }

  public CommChannelExistsException(Throwable aCause) {
    super(aCause);
  }

  public CommChannelExistsException(String aMessage, Throwable aCause) {
    super(aMessage, aCause);
  }
}
