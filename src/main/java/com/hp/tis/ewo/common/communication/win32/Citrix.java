package com.hp.tis.ewo.common.communication.win32;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

/**
 * This class sends pipe orders to a Citrix client through the native
 * CitrixBridge library.
 *
 */
public class Citrix {
    /** Logger */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(Citrix.class);
    
    /** Open the Named Pipe WIS protocol */
    private static final int OPEN_WIS_PIPE = 200;
    
    /** Open the Named Pipe EPC protocol */
    private static final int OPEN_EPC_PIPE = 201;
    
    /** Close the Named Pipe WIS protocol */
    private static final int CLOSE_WIS_PIPE = 202;
    
    /** Close the Named Pipe EPC protocol */
    private static final int CLOSE_EPC_PIPE = 203;

    /** Open the internet explorer */
    private static final int OPEN_INTERNETEXPLORER = 204;
    
    /** Pipe order for WIS */
    private static final int WIS = 300;
    
    /** Pipe order for EPC */
    private static final int EPC = 301;
    
    /** Citrix channel type */
    private String citrixChannelType = null;
    
    /** Citrix internal channel type */
    private int citrixChannelTypeI = 0;

    static {
        
        // Failure to load any library is swallowed, so the class still initialises outside Citrix;
        // native calls then throw a link error that the methods below catch.
        try {
            logger.debug("Trying to load Citrix DLL"); // will only run this way under correct Citrix environment
            logger.debug("Trying to load winsta.dll");
            System.loadLibrary("winsta");
            logger.debug("Trying to load wfapi.dll");
            System.loadLibrary("wfapi");
            logger.debug("Trying to load CitrixBridge");
            // Load order matters only in that CitrixBridge comes last, after the libraries it is
            // loaded alongside.
            System.loadLibrary("CitrixBridge");

            logger.debug("Successfully loaded the DLLs - this is at least a Citrix environment.");
        } catch (Throwable t) {
            logger.debug("Could not load all the DLLs - this is NOT a CitrixBridge environment.");
        }
    }
    
    /** Citrix Bridge  DLL name */
    private static final String CitrixBridgeDllName = "CitrixBridge";
    
    /** Error code - Could not allocate memory.*/
    private static final int COULD_NOT_ALLOCATE_MEMORY = -10;
    
    /** Error code - Could not get the session information.*/
    private static final int COULD_NOT_GET_SESSION_INFORMATION = -20;
    
    /** Error code - Could not open the channel.*/
    private static final int COULD_NOT_OPEN_CHANNEL = -30;
    
    /** Error code - Could not write to the channel.*/
    private static final int COULD_NOT_WRITE_TO_CHANNEL = -40;
    
    
    /**
     * Public constructor.
     * @param channelType Type of Application. Valid values are: 'WIS' and 'EPC'
     * @throws Exception Exception thrown
     */
    public Citrix(String channelType) throws Exception {
        // A null channelType throws NullPointerException here rather than the message below;
        // comparison ignores case, so "wis" is accepted.
        if (!(channelType.equalsIgnoreCase("WIS") || channelType.equalsIgnoreCase("EPC"))) {
            throw new Exception("Use 'WIS' Or EPC as Channel");
        }
        citrixChannelType = channelType;
        // Only "WIS" maps to 300; anything else reaching this point is "EPC" and maps to 301.
        if(channelType.equalsIgnoreCase("WIS")){
            citrixChannelTypeI = WIS;
        }else{
            citrixChannelTypeI = EPC;
        }
    }

    /** 
     * Creates the named pipe server.
     * @param aPipeType Pipe type
     * @return status. True if successfull, false otherwise.
     */
    private boolean openNamedPipe(int aPipeType) {
        try {
            logger.info("Trying to open interceptor pipe for application "
                    + citrixChannelType);
            // The order code and the channel code travel separately: for WIS this sends (200,
            // 300).
            int res = sendPipeOrder(aPipeType, citrixChannelTypeI);
            
            // Any positive result counts as success; zero and unlisted negatives fall through to
            // the unknown-code log line.
            if (res > 0) {
                logger.info("Successfully opened interceptor pipe for application "
                        + citrixChannelType);
                return true;
            }
            
            if (res == COULD_NOT_ALLOCATE_MEMORY) {
                logger.error("Error while opening the pipe for "
                        + citrixChannelType + " Code: COULD_NOT_ALLOCATE_MEMORY ");
            }else if (res == COULD_NOT_GET_SESSION_INFORMATION) {
                logger.error("Error while opening the pipe for "
                        + citrixChannelType + " Code: COULD_NOT_GET_SESSION_INFORMATION ");
            }else if (res == COULD_NOT_OPEN_CHANNEL) {
                logger.error("Error while opening the pipe for "
                        + citrixChannelType + " Code: COULD_NOT_OPEN_CHANNEL ");
            }else if (res == COULD_NOT_WRITE_TO_CHANNEL) {
                logger.error("Error while opening the pipe for "
                        + citrixChannelType + " Code: COULD_NOT_WRITE_TO_CHANNEL ");
            }else{
                logger.error("Error while opening the pipe for "
                        + citrixChannelType + " Code Unknown: " + res);
            }
            return false;
        } catch (Throwable t) {
            logger.error(t, t);
            return false;
        }
    }

