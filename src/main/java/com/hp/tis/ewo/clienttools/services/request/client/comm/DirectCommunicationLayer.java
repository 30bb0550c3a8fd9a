package com.hp.tis.ewo.clienttools.services.request.client.comm;

import com.hp.tis.ewo.clienttools.services.request.client.requester.CommResponseHandler;
import com.hp.tis.ewo.services.request.ApplicationSpecificServerStandalone;

import java.io.IOException;
import java.io.Serializable;

/**
 * Direct communication layer that directly makes the request to an
 * {@link ApplicationSpecificServerStandalone} instance.
 * 
 */
public class DirectCommunicationLayer extends CommunicationLayer {

  final ApplicationSpecificServerStandalone applicationSpecificServer;

  /**
   * @param url
   */
  public DirectCommunicationLayer(String url) {
    super();
    // Strips the six-character "class:" prefix, for example "class:a.b.Server" becomes
    // "a.b.Server".
    String className = url.substring(6);
    try {
      // The class needs a public no-argument constructor and must implement
      // ApplicationSpecificServerStandalone, otherwise the cast fails and is reported as an
      // instantiation problem.
      applicationSpecificServer = (ApplicationSpecificServerStandalone) Class.forName(className).newInstance();
    } catch (Exception e) {
      throw new IllegalArgumentException("Class instanciation problem: "
          + className);
    }
  }

  @Override
  protected void close() {
    // nothing special to do
  }

  /**
   * Iterates the commands invoking them one by one.
   * 
   * @param commands
   * @param responseHandler
   *          notified of the result or the exception of each request
   */
  @Override
  public void request(
      Serializable[] commands, CommResponseHandler responseHandler) {
    // Commands run in array order on the caller's thread; a failing command is reported and the
    // remaining ones still run.
    for (int i = 0; i < commands.length; i++) {
      Serializable item = commands[i];
      try {
        responseHandler.onResponse(i, item, request(item));
      } catch (Exception e) {
        responseHandler.onException(i, item, e);
      }
    }
  }

  @Override
  public Serializable request(Serializable command) throws Exception {
    return applicationSpecificServer.request(command).getPayload();
  }

  @Override
  public void sendQuit() throws IOException {
    // do nothing!
  }

}
