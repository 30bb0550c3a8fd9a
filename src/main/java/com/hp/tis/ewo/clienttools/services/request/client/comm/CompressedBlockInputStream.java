package com.hp.tis.ewo.clienttools.services.request.client.comm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a response that the server wrote in compressed blocks. The format: a sequence of blocks,
 * each a 4-byte big-endian length N followed by N bytes holding one complete zlib stream
 * (java.util.zip.Deflater with its defaults); the data ends with the stream or with a block of
 * length 0.
 */
public class CompressedBlockInputStream extends InputStream {
    private final DataInputStream in;
    private InputStream block = null;
    private boolean ended = false;

    public CompressedBlockInputStream(InputStream anInputStream) {
        in = new DataInputStream(anInputStream);
    }

    /**
     * Opens the next block; false at the end of the data.
     */
    private boolean nextBlock() throws IOException {
        int length;
        try {
            // readInt also throws EOFException when fewer than 4 bytes remain, so a cut-off length
            // counts as the end of the data.
            length = in.readInt();
        } catch (EOFException e) {
            length = 0;
        }
        // A negative length ends the data just as 0 does.
        if (length <= 0) {
            ended = true;
            return false;
        }
        byte[] data = new byte[length];
        // If the stream ends inside a block, readFully throws EOFException and the caller gets it.
        in.readFully(data);
        block = new InflaterInputStream(new ByteArrayInputStream(data));
        return true;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        // The byte is returned as 0 to 255 so that it cannot be mistaken for -1.
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        while (!ended) {
            if (block != null) {
                int n = block.read(b, off, len);
                if (n > 0) {
                    return n;
                }
            }
            // A block that is used up moves on to the next one; after the end every read returns
            // -1.
            nextBlock();
        }
        return -1;
    }

    public void close() throws IOException {
        in.close();
    }
}
