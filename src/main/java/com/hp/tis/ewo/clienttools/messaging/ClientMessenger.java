package com.hp.tis.ewo.clienttools.messaging;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.awt.Component;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * <b>Class purpose</b>:<br>
 * Provides instant messaging functionality to the server. Allows the server to communicate with the ewa client.
 * 
 */
public class ClientMessenger {
    /**
     * The universal logger.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory
            .getLogger(ClientMessenger.class);    
    
    /**
     * HTTP Header for quantity of queued messages in server.
     */
    public static final String MESSAGING_HTTP_HEADER_QUEUE_NO = "EWA_MSG_NO";
    
    /**
     * Header for body key.  Key is added using the following scheme: headerKey + messageIndex + "_" + bodyNo(ifsplit)
     */
    public static final String MESSAGING_HTTP_HEADER_BODY_KEY = "EWA_MSG_BODY_";

    /**
     * Message title key to be parsed.
     */
    private static final String MESSAGING_HTTP_HEADER_TITLE_KEY = "EWA_MSG_TITLE_";
    
    /**
     * Importance of message to be sent to the client. 
     */
    private static final String MESSAGING_HTTP_HEADER_IMPORTANCE_KEY = "EWA_MSG_IMPORTANCE_";
    
    /**
     * Used to specify parameters within a message.
     */
    private static final String MESSAGING_HTTP_HEADER_PARAM_KEY = "EWA_MSG_PARAM_";
    
    /**
     * Used to denote a parameter is to be used as a resourcebundle key.
     */
    public static final String MESSAGING_HTTP_HEADER_ISBUNDLE_KEY = "EWA_MSG_ISBUNDLEKEY_";
    
    /**
     * Normal message.
     */
    private static final int MESSAGING_IMPORTANCE_NORMAL = 1;
    
    /**
     * High priority message.
     */
    private static final int MESSAGING_IMPORTANCE_HIGH = 2;
    
    /**
     * Singleton.
     */
    private static ClientMessenger instance = null;
    
    /**
     * List of all messages waiting to be displayed to the user.
     */
    private List<InstantMessage> messages = null;
    
    /**
     * Allows the display of messages.
     */
    private boolean enabled = true;
    
    /**
     * The resource bundle used to resolve message keys.
     */
    private ResourceBundle res = null;
    
    /**
     * The fallback bundle name.
     */
    private static final String CLIENT_RESOURCE_BUNDLE_NAME = "coreClient_Res";
    
    /**
     * Protected so that creation normally goes through getInstance.
     */
    protected ClientMessenger() {
        logger.debug("Constructing new Client Messenger");
        
        // A Vector is used so that additions from fetchMessages are synchronized on the list.
        this.messages = new Vector<InstantMessage>();
        
        return;
    }
    
    /**
     * @return The shared ClientMessenger instance.
     */
    public static synchronized ClientMessenger getInstance() {
        logger.debug("Fetching instance of Client Messenger");
        // Created lazily; getInstance is synchronized so only one instance is created.
        if (instance==null) {
            instance = new ClientMessenger();
        }
        
        return instance;
    }
    
    /**
     * Used to set the default ClientMessenger component
     * parent window by the application. The parent is
     * not stored; messages are shown relative to the
     * validated default parent.
     * @param aParent - Parent.
     */
    public void setDefaultParent(Component aParent) {
        if (aParent!=null) {
            // The parent is only checked for null and then dropped; displayMessage always asks
            // CommonDialog for the default parent.
            aParent.getClass();
        }
        return;
    }
    
    /**
     * Unlocks the frontend, allowing messages to be displayed,
     * and displays all queued messages.
     */
    public void enable() {
        this.enabled = true;
        
        // Re-enabling shows everything queued while the messenger was disabled.
        this.displayMessages();
    }
    
    /**
     * Locks the frontend, does not allow messages to be displayed;
     * fetched messages are queued until enabled again.
     */
    public void disable() {
        // fetchMessages keeps queuing while disabled and only skips the display step.
        this.enabled = false;
    }
    
