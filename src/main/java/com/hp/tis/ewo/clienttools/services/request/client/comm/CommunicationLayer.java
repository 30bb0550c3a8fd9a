package com.hp.tis.ewo.clienttools.services.request.client.comm;

import com.hp.tis.ewo.clienttools.services.request.client.requester.CommResponseHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface of a communication layer, currently implemented for HTTP and direct
 * connection <br>
 * 
 */
public abstract class CommunicationLayer {

  /**
   * One shared layer per exact url string; only touched inside the synchronized getInstance.
   */
  private static Map<String, CommunicationLayer> instances = new HashMap<String, CommunicationLayer>(1);

  /**
   * Is the gzip compression of the stream out of question?
   */
  public static final String COMPRESSION_OFF = "off";

  public static final String COMPRESSION_AUTO = "auto";

  public static final String COMPRESSION_ON = "on";

  /**
   * Current compression option, automatic by default
   */
  String currentCompressionOption = COMPRESSION_AUTO;

  protected abstract void close();

  /**
   * Iterates the commands, arrayresultListener is notified of the results when
   * available
   * 
   * @param commands
   * @param arrayResultListener
   */
  public abstract void request(
      Serializable[] commands,
      CommResponseHandler arrayResultListener);

  public abstract Serializable request(Serializable command) throws IOException,
      Exception;

  /**
   * Send quit request to the server, so that it may be asynchronously closed.
   */
  public abstract void sendQuit() throws IOException;
  
  /**
   * Returns an instance of the communication layer
   * 
   * @param url or "class"
   * @return
   * @throws IOException
   */
  public static synchronized CommunicationLayer getInstance(String url) throws IOException {
    if (url == null) {
      throw new IllegalArgumentException("The instance url is not specified");
    }
    // Lookup is by the full string, so two spellings of the same address create two separate
    // layers.
    CommunicationLayer anInstance = instances.get(url);
    if (anInstance == null) {
      // Any url starting with "http" matches, which includes "https".
      if (url.startsWith("http")) {
        anInstance = new HTTPCommunicationLayer(url);
      } else if (url.startsWith("class:")) {
        anInstance = new DirectCommunicationLayer(url);
      } else {
        throw new IllegalArgumentException("Illegal instance url: " + url);
      }
      // A constructor that throws never reaches this point, so nothing is cached and the next call
      // for the url tries again.
      instances.put(url, anInstance);
    }
    return anInstance;
  }

  /**
   * Returns a new array on each call, so callers may change it freely.
   */
  public static String[] getCompressionOptions() {
    return new String[] { COMPRESSION_ON, COMPRESSION_AUTO, COMPRESSION_OFF };
  }
}
