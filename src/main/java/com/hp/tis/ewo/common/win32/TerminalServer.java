/*
 * Eagerly created singleton whose native methods report whether the process runs in a terminal
 * session, plus the session's id and client name; the class initialiser also loads the native
 * library.
 */
package com.hp.tis.ewo.common.win32;

public class TerminalServer {
    private static TerminalServer tserver = new TerminalServer();

    static {
        Hpwin32DllLoader.loadLibrary();
    }

    protected TerminalServer() {
    }


    public static synchronized TerminalServer getInstance() throws SecurityException, UnsatisfiedLinkError {
        return tserver;
    }

    public native boolean isTerminalServer();

    public native long getSessionId();

    public native String getClientName();
}
