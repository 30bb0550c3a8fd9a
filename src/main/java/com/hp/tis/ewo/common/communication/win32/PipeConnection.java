package com.hp.tis.ewo.common.communication.win32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  The class establishes a connection and the direction of information flow.
 *  It wraps a pipe handle and provides block-based input and output streams.
 *
 */
public class PipeConnection {
    /**
     * Pending flags are bit masks: IN is 1, OUT is 2, and IO is 3, both at once.
     */
    private static final int PENDING_NONE = 0;

    private static final int PENDING_IN = 1;

    private static final int PENDING_OUT = 2;

    private static final int PENDING_IO = 3;

    private int handle;

    // determines if the pipe was opened with CreateNamedPipe or CreateFile
    private boolean isPipeHandle;

    private InputStream in = null;

    private OutputStream out = null;

    private int ioPending = PipeConnection.PENDING_NONE;

    /**
     * A single zero byte is a block of length zero, which the reader takes as end of stream.
     */
    private static byte[] EOF = { '\0' };

    /**
     * Constructor.
     */
    public PipeConnection(int inHandle, boolean isPipeHandle, int openMode) {
        // An unknown mode leaves ioPending at NONE, so both stream getters throw.
        if (openMode == PipeConstants.ACCESS_DUPLEX) {
            ioPending = PipeConnection.PENDING_IO;
        } else if (openMode == PipeConstants.ACCESS_INBOUND) {
            ioPending = PipeConnection.PENDING_IN;
        } else if (openMode == PipeConstants.ACCESS_OUTBOUND) {
            ioPending = PipeConnection.PENDING_OUT;
        }

        handle = inHandle;
        this.isPipeHandle = isPipeHandle;
    }

    /**
     * Returns an InputStream for reading data from the pipe.
     * @throws IOException if it's already been closed or was created with ACCESS_OUTBOUND.
     */
    public InputStream getInputStream() throws IOException {
        // Fails once the handle is closed or input was never enabled for this mode.
        if ((handle == -1) || ((ioPending & PipeConnection.PENDING_IN) == 0)) {
            throw new IOException();
        }

        if (in == null) {
            in = new InputStream() {
                // Each block carries at most 254 payload bytes, because the writer sends at most
                // 255 bytes including one length byte.
                private byte[] buffer = new byte[255];

                private int buffered = 0;

                private int pos = 0;

                private int chunkSize = 0;

                public int read() throws IOException {
                    // return buffered data first
                    if (pos < buffered) {
                        return buffer[pos++] & 0xFF;
                    } else if (chunkSize == 0) {
                        // no more data or error, we need to get a new block
                        // The first byte (buffer[0]) is the block length
                        int nRead = WinPipe.read(handle, buffer, 1);
                        if (nRead == 1) {
                            chunkSize = buffer[0];
                            // The byte is signed, so lengths above 127 come back negative; for
                            // example -2 becomes 254.
                            if (chunkSize < 0) {
                                chunkSize = 256 + chunkSize;
                            }
                        }
                        // end of output, deal with empty or native errors
                        if (chunkSize == 0) {
                            // mark end of output
                            chunkSize = -1;
                            return -1;
                        }
                    } else if (chunkSize == -1) {
                        // already seen EOF
                        return -1;
                    }

                    // get chunk of data
                    buffered = WinPipe.read(handle, buffer, chunkSize);
                    chunkSize -= buffered;

                    pos = 0;
                    if (pos < buffered) {
                        return buffer[pos++] & 0xFF;
                    } else {
                        // end of output or error
                        chunkSize = -1;
                        // A declared block that delivers no bytes is treated as an error, not end
                        // of stream.
                        throw new IOException();
                    }
                }

                public void close() throws IOException {
                    super.close();
                    chunkSize = -1;
                    // XOR clears the input bit; the handle is closed only once output is closed
                    // too.
                    ioPending ^= PipeConnection.PENDING_IN;
                    WinPipe.flushFileBuffers(handle);
                    if (ioPending == PipeConnection.PENDING_NONE) {
                        closeHandle();
                    }
                    in = null;
                }
            };
        }

        return in;
    }

    /**
     * Returns an OutputStream for writing data to the pipe.
     * @throws IOException if it's already been closed or was created with ACCESS_INBOUND.
     */
    public OutputStream getOutputStream() throws IOException {
        if ((handle == -1) || ((ioPending & PipeConnection.PENDING_OUT) == 0)) {
            throw new IOException();
        }

        if (out == null) {
            out = new OutputStream() {
                private byte[] buffer = new byte[255];

                // Byte 0 is reserved for the block length and filled in by writeBuffer.
                private int pos = 1; // always leave empty length byte

                public void write(int pWhat) throws IOException {
                    if (pos == -1) {
                        throw new IOException();
                    } else if (pos == 255) {
                        writeBuffer();
                    }
                    buffer[pos++] = (byte) pWhat;
                }

                public void flush() throws IOException {
                    writeBuffer();
                    WinPipe.flushFileBuffers(handle);
                }

                private void writeBuffer() throws IOException {
                    // Nothing buffered sends nothing: a block of length zero would end the stream.
                    if (pos == 1) {
                        return;
                    }
                    // For example, pos 11 means 10 payload bytes, so the length byte is 10.
                    buffer[0] = (byte) (pos - 1);
                    if (WinPipe.write(handle, buffer, pos) != pos) {
                        // After a short write the stream stays failed; every later write throws.
                        pos = -1; // marks I/O error
                        throw new IOException();
                    }
                    pos = 1;
                }

                public void close() throws IOException {
                    super.close();
                    // Remaining bytes are sent first, then the zero-length block that ends the
                    // stream; the output is let go even when that fails.
                    try {
                        writeBuffer();
                        WinPipe.write(handle, EOF, 1); // block length of 0 marks EOF
                        WinPipe.flushFileBuffers(handle);
                    } finally {
                        pos = -1;
                        ioPending ^= PipeConnection.PENDING_OUT;
                        if (ioPending == PipeConnection.PENDING_NONE) {
                            closeHandle();
                            handle = -1;
                        }
                        out = null;
                    }
                }
            };
        }

        return out;
    }

    /**
     *  Closes the input and output streams if they're being used
     */
    public void close() throws IOException {
        // Input is closed before output; if output later clears the last flag it closes the
        // handle, else it is closed below.
        if (in != null) {
            in.close();
        }

        if (out != null) {
            out.close();
        }

        // A stream never asked for leaves its pending bit set; the handle is let go all the same.
        if (handle != -1) {
            ioPending = PipeConnection.PENDING_NONE;
            closeHandle();
        }
    }

    /**
     *  Check's to see if the underlying handle has been closed
     */
    public boolean isConnected() {
        return handle != -1;
    }

    /**
     *  Closes the underlying Win32 handle
     */
    private void closeHandle() {
        // Server handles are disconnected, and client handles are closed.
        if (isPipeHandle) {
            WinPipe.disconnect(handle);
        } else {
            WinPipe.closeHandle(handle);
        }
        handle = -1;
    }

    /**
     *  Returns the Win32 handle to the pipe.  Normally, this class handles all
     *  the handle details, so this should only be needed in special situations.
     */
    public int getHandle() {
        return handle;
    }
}
