package com.hp.tis.ewo.services.request;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Counts the number of written bytes and stops at a limit with an exception.
 * 
 * This class can also be used to count the bytes without really saving all the data,
 * e.g. to determine the size of serialized objects written by an ObjectOutputStream.
 */
public class LimitedSizeCheckOutputStream extends OutputStream {

    /**
     * Exception thrown when limit was reached
     */
    public class IOLimitReachedException extends IOException{
        public IOLimitReachedException(String s) {
            super(s);
        }
    }

    private final long maxBytes;
    private long bytes = 0;
           
    /**
     * A limit of zero makes the first written byte fail.
     */
    public LimitedSizeCheckOutputStream(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException {
        // The counter is raised before the check, so it may end one call past the limit when the
        // exception is thrown.
        bytes++;
        if (bytes > maxBytes) throw new IOLimitReachedException("limit reached.");
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        //empty
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException {
        //empty
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int off, int len) throws IOException {
        // Bytes are only counted, never stored; the array content is ignored.
        bytes += len;
        if (bytes > maxBytes) throw new IOLimitReachedException("limit reached.");
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte[] b) throws IOException {
        bytes += b.length;
        if (bytes > maxBytes) throw new IOLimitReachedException("limit reached.");
    }
    
    /**
     * @return number of bytes written so far
     */
    public long getByteCount() {
        return bytes;
    }
    
    /**
     * Byte counting for serializable
     *  
     * @param obj should be serializable
     * @param maxSize maximum size of the byte count to look for.
     * @return number of bytes that need to be transferred, maxSize if the limit was exceeded or -1 on IOException
     */
    public static long countBytes(Serializable obj, long maxSize) {
        try {
            LimitedSizeCheckOutputStream scos = new LimitedSizeCheckOutputStream(maxSize);
            // The stream header written here also counts toward the limit.
            ObjectOutputStream oos = new ObjectOutputStream(scos);
            oos.writeObject(obj);
            return scos.getByteCount();
        }
        catch (IOLimitReachedException e) {
            // Returns the limit itself, so callers cannot tell an exact fit from an overflow.
            return maxSize;
        }
        catch (IOException e) {
            // -1 is below any positive size, so isObjectLargerThan reports false on serialization
            // failure.
            return -1;
        }
    }
    
    /**
     * @param obj
     * @param size
     * @return true if the serialized object has at least the given size
     */
    public static boolean isObjectLargerThan(Serializable obj, long size) {
        // Reaching the limit exactly also counts as large: with size 100, an object of 100 bytes
        // returns true.
        return countBytes(obj, size) >= size;
    }
}
