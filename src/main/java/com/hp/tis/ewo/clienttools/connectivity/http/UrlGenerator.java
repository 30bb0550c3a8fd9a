/*
 * Splits a URL string into three parts: a path, an optional session ID after the first "=" before
 * the query, and a map of query parameters. It records the session ID, license and token in a
 * SessionInformation. Callers can then swap in new session data with applyNewSessionInformation,
 * add or remove parameters, and rebuild a URL with generate, which writes the current session ID
 * and parameters back. The parameter map and session info are mutable state shared by these
 * methods, and getParameters returns the map field itself.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility class for parsing de-parsing of URLs
 */
public class UrlGenerator {

    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(UrlGenerator.class);
    public static final String LICENSE_PARAM = "license";
    public static final String ACCESS_TOKEN_PARAM = "token";

    //a.jsp;ewosession=190757cfde68886c4e1189
    private String path;    // the part before the session id
    /**
     * Checked only for null in generate, to decide whether the path gets "=" plus the current
     * session ID; its own value is not written there.
     */
    private final String parsedSessionId;

    //cache the current session info to communicate it to the parent instance
    private SessionInformation sessionInfo;

    //GET params a=1&b=2
    private Map<String, String> parameters;

    private UrlGenerator(String path, String parsedSessionId, SessionInformation sessionInfo, Map<String, String> parameters) {
        this.path = path;
        this.parsedSessionId = parsedSessionId;
        this.sessionInfo = sessionInfo;
        this.parameters = parameters;
    }

    public static UrlGenerator parse(URL url) {
        return UrlGenerator.parse(url.toString());
    }

    public static UrlGenerator parse(String url) {

        // split all URL components (path, sessionId, params)
        String[] urlParts = url.split("\\?", 2);
        String pathWithSession = urlParts[0];
        String parameters = (urlParts.length == 1) ? null : urlParts[1];

        // split path and session id
        String[] pathParts = pathWithSession.split("=", 2);
        String path = pathParts[0];
        String sessionId = (pathParts.length == 1) ? null : pathParts[1];

        Map<String, String> paramMap;
        // A URL with no "?" keeps a null map rather than an empty one. generate then writes no
        // "?", and addParameter creates the map on demand.
        if (parameters == null) {
            paramMap = null;
        } else {
            //regular map extracted out of the query string
            paramMap = new HashMap<String, String>();
            String[] paramPairs = parameters.split("&");
            for (int i = 0; i < paramPairs.length; i++) {
                String[] pair = paramPairs[i].split("=", 2);
                // A key without "=" is stored with a null value, which generate writes back as the
                // bare key; a repeated key keeps its last value.
                if (pair.length == 1) {
                    paramMap.put(pair[0], null);
                } else {
                    paramMap.put(pair[0], pair[1]);
                }
            }
        }

        String licenseId;
        String token;
        if (paramMap == null) {
            licenseId = null;
            token = null;
        } else {
            licenseId = paramMap.get(LICENSE_PARAM);
            token = paramMap.get(ACCESS_TOKEN_PARAM);
        }
        SessionInformation si = new SessionInformation(sessionId, licenseId, token);

        return new UrlGenerator(path, sessionId, si, paramMap);
    }

    public void applyNewSessionInformation(SessionInformation si) {

        //exit if nothing has to be done
        if (sessionInfo.equals(si)) {
            return;
        }

        logger.info("applying new session information for Session: " + si.getSessionId());
        sessionInfo = si;

        // Only license and token parameters that are already present with a non-null value are
        // overwritten, and absent ones are not added. The session ID reaches the URL only through
        // generate.
        if (parameters != null) {
            if (parameters.get(LICENSE_PARAM) != null) {
                parameters.put(LICENSE_PARAM, si.getLicenseId());
                logger.info("applying new license information: " + si.getLicenseId());
            }

            if (parameters.get(ACCESS_TOKEN_PARAM) != null) {
                parameters.put(ACCESS_TOKEN_PARAM, si.getToken());
                logger.info("applying new access token information.");
            }
        }
    }

    /**
     * checks if the generator instance knows about a session Id at all
     * @return has session info or not
     */
    public final boolean hasSessionInfo() {
        return sessionInfo.getSessionId() != null;
    }

    public final SessionInformation getSessionInfo() {
        return sessionInfo;
    }

    public final Map getParameters() {
        return parameters;
    }
  
    /**
     * Scans the keys of whatever map is passed in, one by one. Returns null when the map is null,
     * the key is absent or its value is null.
     */
    public final String getParameterItem(Map m, String Item) {
        String theItem = null;
        if (m == null) {
            return null; // a URL without parameters, as the client logging's
        }
    	Iterator i = m.keySet().iterator();
                        while (i.hasNext()) {
                            String name  = (String)i.next();
                            logger.debug("Name in map is: " + name);
                            if (name.equals(Item)) {
                            	theItem = (String)m.get(name);
                                logger.debug("Value in map is: " + theItem);
                                break;
                           } 
                       }
        return theItem;
    }

    public URL generate() throws MalformedURLException {

        StringBuffer urlString = new StringBuffer();

        // build path, insert correct session ID
        urlString.append(path);
        if (parsedSessionId != null) {
            urlString.append("=");
            urlString.append(sessionInfo.getSessionId());
        }

        // compose query string
        if (parameters != null) {
            urlString.append("?");
            Iterator i = parameters.keySet().iterator();
            while (i.hasNext()) {
                String name = (String)i.next();
                String value = parameters.get(name);
                urlString.append(name);
                if (value != null) {
                    urlString.append("=");
                    urlString.append(value);
                }
                // Check for end of loop. Don't append & if this is the end
                if (i.hasNext()) {
                    urlString.append("&");
                }
            }
        }
        
        // Throws MalformedURLException when the rebuilt string is not a valid URL.
        return new URL(urlString.toString());
    }

    public void addParameter(String key, String value) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        parameters.put(key, value);
    }

    public void removeParameter(String key) {
        if (parameters != null) {
            parameters.remove(key);
        }
    }
}
