package com.hp.tis.ewo.common.communication.win32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 *  Holds information about the server-side implementation of a named pipe connection.
 *
 */
public class PipeServer extends PipeConstants {
    /**
     * specifies the maximum number of instances required to connect to the
     * pipe. Use this constant to specify an unlimited number of instances.
     */
    public static final int PIPE_UNLIMITED_INSTANCES = 255;

    /** default time-out of the server pipe */
    public static final int TIMEOUT_SERVERPIPE = 100;

    /**
     * The data pipe uses this name as given; the id pipe adds a leading "_".
     */
    private String name = null;

    private int maxInstances = PipeServer.PIPE_UNLIMITED_INSTANCES;

    private int defaultTimeOut = 5000;

    private int desiredAccess = ACCESS_INBOUND;

    private int outBufferSize = 512;

    private int inBufferSize = 512;

    private PipeConnection currConn = null;

    private int waitedForPipe = -1;

    private int idPipe = -1;

    // shared streams on the current instance
    private InputStream in = null;

    private OutputStream out = null;

    private boolean shutdownPending = false;

    public PipeServer(String inName, int inAccess, int inTimeOut,
            Properties inPipeProperties) {
        // Defaults are 512-byte buffers and 255 instances.
        this(inName, inAccess, 512, 512, PipeServer.PIPE_UNLIMITED_INSTANCES,
                inTimeOut, inPipeProperties);
    }

    /**
     * Constructs a named pipe server using the given parameters.
     * Multiple instances of a pipe with the same name are allowed by default,
     * unless the property MULTIPLE_INSTANCES is set to "false".
     * @param inName String value containing the pipe name.
     * @param inAccess value to be used for desired access. See ACCESS_INBOUND.
     * @param inOutBufferSize size of the output buffer.
     * @param inInBufferSize size of the input buffer.
     * @param inMaxInstances maximum number of pipe instances.
     * @param inDefaultTimeOut default time-out of the pipe.
     * @param inPipeProperties Properties which can control the multiple pipe instances.
     * @throws IllegalArgumentException java.lang.IllegalArgumentException thrown.
     */
    public PipeServer(String inName, int inAccess, int inOutBufferSize,
            int inInBufferSize, int inMaxInstances, int inDefaultTimeOut,
            Properties inPipeProperties) {

        if (inName == null || inName.length() == 0) {
            throw new IllegalArgumentException(
                    "PipeServer name must be specified");
        }

        name = inName;
        desiredAccess = inAccess;
        outBufferSize = inOutBufferSize;
        inBufferSize = inInBufferSize;
        maxInstances = inMaxInstances;
        defaultTimeOut = inDefaultTimeOut;
        boolean allowMultipleInstances = true;

        if (inPipeProperties != null) {
            String s = inPipeProperties.getProperty("MULTIPLE_INSTANCES");
            // Only a case-insensitive "false" turns off multiple instances; any other value leaves
            // them on.
            if ((s != null) && "false".equals(s.toLowerCase())) {
                allowMultipleInstances = false;
            }
        }

        // An existing id pipe means another server with this name is running.
        if (!allowMultipleInstances && exists(inDefaultTimeOut)) {
            throw new IllegalStateException(
                    "Multiple instances of same pipe name not allowd!");
        }

        // The id pipe lets clients and other servers detect this server without taking a data
        // instance.
        if (idPipe == -1) {
            idPipe = WinPipe.createNamedPipe(getIdName(), ACCESS_INBOUND,
                    PipeServer.PIPE_UNLIMITED_INSTANCES, 1, 1, TIMEOUT_SERVERPIPE);
        }
    }

    public boolean exists(int timeOut) {
        return WinPipe.waitForPipe(getIdName(), timeOut);
    }

    /**
     * Returns the current connection if there is one. Otherwise creates a
     * new pipe instance and waits for a client to connect to it.
     * @throws IOException if no client could be connected.
     */
    public PipeConnection waitForClient() throws IOException {

        if (idPipe == -1) {
            idPipe = WinPipe.createNamedPipe(getIdName(), ACCESS_INBOUND,
                    PipeServer.PIPE_UNLIMITED_INSTANCES, 1, 1, TIMEOUT_SERVERPIPE);
        }

        // Only one client is served at a time; while it stays connected, the same connection is
        // returned.
        if (getCurrConn() != null) {
            // reuse the open connection
            return currConn;
        }

        // waitedForPipe stays set during the blocking connect so that close can release it.
        waitedForPipe = createServiceInstance();

        // Zero from connect means failure, and the new instance handle is left as it is.
        if (WinPipe.connectNamedPipe(waitedForPipe) != 0) {
            int handle = waitedForPipe;
            waitedForPipe = -1;
            currConn = new PipeConnection(handle, true, desiredAccess);
            return currConn;
        } else {
            throw new IOException();
        }
    }

