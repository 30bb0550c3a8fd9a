package com.hp.tis.ewo.clienttools.connectivity.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FIFO like OutputStream that clones the passed in data to a buffer allowing it to be used multiple times
 * i.e. upon a http redirect if the contained data was already sent once to the original URL.
 * 
 *
 */
public class RepeatableOutputStream extends OutputStream implements Serializable {

	
	private static final long serialVersionUID = 5914034570352599363L;
	private static final String CLOSE_ACTION = "close()";
	private static final String FLUSH_ACTION = "flush()";
	private transient OutputStream fifo;
	/**
	 * Holds Integers for single bytes, byte[] copies for array writes and the two action strings,
	 * in call order.
	 */
	private LinkedList<Object> repeatBuffer= new LinkedList<Object>();

	/**
	 * @param base The Fifo to which the bytes passed into wrapper will be cloned to.
	 */
	public RepeatableOutputStream(OutputStream base) {
		this.fifo = base;
	}


	/**
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		repeatBuffer.add(CLOSE_ACTION);
		fifo.close();
	}

	/**
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		repeatBuffer.add(FLUSH_ACTION);
		fifo.flush();
	}
	
	

	/**
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		repeatBuffer.add(new Integer(b));
		fifo.write(b);
	}
	
	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		//Copy the byte array used here so any modification of the contents of the original byte[]
		//does not affect the clone made for this output stream.
		byte[] b2 = new byte[len];
		// Copies len bytes starting at off; an off or len outside b throws here, before anything
		// is recorded or written.
		for (int i = 0; i < b2.length; i++) {
			b2[i] = b[i+off];
		}
		repeatBuffer.add(b2);
		fifo.write(b, off, len);
	}
	
	

	/**
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * Causes the contents of all the data written to this OutputStream to be repeated to the new OutputStream.  After performing
	 * the repeat operation any further writes to this OutputStream are delegated directly to the new OutputStream,
	 * unless this stream was already closed.
	 */
	public void repeatOutput(OutputStream newOut) throws IOException {		
		// Only an open stream is redirected; once close() was recorded, later writes still go to
		// the old stream, and the replay below closes newOut as well.
		if(!repeatBuffer.contains(CLOSE_ACTION))	
			fifo = newOut;
		
		// Actions replay in the order they were recorded, so writes, flushes and the close reach
		// newOut in their original order.
		Iterator i = repeatBuffer.iterator();
		while (i.hasNext()) {
			Object action = i.next();
			if(action instanceof Integer){
				newOut.write(((Integer)action).intValue());
			}else if(action instanceof byte[]){
				newOut.write((byte[])action);
			}else if(CLOSE_ACTION.equals(action)){
				newOut.close();
			}else if(FLUSH_ACTION.equals(action)){
				newOut.flush();
			}
		}
	}
	
	/**
	 * Counts only data bytes: each write(int) adds 1 and each array adds its length, while flush
	 * and close add 0. Example: write(65) plus write(new byte[10]) gives 11.
	 */
	public int getCapturedSize(){
		int result = 0;
		Iterator i = repeatBuffer.iterator();
		while (i.hasNext()) {
			Object action = i.next();
			if(action instanceof Integer){
				result++;
			}else if(action instanceof byte[]){
				result += ((byte[])action).length;
			}
		}
		return result;
	}

}
