package com.hp.tis.ewo.common.communication.win32;

/**
 *   The class defines several constants used in Microsoft named pipes.
 *
 */
public class PipeConstants {
    /** specifies that the pipe is inbound only access */
    public final static int ACCESS_INBOUND = 1;

    /** specifies that the pipe is outbound only access */
    public final static int ACCESS_OUTBOUND = 2;

    /** specifies that the pipe is duplex access */
    public final static int ACCESS_DUPLEX = 3;

    /** specifies read mode access rights on a pipe */
    public final static int GENERIC_READ = 0x80000000;

    /** specifies write mode access rights on a pipe */
    public final static int GENERIC_WRITE = 0x40000000;

    /** specifies the default timeout for a {@link PipeClient} connection */
    public final static int USE_DEFAULT_WAIT = 0x00000000;

    /** the prefixed name used for a named pipe under Windows. */
    protected final static String NAME_PREFIX = "\\\\.\\pipe\\";
}
