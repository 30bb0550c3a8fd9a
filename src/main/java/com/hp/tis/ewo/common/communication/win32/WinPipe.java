package com.hp.tis.ewo.common.communication.win32;

import com.hp.tis.ewo.common.win32.Hpwin32DllLoader;

/**
 * Native wrappers for the Windows named pipe functions.
 * 
 */
public class WinPipe {

	// create a named pipe - returns handle if successful
	public static native int createNamedPipe(String name, int openMode,
			int maxInstances, int outBufferSize, int inBufferSize,
			int defaultTimeOut);

	// connect pipe - returns non-zero if successful
	public static native int connectNamedPipe(int handle);

	// create a pipe to a server
	public static native int createFile(String name, int desiredAccess);

	// write bytes
	public static native int write(int handle, byte[] data, int nbytes);

	// read bytes
	public static native int read(int handle, byte[] data, int nbytes);

	public static native void flushFileBuffers(int handle);

	// disconnect - should only be used to close server connection
	public static native void disconnect(int handle);

	// close a handle
	public static native void closeHandle(int handle);

	/**
	 * Returns true if the named pipe becomes available within the timeout.
	 */
	public static native boolean waitForPipe(String name, int timeout);

	/** Load the native library */
	static {
		// All methods here are native, so the library must be loaded before any call.
		Hpwin32DllLoader.loadLibrary();
	}
}