    public boolean hasMessages() {
        return !messages.isEmpty();
    }
    
    /**
     * Compiles the body text for a specified message, allowing the messagebody to be split across
     * multiple HTTP Connection headers.
     * @param conn - The URLConnection object.
     * @param count - The index of the message.
     * @return String - The message's body text.
     * @throws UnsupportedEncodingException - If UTF-8 decoding is not supported.
     */
    protected String mergeBodyText(URLConnection conn, int count) 
    	throws UnsupportedEncodingException {
        StringBuffer mergedBody = new StringBuffer("");
        if (conn != null) {
        String newBody = null;
        int j = 0;
        // Reads all body parts until no further header is present.
        while ((newBody = conn.getHeaderField(MESSAGING_HTTP_HEADER_BODY_KEY + count + "_" + j)) != null) {
            newBody = URLDecoder.decode(newBody, "UTF-8");
            // Parts are joined with newlines, so three parts give two line breaks. With no parts
            // or a null conn the result is empty.
            if (j > 0) {
                mergedBody.append("\n");
            }
            mergedBody.append(newBody);
            ++j;
        }
        }
        return mergedBody.toString();
    }
    
    /**
     * Fetches all messages out of the service response and queues them,
     * displaying them right away if enabled.
     * @param conn The connection.
     * @return Number of messages fetched.
     */
    public int fetchMessages(URLConnection conn) {
        logger.info("Fetching client messages...");
        if( conn == null ) {
        	return 0;
        }
        
        int count = 0;
        InstantMessage msg = null;
        // Fetch the quantity of messages.
        int paramCount = 0, keysOnly = 0;
        // A missing or non-numeric count header gives 0, so nothing is processed.
        int msgQueueNo = conn.getHeaderFieldInt(MESSAGING_HTTP_HEADER_QUEUE_NO, 0);
        logger.debug("HTTP Response contains " + msgQueueNo + " messages.");
        
        for (count = 0; count < msgQueueNo; ++count) {
            try {
                logger.info("Processing message #" + count);
                // An ISBUNDLEKEY value of 1 means both body and title are resource keys and not
                // literal text.
                keysOnly = conn.getHeaderFieldInt(MESSAGING_HTTP_HEADER_ISBUNDLE_KEY + count, 0);
                String messageBody = this.mergeBodyText(conn, count);
                
                if (keysOnly == 1) {
                    // An unknown key throws MissingResourceException, which skips this message.
                    messageBody = this.getResources().getString(messageBody);
                }

                // A missing title header gives an empty title.
                String messageSubject = URLDecoder.decode(Objects.toString(conn.getHeaderField(MESSAGING_HTTP_HEADER_TITLE_KEY + count), ""), "UTF-8");
                
                if (keysOnly == 1) {
                    messageSubject = this.getResources().getString(messageSubject);
                }
                
                logger.info("Subject is: " + messageSubject);
                logger.info("Body is: " + messageBody);
                // A missing importance header defaults to normal.
                msg = new InstantMessage(messageSubject, messageBody, conn.getHeaderFieldInt(MESSAGING_HTTP_HEADER_IMPORTANCE_KEY + count, MESSAGING_IMPORTANCE_NORMAL));
                
                // Adds parameters to the message to be displayed to the user.
                paramCount = 0;
                String param = null;
                // Parameters are read from index 0 up until the first gap, so setParam always adds
                // at the end of the list.
                while ((param = conn.getHeaderField(MESSAGING_HTTP_HEADER_PARAM_KEY + count + "_" + paramCount)) != null) {
                    msg.setParam(paramCount, URLDecoder.decode(param, "UTF-8"));
                    ++paramCount;
                }
                // Only fully built messages are queued; a decoding failure or an unknown key skips
                // that message but still counts toward the return value.
                this.messages.add(msg);
            }
            catch (UnsupportedEncodingException | MissingResourceException e) {
                logger.error("Problem during processing of messages: " + e, e);
                e.printStackTrace();
            }
        }

        if (this.enabled) {
            logger.info("Displaying messages to user.");
            this.displayMessages();
            logger.info("Displaying completed.");
        }
        
        logger.debug("Message processing done.");
        
        // Returns the advertised message count, not the number of messages actually queued.
        return count;
    }
    
