package com.hp.tis.ewo.common.communication;

import com.hp.tis.ewo.common.communication.win32.Citrix;
import com.hp.tis.ewo.common.communication.win32.PipeClient;
import com.hp.tis.ewo.common.communication.win32.PipeConnection;
import com.hp.tis.ewo.common.communication.win32.PipeConstants;
import com.hp.tis.ewo.common.communication.win32.PipeServer;
import com.hp.tis.ewo.common.win32.TerminalServer;
import com.hp.tis.ewo.emulation.Autoline8_2;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Communication channel is a pipe channel. If a channel is a server channel it
 * is the server side of the pipe channel. A client is able to write messages to the
 * server channel, the only input of a client is the answer of the server after a client
 * wrote a message to a channel.
 */
public class CommChannel {

  private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(CommChannel.class);

  public static final int CHANNEL_TYPE_WIN32_PIPE = 1;
  public static final int USE_DEFAULT_WAIT = 0;

  protected String name = null;

  /**
   * use session Specific SuffixName.
   */
  protected String sessionSafeName = null;

  protected boolean isServer = false;
  protected boolean isDuplex = false;

  protected static final String charset = "UTF-8";

  protected List<CommChannelListener> listeners = null;

  protected PipeServer pipeServer = null;
  protected PipeClient pipeClient = null;

  protected volatile Thread listenerThread;

  protected Thread citrixListenerThread;

  protected Autoline8_2 autolineEmulation = new Autoline8_2();

  protected boolean isBridgePipeOpen = false;

  protected StringBuffer receiveBuffer = null; // Receivebuffer for reading String over
                                               // channel

  /**
   * If the calling process is running as a Citrix channel app, a channel to comm to to
   * server needs to be opened.
   */
  private Citrix citrix = null;

  /**
   * Has the channel been closed?
   */
  private boolean isClosed = false;
  private Thread pipeThread = null; // used for receiving messages from normal OS pipes
  private Thread bridgeThread = null; // used for receiving messages over citrix bridge
  private IOException readError = null; // the failure of the pipe reader, thrown by readString

  /**
   * Creates a server or a client pipe channel. A client channel needs an existing
   * server channel to connect to. <br>
   * Public API Method.
   *
   * @param aName
   *          String: name of the channel that should be created.
   * @param isServerChannel
   *          boolean, defines if the server should have a server chanel. Server channel
   *          means if this channel should contain the server side of the pipe or the
   *          cleint side of the pipe.
   * @param isDuplex
   *          boolean, defines if the channel can send and receive messages.
   * @param timeout
   *          int, time to wait for the server to connect.
   * @param aChannelType
   *          int, id of the type of the channel (only Win32PipeChannel is supported).
   * @param theProperties
   *          properties passed to the pipe server.
   * @throws CommChannelExistsException
   *           if no server channel exists for a client channel or if a user tries to
   *           create a second server channel with the same properties. Only one channel
   *           can be created with the same properties, if you want more then you have to
   *           set the multipleInstance value for the channel. This multipleInstance value
   *           is used for all communication interfaces.
   */
  public CommChannel(String aName, boolean isServerChannel, boolean isDuplex,
    int timeout, int aChannelType, Properties theProperties)
    throws CommChannelExistsException {
    this(aName, isServerChannel, isDuplex, timeout, aChannelType, true, theProperties);
  }

