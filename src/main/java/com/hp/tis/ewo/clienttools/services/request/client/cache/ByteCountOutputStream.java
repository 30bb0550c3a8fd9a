package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data can be written to this OutputStream ... or not written (as there is
 * no real data being cached on this Cache level)
 * 
 */
public class ByteCountOutputStream extends OutputStream
{
    private final OutputStream forwardingStream;
    /**
     * Running total of bytes written; it counts even when nothing is forwarded.
     */
    private long bytes = 0;

    /**
     * With no target stream, writes are only counted, which is how serialized sizes get measured
     * without storing data.
     */
    public ByteCountOutputStream()
    {
        forwardingStream = null;
    }

    public ByteCountOutputStream(OutputStream forwardingStream)
    {
        this.forwardingStream = forwardingStream;
    }

    @Override
    public void write(int b) throws IOException
    {
        if (forwardingStream != null)
        {
            forwardingStream.write(b);
        }

        bytes += 1;
    }

    @Override
    public void close() throws IOException
    {
        if (forwardingStream != null)
        {
            forwardingStream.close();
        }
    }

    @Override
    public void flush() throws IOException
    {
        if (forwardingStream != null)
        {
            forwardingStream.flush();
        }
    }

    @Override
    public void write(byte[] data, int off, int len) throws IOException
    {
        if (forwardingStream != null)
        {
            forwardingStream.write(data, off, len);
        }

        // Counts len, not data.length, so only the written slice is added.
        bytes += len;
    }

    @Override
    public void write(byte[] data) throws IOException
    {
        if (forwardingStream != null)
        {
            forwardingStream.write(data);
        }

        // A null array throws here rather than being counted as zero.
        bytes += data.length;
    }

    /**
     * Return the number of bytes that were written to this output stream.
     */
    public long getByteCount()
    {
        return bytes;
    }

}