    /**
     * Displays ALL messages to the user.
     *
     */
    public void displayMessages() {
        InstantMessage msg = null;
        
        if (this.messages!=null) {
            Iterator iter = this.messages.iterator();
            while (iter.hasNext()) {
                msg = (InstantMessage)iter.next();
                displayMessage(msg);
                // remove right after display so it is shown only once
                iter.remove();
            }
        }
        
        return;
    }
    
    /**
     * Displays a single message containing the passed information
     * to the user.
     *
     */
    private void displayMessage(InstantMessage aMessage) {
        int type;
        switch(aMessage.getType()) {
        case MESSAGING_IMPORTANCE_NORMAL:
            type = JOptionPane.INFORMATION_MESSAGE;
            break;
        case MESSAGING_IMPORTANCE_HIGH:
            type = JOptionPane.WARNING_MESSAGE;
            break;
        // Unknown importance values are shown as information messages.
        default:
            type = JOptionPane.INFORMATION_MESSAGE;
            break;
        }
     
        JOptionPane.showMessageDialog(
                CommonDialog.validateParent(null),
                aMessage.getBody(),
                aMessage.getTitle(),
                type);
        
        return;
    }
    
    /**
     * @return The resource bundle.
     */
    protected ResourceBundle getResources() throws IllegalArgumentException {
        // The bundle is loaded once for the default Swing locale; later locale changes are not
        // picked up.
        if (this.res==null) {
            try {
                Locale locale = JComponent.getDefaultLocale();
                this.res = ResourceBundle.getBundle(CLIENT_RESOURCE_BUNDLE_NAME, locale);
            } catch (MissingResourceException mre) {
            	mre.printStackTrace();
                // A missing bundle becomes an unchecked IllegalArgumentException, which is not
                // caught in fetchMessages.
                throw new IllegalArgumentException("Default resource bundle could " +
                        "not be loaded, therefore a default resource bundle needs " +
                        "to be specified. (" + mre + ")");
            }
        }
        return this.res;
    }
    
    /**
     * The internal Encapsulation of Messages to be displayed to the
     * user.
     *
     */
    class InstantMessage {
        
        String title = null;
        
        String body = null;
        
        int type = 0;
        
        List<String> params;
        
        public InstantMessage(String aTitle, String aBody, int aType) {
            // A null title or body becomes an empty string, so format never receives null.
            this.title = (aTitle!=null?aTitle:"");
            this.body = (aBody!=null?aBody:"");
            this.type = aType;
        }
        
        public void setParam(int index, String content) {
            if (this.params==null) {
                this.params = new Vector<String>();
            }
            // add(index, ...) throws if the index is beyond the current size, so parameters must
            // arrive in order starting at 0.
            this.params.add(index, content);
            
            return;
        }
        
        private String format(String text) {
            // Without parameters the text is returned as-is, so braces and quotes in the text are
            // not processed by MessageFormat.
            if (this.params==null) {
                return text;
            }
            
            Object[] args = new Object[this.params.size()];
            
            for (int i=0; i<args.length; i++) {
                args[i] = this.params.get(i);
            }
            
            // {0}, {1} in the text are replaced by the parameters, e.g. "Hi {0}" with "Bob" gives
            // "Hi Bob"; single quotes are MessageFormat escapes.
            return MessageFormat.format(text, args);
        }
        
        public String getTitle() {
            return this.format(this.title);
        }
        
        public String getBody() {
            return this.format(this.body);
        }
        
        public int getType() {
            return this.type;
        }
    }
}