  /**
   * The name must be non-null and the type must be CHANNEL_TYPE_WIN32_PIPE, otherwise
   * IllegalArgumentException is thrown.
   */
  public CommChannel(String aName, boolean isServerChannel, boolean isDuplex,
    int timeout, int aChannelType, boolean isMakeSessionSafe,
    Properties theProperties) throws CommChannelExistsException {
    // first check
    if (aName == null) {
      throw new IllegalArgumentException("no channel name specified");
    }
    if (aChannelType != CHANNEL_TYPE_WIN32_PIPE) {
      throw new IllegalArgumentException("channel type not supported");
    }

    isServer = isServerChannel;
    this.isDuplex = isDuplex;
    name = aName;

    sessionSafeName = aName;
    if (isMakeSessionSafe) {
      long sessionId = TerminalServer.getInstance().getSessionId();
      // Example: name "WIS-Net" in session 3 becomes "WIS-Net-3", so each terminal session gets
      // its own pipe.
      sessionSafeName += "-" + sessionId;
    }

    if (isServer) {
      if (autolineEmulation != null) {
        if (autolineEmulation.isActive() && aName.toLowerCase().startsWith("wis")) {
          // Present a fake window for the active Autoline emulation
          autolineEmulation.createFakeWindow(aName);
        }
      }

      try {
        // The mode argument is 3 for duplex and 1 otherwise; the client side below uses 2 when not
        // duplex.
        pipeServer = new PipeServer(sessionSafeName, (isDuplex ? PipeConstants.ACCESS_DUPLEX
                                                              :
                                                              PipeConstants.ACCESS_INBOUND), timeout,
          theProperties);
      } catch (IllegalStateException ex) {
        // PipeServer signals an existing pipe of the same name with IllegalStateException, turned
        // into the checked exception here.
        throw new CommChannelExistsException(
          "Server Pipe already exists. Not allowed when MULTIPLE_INSTANCES is set to false!");
      } /* Catch Exception for Duplicate Instance... */

      // Open citrix handling, if running on citrix
      if (Citrix.isICASessionWithBridgeEnabled()) {
        logger.info("Running inside a Citrix ICA Session with Bridge enabled!");
        try {
          // Only names starting with "wis" or "epc" (any case) open a Citrix bridge pipe; other
          // names get none even inside a bridge session.
          if (aName.toLowerCase().startsWith("wis")) {
            citrix = new Citrix("WIS");
            isBridgePipeOpen = citrix.openNamedPipe();
            logger.info("Opened additional WIS Pipe in ICA Session. Result: "
                        + isBridgePipeOpen);
          }
          else if (aName.toLowerCase().startsWith("epc")) {
            citrix = new Citrix("EPC");
            isBridgePipeOpen = citrix.openNamedPipe();
            logger.info("Opened additional EPC Pipe in ICA Session. Result: "
                        + isBridgePipeOpen);
          }
        } catch (Exception e) {
          // A failure to open the bridge is only printed; the channel still works over the normal
          // pipe.
          e.printStackTrace();
        }
      }
      else {
        logger.info("Running inside a Non-Bridge environment.");
      }
    }
    // client
    else {
      pipeClient = new PipeClient(sessionSafeName, (isDuplex ? PipeConstants.ACCESS_DUPLEX
                                                            :
                                                            PipeConstants.ACCESS_OUTBOUND), timeout);
      // A client fails at construction unless a server is found within the timeout.
      if (!pipeClient.serverExists(timeout)) {
        throw new CommChannelExistsException(
          "No server channel found where this client pipe could connect to.");
      }
    }

    // When shutting down a JRE VM, close the Citrix channel, if open.
    java.lang.Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {

          // Attempt to shutdown everything before exit
          if (isBridgePipeOpen) {
            logger.debug("Trying to close Citrix Channel now...");
            boolean closed = citrix.closeNamedPipe();
            logger.debug("...Successfully closed Channel: " + closed);
          }

        } catch (final Throwable e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * Returns if this channel is a server channel or not Public API Method.
   */
  public boolean isServerChannel() {
    return this.isServer;
  }

  /**
   * Returns the name of the channel Public API Method.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns the Session Safe name of the channel Public API Method.
   */
  public String getSessionSafeName() {
    return this.sessionSafeName;
  }

  /**
   * Returns the current Win32 pipe input stream, regardless whether it is a server or
   * a client.
   */
  public InputStream getInputStream() throws IOException {
    return this.isServer ? pipeServer.getInputStream() : pipeClient.getInputStream();
  }

  /**
   * Returns the current Win32 pipe output stream, regardless whether it is a server or
   * a client.
   */
  public OutputStream getOutputStream() throws IOException {
    return this.isServer ? pipeServer.getOutputStream() : pipeClient.getOutputStream();
  }

  /**
   * Writes a message to the pipe channel.
   */
  public void write(String aMessage) throws IOException {
    byte[] bytes = aMessage.getBytes(charset);
    OutputStream out = this.isServer ? pipeServer.getOutputStream() : pipeClient
      .getOutputStream();
    out.write(bytes);
    // The stream is closed after every message; the reader on the other side reads until end of
    // stream, so closing marks the end of one message.
    out.close();
  }

  /**
   * Simple support for synchronous Request/Response using client/server pattern. In
   * normal operation they should still wait for each other sending response. So if the
   * client is waiting for a response, then receiving a message will signal that the
   * "expected response" has been received.
   *
   * @throws IOException
   */
  @SuppressWarnings("synthetic-access")
  public synchronized String readString() throws IOException {
    // Clear our variable
    receiveBuffer = new StringBuffer();

    /* See if we must startup reader for the connection */

    // Read from Win32 NamedPipe
    // Start a reader thread that ends as soon as it has received a message.
    if (pipeThread == null || !(pipeThread.isAlive())
    ) {

      pipeThread = new Thread(new Runnable() {

        @Override
        @SuppressWarnings("synthetic-access")
        public synchronized void run() {

          logger.debug("Started Thread to listen for normal pipe commands");

          InputStream in = null;
          String message = null;
          try {
            // No read is attempted once the server is shutting down; the caller is woken with
            // nothing.
            if (pipeServer != null && pipeServer.isShutdownPending()) {
              logger
                .debug("Pipe server is going down, so returning - avoiding to read.");
              return;
            }

            if (isServer) {
              // A server waits for one client connection per message and reads that connection up
              // to end of stream.
              PipeConnection pconn = pipeServer.waitForClient();
              in = pconn.getInputStream();
            }
            else {
              in = pipeClient.getInputStream();
            }
            if (in != null) {
              // The whole message is decoded at once, so a character split between two reads stays
              // whole.
              ByteArrayOutputStream bytesIn = new ByteArrayOutputStream();
              byte[] bytes = new byte[256];
              int bcnt;
              while ((bcnt = in.read(bytes)) >= 0) {
                bytesIn.write(bytes, 0, bcnt);
              }
              in.close();
              message = bytesIn.toString(charset);

              logger
                .debug("Received message on normal pipe, now notifying sleeping process. Msg: "
                       + message);
            }
          } catch (IOException ex) {
            logger.debug("Exception occurred on receiving a message on the channel: "
                         + ex);
            readError = ex;
          } finally {
            // Now notify the caller, also after a failure or when the server goes down
            synchronized (CommChannel.this) {
              // Must be inside the lock on the channel, which readString releases while in wait.
              // The message is handed over whole; this reader is done: the next readString starts
              // a new one.
              if (message != null) {
                receiveBuffer.append(message);
              }
              pipeThread = null;
              try {
                CommChannel.this.notify();
              } catch (Exception ex) {

              }
            }
          }
        }
      });

      logger.debug("Starting pipeThread.");
      readError = null;
      pipeThread.setDaemon(true);
      pipeThread.start();
    }

    /* Now lets do the same for a bridge channel */
    if (this.bridgeThread == null
        || !(this.bridgeThread.isAlive()) && Citrix.isICASessionWithBridgeEnabled()) {

      this.bridgeThread = new Thread(new Runnable() {
        @Override
        @SuppressWarnings("synthetic-access")
        public synchronized void run() {
          if (isBridgePipeOpen) {
            logger.debug("Started Thread to listen for VC pipe commands");

            // read from APIPipe
            String msg = null;
            msg = citrix.readEWANAPIChannel();
            // The bridge thread appends to the same buffer, so messages arriving on both channels
            // can be mixed.
            receiveBuffer.append(msg);

            logger
              .info("Received message on VC pipe, now notifying sleeping process. Msg: "
                    + receiveBuffer.toString());

            // Now notify the caller
            synchronized (CommChannel.this) {
              try {
                CommChannel.this.notify();
              } catch (Exception ex) {
                // Nothing to do here
              }
            }
          }
        }
      });

      logger.debug("Starting bridgeThread.");
      bridgeThread.setDaemon(true);
      bridgeThread.start();
    }

    // ////////////////////////////////////////////////////////////////
    // Check return
    // ////////////////////////////////////////////////////////////////

    // Wait for this thread to receive a value from ANY of the two threads started above
    try {
      logger.info("Waiting for data on the receive buffer.");
      // Waits until the pipe reader is done or the bridge has a message, so a message received
      // before this point is not missed and one still arriving is not cut short; there is no
      // timeout.
      while (receiveBuffer.length() == 0 && pipeThread != null) {
        wait();
      }
    } catch (Exception ex) {
      // Nothing to do here
    }

    // Nothing came: the reader failed, or the server is going down (null).
    if (receiveBuffer.length() == 0) {
      if (readError != null) {
        throw readError;
      }
      if (pipeServer != null && pipeServer.isShutdownPending()) {
        return null;
      }
    }

    // Send back result of what has been written, caller will handle it appropriately.
    logger.info("Woke up with message: " + receiveBuffer.toString());
    return receiveBuffer.toString();
  }

  /**
   * Adds a communication channel listener to this channel. This method can only be
   * invoked on server channels.
   */
  public void addChannelListener(CommChannelListener aListener) throws IOException {
    logger.info("Registering Communication Listener");

    if (this.isServer) {

      if (this.listeners == null) {
        this.listeners = new ArrayList<>();
      }
      synchronized (this.listeners) {
        this.listeners.add(aListener);
      }
      // One listener thread serves all listeners; it loops on readString until the server shuts
      // down.
      if (listenerThread == null) {

        // Start the listener thread
        listenerThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // Wait for a connection and then for data on the connection.
            String msg = null;
            while (!pipeServer.isShutdownPending()) {
              try {
                msg = readString();
              } catch (IOException ex) {
                // After a read error nothing is passed to the listeners.
                logger.error(ex, ex);
                continue;
              }
              // Nothing more comes when the server goes down, and a thread that
              // removeChannelListener has let go ends here.
              if (msg == null || listenerThread != Thread.currentThread()) {
                break;
              }

              // notify all listeners about the message received
              if (listeners != null) {
                // Listeners are notified from a copy so that adding or removing a listener during
                // delivery does not disturb the iteration.
                ArrayList<CommChannelListener> copy = new ArrayList<>();
                synchronized (listeners) {
                  copy.addAll(listeners);
                }
                Iterator<CommChannelListener> it = copy.iterator();
                while (it.hasNext()) {
                  CommChannelListener listener = it.next();
                  try {
                    listener.messageSent(msg, CommChannel.this);
                  } catch (IOException ex) {
                    // ignored
                  } catch (CommChannelException ex) {
                    // ignored
                  }
                }
              }
            }
          }
        });
        listenerThread.setDaemon(true);
        listenerThread.start();

      }
    }
    else {
      // Only server channels accept listeners.
      throw new UnsupportedOperationException(
        "Cannot add a listener to a client channel");
    }
  }

  /**
   * Closes the channel. This method can be used by server and client channels Public API
   * Method. If the channel has already been closed nothing happens.
   *
   * @throws IOException
   *           If something goes wrong with the win32 pipe channel
   */
  public void close() throws IOException {
    // A second call does nothing.
    if (isClosed == false) {
      logger.info("Closing CommunicationChannel");

      // Attempt to shutdown everything before exit
      if (this.isBridgePipeOpen) {
        logger.debug("Trying to close Citrix Channel now...");
        boolean closed = this.citrix.closeNamedPipe();
        logger.debug("...Successfully closed Channel: " + closed);
      }

      logger.debug("Closing fake window");
      if (autolineEmulation != null) {
        autolineEmulation.closeFakeWindow();
      }

      // close the channel
      if (pipeServer != null) {
        logger.debug("Closing pipe server...");
        pipeServer.close();
        logger.debug("...Closed pipe server");
      }
      if (pipeClient != null) {
        logger.debug("Closing pipe client...");
        pipeClient.close();
        logger.debug("...Closed pipe client");
      }

      /* Now set shutdown to true */
      isClosed = true;
    }
  }

  /**
   * Removes a communication channel listener. This method can only be called on a server
   * channel.
   */
  public void removeChannelListener(CommChannelListener aListener) {
    if (this.listeners == null) {
      return;
    }

    // Removal is not done under the lock on the list, unlike add.
    this.listeners.remove(aListener);

    // if there are no listeners anymore then we can remove the listener thread here.
    if (this.listeners.size() == 0 && listenerThread != null) {
      // The interrupt wakes the thread from its wait in readString, and it ends as it is no longer
      // the listener thread; the pipe reader it started serves the next readString.
      Thread stopped = listenerThread;
      listenerThread = null;
      stopped.interrupt();
    }
  }

  /**
   * Finalizer at object destruction (only needed for internal use).
   */
  @Override
  protected void finalize() throws Throwable {
    try {

      if (autolineEmulation != null) {
        autolineEmulation.closeFakeWindow();
      }

    } finally {
      super.finalize();
    }
  }
}