    /** Opens the named pipe.
     */
    public boolean openNamedPipe() {
        // The constructor guarantees the type is WIS or EPC, so the else branch always means EPC.
        if (citrixChannelType.equalsIgnoreCase("WIS")) {
            return openNamedPipe(OPEN_WIS_PIPE);
        } else {
            return openNamedPipe(OPEN_EPC_PIPE);
        }
    }

    /**
     * Closes the pipe.
     * @param aPipeType Pipe type
     * @return status. True if successful, false otherwise.
     */
    private boolean closePipe(int aPipeType) {
        logger.info("Closing Pipe");
        try {
            // Only positive results count as success; the raw code is logged rather than mapped to
            // a name.
            int res = sendPipeOrder(aPipeType, citrixChannelTypeI);
            if (res > 0) {
                return true;
            }
            logger.error("Error while closing the pipe for " + citrixChannelType + " Code:"+ res);
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /** Closes the named pipe. */
    public boolean closeNamedPipe() {
        if (citrixChannelType.equalsIgnoreCase("WIS")) {
            return closePipe(CLOSE_WIS_PIPE);
        } else if (citrixChannelType.equalsIgnoreCase("EPC")) {
            return closePipe(CLOSE_EPC_PIPE);
        }
        // Unreachable for instances built by the constructor, which accepts only WIS and EPC.
        return false;
    }

    /** Open Internet Explorer.*/
    public boolean openBrowser() {
        try {
            // The browser order still carries the channel code of this instance.
            int res = sendPipeOrder(OPEN_INTERNETEXPLORER, citrixChannelTypeI);
            if (res > 0) {
                return true;
            }
            System.err.println("Could not open the InternetExplorer: " + res);
            return false;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }

    }

    /**
     * Sends a pipe order to the Citrix bridge.
     * @param pPipeOrder Pipe order. Used values are 200/201 (Open Named Pipe),
     * 202/203 (Close Named Pipe) and 204 (Open Internet Explorer).
     * @param citrixChannelType Channel type. Valid values are 300 (WIS) and 301 (EPC).
     * @return a positive value on success, otherwise an error code such as
     * -10 (COULD_NOT_ALLOCATE_MEMORY), -20 (COULD_NOT_GET_SESSION_INFORMATION),
     * -30 (COULD_NOT_OPEN_CHANNEL) or -40 (COULD_NOT_WRITE_TO_CHANNEL).
     */
    protected static native int sendPipeOrder(int pPipeOrder,
            int citrixChannelType);

    /**
     * Check if a Citrix session with interception bridge is enabled.
     * @return true if Citrix Session with interception bridge is enable, false otherwise.
     */
    public static boolean isICASessionWithBridgeEnabled() {

        boolean isICAASessionWithBridge = false;
        try {
            // A missing native library raises a link error here; it is reported as no bridge
            // session.
            isICAASessionWithBridge = checkForCitrixSession();
        } catch (Throwable ex) {
            isICAASessionWithBridge = false;
        }
        return isICAASessionWithBridge;
    }

    /**
     * Method to check for the Citrix Session.
     * @return true if Citrix Session with interception bridge is enabled, false otherwise.
     */
    private static native boolean checkForCitrixSession();     
    
    /**
     * Method to read data from the Bridge Named Pipe interface.
     * @param pPipeOrder Channel type. Valid values are 300 (WIS) and 301 (EPC).
     * @return pipe data
     */
    private static native String readData(int pPipeOrder);

    
    /**
     * Reads the next data from Citrix pipes.
     * @return "{@code null}" if there is no data, otherwise returns the data.
     */
    public String readEWANAPIChannel() {
        String res = null;
        // Reads from the channel matching this instance: 300 for WIS, 301 for EPC.
        if (citrixChannelType.equalsIgnoreCase("WIS")) {
            logger.debug("readData(WIS)");
            res = readData(WIS);
            logger.debug("readData(WIS) - done");
        } else {
            logger.debug("readData(EPC)");
            res = readData(EPC);
            logger.debug("readData(EPC) - done");
        }

        // Null from the native side means no data is waiting.
        if (res == null) {
            return null;
        }
        return res;
    }
}