    /**
     * Returns an InputStream reading from the current connection. If no
     * connection is established, it waits for a new client.
     */
    public InputStream getInputStream() {

        if (in == null) {
            in = new InputStream() {

                public int read() throws IOException {
                  for (;;) {

                    if (getCurrConn() == null) {
                        currConn = waitForClient();
                    }

                    if (currConn != null) {
                        int c = currConn.getInputStream().read();
                        // At end of stream an inbound server drops the client and loops to wait
                        // for the next one; a duplex server keeps the connection for its answer
                        // and returns the end of the client's message.
                        if (c == -1) {
                            if (desiredAccess == ACCESS_INBOUND) {
                                currConn.close();
                                currConn = null;
                                continue;
                            }
                            return -1;
                        } else {
                            return c;
                        }
                    }

                    return -1;
                  }
                }

                public int read(byte pData[], int off, int len)
                        throws IOException {
                  for (;;) {

                    if (getCurrConn() == null) {
                        currConn = waitForClient();
                    }

                    if (currConn != null) {
                        int bcnt = currConn.getInputStream().read(pData, off, len);
                        if (bcnt == -1) {
                            if (desiredAccess == ACCESS_INBOUND) {
                                currConn.close();
                                currConn = null;
                                continue;
                            }
                            return -1;
                        } else {
                            return bcnt;
                        }
                    }

                    return -1;
                  }
                }

                public void close() throws IOException {
                    super.close();
                    // Only an inbound server shuts down completely when its input stream is
                    // closed.
                    if (desiredAccess == ACCESS_INBOUND) {
                        PipeServer.this.close();
                    }
                }
            };
        }

        return in;
    }

    /**
     * In duplex mode, writes data to the current instance. If no 
     * current instance exists (ie, if no client is actively
     * connected), an IOException will be thrown. Note that only 
     * one client can be actively in this mode. See also 
     * {@link #waitForClient() waitForClient}.
     */
    public OutputStream getOutputStream() {

        if (out == null) {

            out = new OutputStream() {

                public void write(int b) throws IOException {

                    // Writes never wait for a client; with none connected they fail at once.
                    if (getCurrConn() != null) {
                        currConn.getOutputStream().write(b);
                    } else {
                        throw new IOException("not connected");
                    }
                }

                public void flush() throws IOException {
                    if (getCurrConn() != null) {
                        currConn.getOutputStream().flush();
                    }
                }

                public void close() throws IOException {
                    super.close();
                    // Closing the output ends only the current client, not the server.
                    closeRequest();
                }
            };
        }

        return out;
    }

    /**
     * Closes the pipe.
     */
    public void close() throws IOException {

      // The server goes down even when ending the current client fails.
      try {
        if (getCurrConn() != null) {
            currConn.close();
        }
      } finally {

        // Set before the self-connect below, so a waiter woken by it can see the shutdown.
        shutdownPending = true;

        if (waitedForPipe != -1) {
            // connect once to release a pending wait for a client, and hang up, so that its read
            // ends too
            WinPipe.closeHandle(WinPipe.createFile(NAME_PREFIX + name, ACCESS_OUTBOUND));
        }

        if (idPipe != -1) {
            WinPipe.closeHandle(idPipe);
            idPipe = -1;
        }
      }
    }

    /**
     * Indicates whether this server is in the process of closing.
     */
    public boolean isShutdownPending() {
        return shutdownPending;
    }

    /**
     * Closes a request from a client. This method should
     * be called to end a session and close the connection. If this method 
     * has already been called, or if the connection has already been 
     * closed, this method does nothing.
     */
    public void closeRequest() throws IOException {
        if (getCurrConn() != null) {
            currConn.close();
        }

        currConn = null;
    }

    private String getIdName() {
        return NAME_PREFIX + "_" + name;
    }

    static String getIdName(String inString) {
        return NAME_PREFIX + "_" + inString;
    }

    private int createServiceInstance() {

        return WinPipe.createNamedPipe(NAME_PREFIX + name,
                desiredAccess, maxInstances, outBufferSize, inBufferSize,
                defaultTimeOut);
    }

    private PipeConnection getCurrConn() {

        // A connection whose handle was closed through its streams is dropped here.
        if ((currConn != null) && (!currConn.isConnected())) {
            currConn = null;
        }

        return currConn;
    }
}
