package com.hp.tis.ewo.clienttools.services.request.client.comm;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.clienttools.services.request.client.requester.CommResponseHandler;
import com.hp.tis.ewo.services.request.HTTPConstants;
import com.hp.tis.ewo.services.request.LimitedSizeCheckOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Component that performs the communication over HTTP
 * 
 */
public class HTTPCommunicationLayer
    extends CommunicationLayer
    implements HTTPConstants {

  /**
   * Collects the outcome of a one-command request; only the last response or exception reported is
   * kept.
   */
  static class MyCommResponseHandler
      implements
      CommResponseHandler {

    private Serializable singleResponse;

    private IOException singleException = null;

    public MyCommResponseHandler() {
    }

    @Override
    public void onResponse(int position, Serializable command,
        Serializable response) {
      singleResponse = response;
    }

    @Override
    public void onException(int position, Serializable command, Exception e) {
      // Wrapped so that getResponse can throw within its declared IOException, keeping the
      // original as cause.
      singleException = new IOException();
      singleException.initCause(e);
    }

    public Serializable getResponse() throws IOException {
      if (singleException != null) {
        // An exception takes precedence if both a response and an exception were reported.
        throw singleException;
      }
      return singleResponse;
    }

  }

  /**
   * If object is larger size than `this' bytes compression (if conditions are
   * right for usage)
   */
  private final static long MINIMUM_SIZE_FOR_UPSTREAM_COMPRESSION = 3500l;

  private ServiceFactory clientServices = new ServiceFactory();

  /** access URL of the application servlet */
  private final URL accessURL;

  /**
   * Constructor
   * 
   * @param url
   *          http url of the application servlet
   * @throws IOException
   */
  protected HTTPCommunicationLayer(String url) throws IOException {
    accessURL = new URL(url);
  }

  @Override
  protected void close() {
    // nothing special at close
  }

  /**
   * Creates URL connection and sends the commands, then reads the results one
   * by one. Retries as long as the user asks for it.
   * 
   * @param commands
   * @param responseHandler
   *          notified of the result or the exception of each request
   */
  @Override
  public void request(
      Serializable[] commands, CommResponseHandler responseHandler) {
    HttpURLConnection conn = null;
    Serializable result = null;
    Serializable request = null;
    int i = 0;
    do {
      try {
        // Each attempt, including every retry, opens a new connection and sends the whole batch
        // again.
        conn = clientServices.getConnection(accessURL);

        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        conn.setRequestProperty("Content-Type", "Application/Octet-Stream");

        // check whether we gzip out stream
        boolean compress = decideCompression(commands[0]);

        OutputStream outputStream;
        // Only the first command's size decides compression for the whole batch; the header lets
        // the receiver know to unzip.
        if (compress) {
          conn.setRequestProperty("x-ewa-compressed", Boolean.TRUE.toString());
          outputStream = new GZIPOutputStream(conn.getOutputStream());
        } else {
          outputStream = conn.getOutputStream();
        }

        ObjectOutputStream out = new ObjectOutputStream(outputStream);
        for (int j = 0; j < commands.length; j++) {
          out.writeObject(commands[j]);
        }
        out.flush();
        // Closing here writes the gzip trailer and completes the request body before any response
        // is read.
        out.close();

        InputStream istream = conn.getInputStream();
        // Reply compression is signalled by the same header on the response; a missing header
        // reads as false.
        if (Boolean.valueOf(conn.getHeaderField("x-ewa-compressed"))) {
          istream = new CompressedBlockInputStream(istream);
        }

        // Response classes are resolved through the first command's class loader.
        ObjectInputStream in = new CustomObjectInputStream(istream, commands[0].getClass()
            .getClassLoader());

        // Exactly one response object per command, in command order; an Exception object is a
        // failure of that command only, not of the transport.
        for (i = 0; i < commands.length; i++) {
          request = commands[i];
          result = (Serializable) in.readObject();
          if (result instanceof Exception) {
            responseHandler.onException(i, request, (Exception) result);
          } else {
            responseHandler.onResponse(i, request, result);
          }
        }

        in.close();
      } catch (Exception e) {
        // Any failure, even after some responses were delivered, asks the user whether to retry.
        int response = CommonDialog.showDetailsDialog(null, //
            "common.http.error.io.title",
            "common.http.error.io.message",
            e,
            "common.http.error.io.action",
            "common.http.error.io.type",
            null,
            null);

        // no retry
        if (response != CommonDialog.RETRY_OPTION) {
          // At this point i is the first command not answered yet.
          if (e instanceof CommunicationException) {
            responseHandler.onException(i, request, e);
          }
          UserCanceledException uce = new UserCanceledException("User canceled the retry regarding unsuccessful connection",
              0,
              conn);
          // every command not answered yet gets the cancel
          for (; i < commands.length; i++) {
            responseHandler.onException(i, commands[i], uce);
          }
          return;
        }
      }
    } while (i < commands.length); // Stop once every command is answered
  }

  /**
   * Quit sending quit to the HTTP server
   * 
   * @throws IOException
   */
  @Override
  public void sendQuit() throws IOException {
    HttpURLConnection conn = null;
    try {
      // By now quitting is via only URL
      URL quitURL = new URL(accessURL.toString() + "&quit");

      conn = clientServices.getConnection(quitURL);
      conn.setDoInput(true);
      conn.setDoOutput(false);
      conn.setUseCaches(false);

      // Send the request
      if (conn.getResponseCode() != 200) {
        throw new DeadEndException("Quit failed", conn.getResponseCode(), conn);
      }
    } catch (final Throwable t) {
      // Every failure, including a non-200 status, ends up as a plain IOException.
      throw new IOException("Quit failed");
    }
  }

  /**
   * Decides whether compression can and needs to be applied
   * 
   * @param data
   * @return
   */
  private boolean decideCompression(Serializable data) {
    // Only "off" disables compression; "on" and "auto" both go on to the size check.
    if (currentCompressionOption.equalsIgnoreCase(COMPRESSION_OFF)) {
      return false;
    }

    // object too small to use compression ?
    if (!LimitedSizeCheckOutputStream.isObjectLargerThan(data,
        MINIMUM_SIZE_FOR_UPSTREAM_COMPRESSION)) {
      return false;
    }

    return true;
  }

  @Override
  public Serializable request(Serializable command) throws IOException, Exception {
    // A fresh handler per call keeps concurrent single requests apart.
    MyCommResponseHandler commResponseHandler = new MyCommResponseHandler();
    request(new Serializable[] { command }, commResponseHandler);
    // A user cancel also ends up here, as an IOException whose cause is the UserCanceledException.
    return commResponseHandler.getResponse();
  }
}
