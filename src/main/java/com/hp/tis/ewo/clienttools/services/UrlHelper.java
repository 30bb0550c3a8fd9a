package com.hp.tis.ewo.clienttools.services;

import com.hp.tis.ewo.clienttools.connectivity.http.UrlGenerator;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * Our operation in the field relies on the URL entered by the user. There are
 * some paremeters like: - the path
 * - the used host - if ssl is activated or not - which port to use and so on. To
 * donīt having to extract all of this paremters we place the configuration in
 * a helper method in this class.
 * 
 */
public class UrlHelper {
    /**
     * Uses logging library and assigns the logger object to class UrlHelper.
     */
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(UrlHelper.class);
    
    // Source structure.
    private URL url;
    private UrlGenerator ugn;
    
    // Data elements derived during initialization:
    private String urlPath         = null;
    private String urlHost         = null;
    private String urlUser         = null;
    private int    urlClientPort;
    private int    urlWebAppPort;
    private boolean urlSslForWeb  = false;
    private boolean urlSslForApps = false;
    
    public UrlHelper(URL theUrl) {
        url = theUrl;
        // UrlGenerator ist must for analyzing a URL retrivied from or to be sent to the client
        ugn = UrlGenerator.parse(url);
       
        initVars();
    }
    
    /**
     * Does initialization of internal variables.
     */
    private void initVars() {
       
        // Extract Path:
        StringTokenizer st = new StringTokenizer(url.getPath(),"/");
        // Only the first path segment is kept: "/ewa/app/x" gives "ewa". With an empty path
        // urlPath stays null and "null" ends up in the URLs built below.
        if (st.hasMoreTokens()) urlPath = st.nextToken();
        logger.debug("urlPath is: " + urlPath);
        
        // Extract Port:
        urlClientPort = url.getPort();
        // URL.getPort() answers -1 when the URL names no port; 80 is used in that case, also for
        // https URLs.
        if (urlClientPort == -1) urlClientPort = 80; // Nicer default than -1.
        logger.debug("urlClientPort is: " + urlClientPort);
        // Set here so the port has a value before the server is asked; it is set again after the
        // SSL settings are read.
        urlWebAppPort = urlClientPort; // Default, may be overwritten if sslForWeb.
        logger.debug("urlWebAppPort is: " + urlWebAppPort);
        
        // Extract the host out of the supplied url
        urlHost = url.getHost();
        logger.debug("urlHost is: " + urlHost);
        
        // Now get parameters from the web-server:
        XMLValueReader vR = new XMLValueReader();
        // Just Retrieve the user-id:
        urlUser = ugn.getParameterItem (ugn.getParameters(),"userid");
        logger.debug("userid is: " + urlUser);
        // The settings are always requested over plain http on the client port, whatever scheme
        // the given URL uses.
        String urlStr = "http://" + urlHost + ":" + urlClientPort + "/" + urlPath;
        
        // The result is indexed like the tag array: 0 sslEnabled, 1 sslForClientsEnabled, 2
        // httpsPort. It is null when the request fails; the settings then count as missing.
        String[] xmlValues = vR.getValues(urlUser, urlStr, "core_cfg.AccessGateway.ApplicationSettings",
                new String[]
                           {".sslEnabled",
                            ".sslForClientsEnabled",
                            ".httpsPort"
                           }
                );
        if (xmlValues == null) xmlValues = new String[3];
        // A missing header gives null, which counts as false here.
        urlSslForWeb = "true".equals(xmlValues[0]);
        logger.debug("sslEnabled (for web) is: " + xmlValues[0]);
        logger.debug("sslForClientsEnabled is: " + xmlValues[1]);
        urlSslForApps = "true".equals(xmlValues[1]);
        if (urlSslForWeb)
        {
            // Throws NumberFormatException when httpsPort is missing or not a number.
            urlWebAppPort = Integer.parseInt(xmlValues[2]);
        }
        else
        {
            urlWebAppPort = urlClientPort; // No ssl => same port as client.
        }
        logger.debug("urlWebAppPort is: " + urlWebAppPort);
    }
    
    // Interface routines:
    /**
     * Answer the URI Path string.
     */
    public String enquirePath() {
        return urlPath;
    }
    /**
     * Answer the port used for core-client-tools / multipass access.
     * In other words, this is the port to which UrlGenerators are built when they
     * are parsed from the URL passed to the CoreClient JVM.
     */
    public int enquireClientToolsPort() {
        return urlClientPort;
    }
    /**
     * Answer the port used for web-application traffic.
     * Depending on whether sslEnabled is active or not, we return:
     * <ul>
     * <li>same clientToolsPort (no ssl),
     * <li>the value in OCC.
     * </ul>
     */
    public int enquireWebApplicationPort() {
        return urlWebAppPort;
    }
    public boolean enquireSSLForWebEnabled() {
        return urlSslForWeb;
    }
    public boolean enquireSSLForAppsEnabled() {
        return urlSslForApps;
    }
    public String enquireHost() {
        return urlHost;
    }
    public String enquireUser() {
        return urlUser;
    }
    /**
     * Answer a URL string we can use by web-browsers inside JEditorPanes.
     * This is the same URL exactly that was passed to the JVM by the caller,
     * but may be adapted to the real port to be used accessing EWB.
     * <p>
     * Note that this port is not identical to the passed - but rather the one
     * served out of the OCC (if sslEnabled. Otherwise the supplied
     * port is used.
     */
    public String getWebAppURLString()
    {
        String httpString;
        if (urlSslForWeb)
            httpString = "https";
        else
            httpString = "http";
        // The web URL follows sslEnabled and uses the port read from the server when that is on.
        return httpString + "://" + urlHost + ":" + urlWebAppPort + "/" + urlPath;
    }
    /**
     * Answer a URL string we can use by applets embedded inside HTML pages displayed by JEditorPanes:
     * This approach is needed to make things like
     * <pre>
     * function startApp()
     * {
     *		var applet = document.getElementById('appletID');
     *		applet.initialize();
     * }
     * </pre>
     * work ...
     * <p>
     * Note that this port is <i>always</i> the one used by Core-Client-Tools access.
     */
    public String getApplicationURLString()
    {
        String httpString;
        if (urlSslForApps)
            httpString = "https";
        else
            httpString = "http";
        // The application URL follows sslForClientsEnabled but always keeps the client port.
        return httpString + "://" + urlHost + ":" + urlClientPort + "/" + urlPath;
    }
}
