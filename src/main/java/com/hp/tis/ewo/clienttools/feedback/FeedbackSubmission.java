package com.hp.tis.ewo.clienttools.feedback;

import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.connectivity.http.RedirectMapper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;

/**
 * <b>Class Purpose:</b><br>
 * Capable of submitting a feedback and add additional information to
 * the current context, will return a URL for loading the entry mask.
 * 
 */
public class FeedbackSubmission {
    /**
     * The universal logger.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory
            .getLogger(FeedbackSubmission.class);
        
    /**
     * The URL feedback will be submitted to.
     */
    private final URL feedbackUrl;
    
    /**
     * All additional context information.
     */
    private final Map<String, String> contextParameters;
    
    /**
     * Creates a new instance of FeedbackSubmission.
     * The Feedback URL will be derived from the
     * provided AccessGatewayURL.
     *  
     * @param accessGatewayUrl - e.g. http://localhost/ewa-net
     */
    public FeedbackSubmission(URL accessGatewayUrl) {
        // The redirect mapping is applied before the path is rewritten, so the feedback URL
        // follows the mapped host.
        logger.info("Passed in URL for Feedback Access is: " + accessGatewayUrl);
        String newUrl = RedirectMapper.getInstance().checkRedirect(accessGatewayUrl).toString();
        newUrl = newUrl.replaceFirst("/ewa-net", "/Feedback/submitAppContext.do");
        try {
            this.feedbackUrl = new URL(newUrl);
            logger.info("URL used for Feedback is: " + feedbackUrl);
        } catch (MalformedURLException e) {
        	e.printStackTrace();
            throw new IllegalArgumentException("Invalid URL for accessing feedback: \"" + newUrl + "\": " + e);
        }
        
        // A HashMap gives no key order, so the order of the form fields is not fixed.
        this.contextParameters = new HashMap<String, String>();
        return;
    }
    
    /**
     * Determines whether the feedback component is enabled or disabled on the server providing
     * Feedback for the client.
     * @return - true if a feedback entity can be opened, and false if it is not supported.
     */
    public boolean isFeedbackEnabled() {
        try {
            HttpURLConnection conn = (HttpURLConnection) this.feedbackUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Sends the same POST as getFeedbackEntryMask but with an empty body, to probe the
            // server.
            conn.setRequestMethod("POST");
            
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            Locale l = JComponent.getDefaultLocale();
            // Java locale form to HTTP language tag, e.g. "en_US" becomes "en-us".
            String httpLocale = l.toString().replaceAll("_", "-").toLowerCase();
            logger.info("Locale is: " + httpLocale);
            conn.setRequestProperty("Accept-Language", httpLocale);
            // Redirects are not followed so the 302 response itself can be inspected.
            conn.setInstanceFollowRedirects(false);
            
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.flush();
            out.close();
            
            int code = conn.getResponseCode();
            
            // Only a 302 means feedback is enabled; any other code or any exception means false.
            return code == HttpURLConnection.HTTP_MOVED_TEMP;
        } catch (Exception e) {
        	e.printStackTrace();
            return false;        
        }
    }
    
    /**
     * Sets additional context information.
     * @param key - The key of the property.
     * @param value - The value of the property.
     */
    public void setContextInformation(String key, String value) {
        // Null keys or values are ignored, so encoding the body never meets a null.
        if (key!=null && value!=null) {
            contextParameters.put(key, value);
        }
        return;
    }
    
    /**
     * Submits the Feedback and parameters to the server and returns
     * the URL for loading the Feedback Entry Form.
     * 
     * @return URL - The URL of the Feedback Entry Form, or null if feedback is
     *           disabled or the request failed.
     * @throws CommunicationException
     */    
    public URL getFeedbackEntryMask() throws CommunicationException {
        try {
            HttpURLConnection conn = (HttpURLConnection) this.feedbackUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            Locale l = JComponent.getDefaultLocale();
            String httpLocale = l.toString().replaceAll("_", "-").toLowerCase();
            logger.info("Locale is: " + httpLocale);
            conn.setRequestProperty("Accept-Language", httpLocale);
            conn.setInstanceFollowRedirects(false);
            
            // write our form parameters to the stream
            StringBuffer body = new StringBuffer(1024);
            Iterator<String> i = this.contextParameters.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                
                // Keys and values are form-encoded as UTF-8, e.g. key "a b" with value "x&y" gives
                // "a+b=x%26y".
                body.append(URLEncoder.encode(key, "UTF-8") + "=" +
                        URLEncoder.encode(contextParameters.get(key), "UTF-8"));
                
                // The separator is added only between pairs, so an empty map sends an empty body.
                if (i.hasNext()) {
                    body.append("&");
                }
            }
            
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(body.toString());
            out.flush();
            out.close();            
          
            int code = conn.getResponseCode();
            
            if (code == HttpURLConnection.HTTP_MOVED_TEMP) {

                String urlStr = conn.getHeaderField("Location");
                logger.warn("Feedback location is: " + urlStr);
                // The query string of the feedback URL, taken from the first '?', is appended to
                // the redirect target.
                String[] conParameters = (this.feedbackUrl.toString()).split("[?]");
                // With no '?' in the feedback URL, split returns a single element and the Location
                // header is used unchanged.
                if (conParameters.length > 1) {
                    urlStr = urlStr+'?'+conParameters[1];
                }
                logger.warn("Feedback location with parameters is: " + urlStr);
                // A missing Location header turns into "null" here, and the resulting exception is
                // caught below and returns null.
                return new URL(urlStr);                
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                // feedback is disabled...
                logger.warn("Feedback is disabled.");
                // 403 is the server's signal that feedback is disabled.
                return null;
            } else {
                logger.error("Unknown error occurred: " + code + ".");
                return null;
            }
            
        } catch (CommunicationException ce) {
        	logger.error("Received Communication Exception during Feedback submit!" + ce);
        	ce.printStackTrace();
        	// CommunicationException is rethrown, while every other exception is logged and
        	// returns null.
        	throw ce;
        } catch (Exception e) {
        	logger.error("Received Exception during Feedback submit!"+e, e);
            return null;
        }
        
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getName() + "@" + this.hashCode() + this.contextParameters.toString();
    }
}
