package com.hp.tis.ewo.common.communication;

import java.io.IOException;

/**
 * Communication channel listener for communciation channels.
 */
public interface CommChannelListener {

  /**
   * called when a message in a communication channel was sent.
   *
   * @throws CommChannelException
   *           If something goes wrong with the win32 pipe channel
   */
  public void messageSent(String message, CommChannel aChannel) throws IOException,
    CommChannelException;

}
