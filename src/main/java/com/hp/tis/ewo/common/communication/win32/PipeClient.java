package com.hp.tis.ewo.common.communication.win32;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The client side of the named pipe is defined in the class.
 */
public class PipeClient extends PipeConstants {
    /** Logger */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(PipeClient.class);

    private String name = null;
    private int desiredAccess = GENERIC_WRITE;
    private PipeConnection pconn = null;
    private int timeout = USE_DEFAULT_WAIT;

    /**
     *  Constructs a PipeClient to connect to the specified server 
     *  using the specified access mode (either ACCESS_OUTBOUND or ACCESS_DUPLEX)
     *  and maximum wait period.
     *  @throws IllegalArgumentException if name is null or empty
     *  @throws IllegalArgumentException if access is neither ACCESS_OUTBOUND nor ACCESS_DUPLEX
     */
    public PipeClient(String inName, int inAccess, int inTimeOut) {
        // Empty and null names are both rejected before any native call is made.
        if (inName == null || inName.length() == 0) {
            throw new IllegalArgumentException(
                    "PipeServer name must be specified");
        }

        // This mapping is checked here, but the line below overwrites desiredAccess with the raw
        // access constant.
        if (inAccess == ACCESS_OUTBOUND) {
            desiredAccess = GENERIC_WRITE;
        } else if (inAccess == ACCESS_DUPLEX) {
            desiredAccess = GENERIC_READ | GENERIC_WRITE;
        } else {
            throw new IllegalArgumentException(
                    "Access must be either ACCESS_OUTBOUND or ACCESS_DUPLEX");
        }

        this.name = inName;
        // From here desiredAccess holds 2 or 3, which PipeConnection reads as the open mode.
        this.desiredAccess = inAccess;
        this.timeout = inTimeOut;
    }

    /**
     *  Connects to the pipe server, returning the newly-created
     *  PipeConnection.
     */
    public PipeConnection connect() throws IOException {
        // One connection per client; a second connect call throws instead of reconnecting.
        if (pconn == null) {
            int handle = -1;
            String sn = NAME_PREFIX + name;

            // createFile is only attempted once the server is found within the timeout; otherwise
            // handle stays -1.
            if (WinPipe.waitForPipe(sn, timeout)) {
                handle = WinPipe.createFile(sn, desiredAccess);
            }

            logger.debug("PipeClient:  handle = " + handle);

            if (handle == -1) {
                throw new IOException("cannot connect to pipe");
            }

            // false marks a client handle, so closing uses closeHandle rather than disconnect.
            pconn = new PipeConnection(handle, false, desiredAccess);
        } else {
            throw new IllegalStateException("already connected");
        }

        return pconn;
    }

    /**
     *  Returns the current connection, connecting to the server first
     *  if no connection has been made yet.
     */
    public PipeConnection getConnection() throws IOException {
        // Lazy connect: the first stream request opens the pipe.
        if (pconn == null) {
            connect();
        }

        return pconn;
    }

    /**
     * Returns the input stream of the current connection, connecting
     * to the server first if no connection has been made yet.
     */
    public InputStream getInputStream() throws IOException {
        return getConnection().getInputStream();
    }

    /**
     * Returns the output stream of the current connection, connecting
     * to the server first if no connection has been made yet.
     */
    public OutputStream getOutputStream() throws IOException {
        return getConnection().getOutputStream();
    }

    /**
     *  Closes the pipe.
     */
    public void close() throws IOException {
        if (pconn != null) {
            pconn.close();
        }
    }

    /**
     *  Mainly intended for callers from within the package.
     */
    public int getHandle() {
        // Throws NullPointerException if called before a connection exists.
        return pconn.getHandle();
    }

    /**
     * Checks for the existence of the server for up to the specified timeout.
     */
    public boolean serverExists(int timeOut) {
        // Probes the server's separate id pipe, "_" plus the name, not the data pipe itself.
        return WinPipe.waitForPipe(PipeServer.getIdName(name), timeOut);
    }
}
