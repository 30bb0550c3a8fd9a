/*
 * Wraps a platform HttpURLConnection, the base connection, opened for the URL after RedirectMapper
 * has mapped it, and forwards almost every call to it. Each setter is also recorded in a
 * RequestSettings object, so the same request can be replayed on a replacement base connection
 * supplied by ResponseErrorHandler. Every response reader first passes through connectionHook,
 * which does its work once per instance: it fetches server messages, loops until the response code
 * is 200 by asking the error handler for new base connections, then records the request and the
 * bytes sent. Static state shared by all instances holds the detected client IP and name, the
 * proxy lookup result, the SSL handlers, the performance logger and a one-time trigger flag.
 * Request setup, including obtaining the output stream for a body, has to happen before any
 * response reader is called.
 */
package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.connectivity.clientperformancelogging.ClientPerformanceLogger;
import com.hp.tis.ewo.clienttools.connectivity.http.ssl.InteractiveCertConfig;
import com.hp.tis.ewo.clienttools.connectivity.http.ssl.InteractiveHostnameVerifier;
import com.hp.tis.ewo.clienttools.connectivity.http.ssl.InteractiveSSLSocketFactory;
import com.hp.tis.ewo.clienttools.messaging.ClientMessenger;
import com.hp.tis.ewo.clienttools.services.UrlHelper;
import com.hp.tis.ewo.clienttools.trigger.AutoDeploymentTrigger;
import com.hp.tis.ewo.clienttools.trigger.ClientSettingsTrigger;
import com.hp.tis.ewo.clienttools.trigger.CookieTrigger;
import com.hp.tis.ewo.clienttools.trigger.TriggerLoop;
import com.hp.tis.ewo.clienttools.xcore.streams.ByteCountInputStream;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.ContextController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Permission;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JComponent;

/**
 * Extends HttpURLConnection for its type only: I/O goes through baseConnection, and the superclass
 * keeps just the URL passed to the constructor, which getURLSetByClient reads back.
 */
public class EwaHttpUrlConnection extends HttpURLConnection {

  /**
   * Instance of the Universal Logger used by the
   * EwaHttpUrlConnection class
   */
	private static final UniversalLogService logger =
			UniversalLoggerFactory.getLogger(EwaHttpUrlConnection.class);


  /**
   * Value sent in the communication layer version header.
   */
  private static final String CLIENT_COMM_LAYER_VERSION_VALUE = "1.0";

  /**
   * Names of the identification headers that initConnection adds to every base connection.
   */
  public static final String CLIENT_IP_HEADER = "x-ewa-client-ip";
  public static final String CLIENT_NAME_HEADER = "x-ewa-client-name";
  public static final String CLIENT_COMM_LAYER_VERSION = "x-ewa-client-comm-version";
  /**
   * Connect timeout in milliseconds, 5000 ms being five seconds, for the probe socket in
   * determineLocalAddresses.
   */
  private static final int IP_DETECTION_TCP_SOCKET_TIMEOUT = 5000;

  /**
   * Receives each request once connectionHook has finished with the response.
   */
  private static final ConnectionRecorder recorder = new ConnectionRecorder();
  // define certificate mgmt helper classes for SSL connections
  private static final InteractiveHostnameVerifier ihv = new InteractiveHostnameVerifier();
  /**
   * The verifier and the socket factory are shared by every HTTPS base connection, so certificate
   * decisions are made in one place for the whole process.
   */
  private static final InteractiveSSLSocketFactory isslsf = new InteractiveSSLSocketFactory();

  /**
   * Replaced by connectionHook and getOutputStream when the error handler supplies a new
   * connection, so every delegating method reads the current value instead of caching it.
   */
  protected HttpURLConnection baseConnection;

  /**
   * Null until determineLocalAddresses assigns it; initConnection runs detection whenever it is
   * still null, so a detection that leaves it null is tried again on the next connection.
   */
  private static String clientIP;
  /**
   * Keeps the value "unknown" until detection finds an address, and is URL-encoded before being
   * sent as a header.
   */
  private static String clientName = "unknown";

  /**
   * Shared by all instances and created by the first constructor that finds it null.
   */
  protected static ClientPerformanceLogger clientPerformanceLogger;


  /**
   * Cached by detectProxy; a null host means no proxy, and proxyEvaluated limits the lookup to
   * once per process.
   */
  private static String proxyHost;
  private static int proxyPort;
  private static boolean proxyEvaluated = false;

  /**
   * Set as soon as connectionHook starts its work, so later calls to the hook return at once.
   */
  private boolean responseRead = false;
  /**
   * True once the body stream has been handed out or the hook has run; connect uses it to decide
   * between only opening the link and sending the request.
   */
  private boolean requestHeadersSent = false;

  /**
   * Records every setting so reApplySettings can copy it to a replacement connection; it also
   * counts the bytes sent.
   */
  private RequestSettings settings;

  // redirect mapper used for this connection
  protected RedirectMapper mapper;

  // number of redirects that were joined here
  protected int redirectionCount = 0;

  /**
   * Read and written only under the class lock in isTriggerInitialized.
   */
  private static boolean initialized = false;

  /**
   * This is a read-then-set on a static flag, synchronized on the class. The first caller in the JVM
   * gets false and every later caller gets true, so the triggers are registered only once per
   * process and not once per connection.
   */
  public boolean isTriggerInitialized() {
    synchronized (EwaHttpUrlConnection.class) {
      boolean tmpInit = initialized;
      initialized = true;
      return tmpInit;
    }
  }

  static {
    // When the certificate check property is absent, the interactive ask mode is selected; any
    // Throwable is ignored so that loading the class still succeeds.
    try {
      // if there is no certcheck mode configured, make sure the interactive is active
      if (System.getProperty(InteractiveCertConfig.PROPERTY_NAME) == null) {
        InteractiveCertConfig.setMode(InteractiveCertConfig.MODE_ASK);
      }
    } catch (Throwable t) {
      // do nothing on Exception - should never happen...
    }
  }


  /**
   * Order matters: settings and mapper must be assigned before getBaseHttpConnection, because that
   * method reads the mapper and may pass this object to the error handler.
   */
  public EwaHttpUrlConnection(URL url) throws IOException {
    super(url);
    logger.debug("Creating HTTP Connection.");

    settings = new RequestSettings();
    mapper = RedirectMapper.getInstance();
    logger.debug("Retrieving base HTTP Connection for operation.");
    baseConnection  = getBaseHttpConnection(url);

    if(clientPerformanceLogger == null){
      clientPerformanceLogger = new ClientPerformanceLogger();
    }
    if(clientPerformanceLogger.isClientPerformanceLoggingEnabled() && clientPerformanceLogger.isLogintervalPassed()){
      logger.info("Sending clientperformance-results");
      // When performance logging is on and its interval has passed, the base connection is swapped
      // for the one the performance logger returns, which carries the collected results.
      baseConnection = clientPerformanceLogger.setClientPerformanceLoggingResults(baseConnection);
    }

    logger.debug("HTTP Connection construction completed!");
  }

  /**
   * Builds the trigger loop that the first connection in the process runs. Under a performance
   * test the loop comes back empty; otherwise the user and application URL are taken from the URL,
   * the workshop ID is fetched through ContextController, and the auto-deployment, cookie and
   * client settings triggers are registered in that order, each given the same helper and ID.
   */
  private TriggerLoop registerTrigger (URL newUrl) {
    TriggerLoop basket = new TriggerLoop();
    // do not auto register when performance toolkit is used, .setter shall be invoked instead ...
    if(!basket.isPerformanceTest()){
    UrlHelper h = new UrlHelper(newUrl);
    ContextController adc = new ContextController(h.enquireUser(), h.getApplicationURLString());
    String workshopId = adc.fetchWorkshopID();

    AutoDeploymentTrigger ewanapiTrgg = new AutoDeploymentTrigger();
    ewanapiTrgg.set(h, workshopId);
    basket.register(ewanapiTrgg);

    CookieTrigger cookieTrgg = new CookieTrigger();
    cookieTrgg.set(h, workshopId);
    basket.register(cookieTrgg);

    ClientSettingsTrigger clientTrigger = new ClientSettingsTrigger();
    clientTrigger.set(h, workshopId);
    basket.register(clientTrigger);
    }
    return basket;
  }


  /**
   * Maps the URL, opens the connection, installs the SSL handlers on HTTPS and runs the triggers
   * once per process. On an IOException the error handler supplies the connection to use. Both
   * branches set gotConnection, so the loop makes a single pass, and the result always goes
   * through initConnection.
   */
  protected HttpURLConnection getBaseHttpConnection(URL newUrl) throws IOException {
    logger.info("Incoming URL: '" + newUrl + "'");
    // check if new URL need to be redirected ...
    URL target = mapper.checkRedirect(newUrl);
    // trace old and new URL
    logger.info("Mapped URL used for the request: '" + target + "'");
    HttpURLConnection conn;
    boolean gotConnection = false;
    do {
      try{
        logger.debug("Opening connection to HTTP target...");
        // openConnection only creates the connection object; nothing is sent until the request is
        // made.
        conn = (HttpURLConnection)(target.openConnection());
        logger.debug("Okay, got connection, proceed forward!");
        gotConnection = true;

        // check if SSL related code is needed ...
        // must be checked because it could also be a "normal" HTTP connection .... ;)
        if(conn instanceof HttpsURLConnection){
          HttpsURLConnection sslconn = (HttpsURLConnection)conn;
          sslconn.setHostnameVerifier(ihv);
          sslconn.setSSLSocketFactory(isslsf);
          logger.info("This connection was a SSL connection, initialized with special certificate handlers");
        }            

        // The triggers receive the unmapped URL the caller asked for, not the redirect target.
        if(!isTriggerInitialized()){
          TriggerLoop myBasket = registerTrigger (newUrl);
          myBasket.run();
        }
      } catch(IOException e){
        logger.error("Problem during connection creation, cause:" + e, e);
        // FIXME: the retry should be only attempted in case the error could be handled?
        conn = ResponseErrorHandler.getInstance().handleResponse(ResponseHandler.CONNECTION_ERROR_RESPONSE, this);
        logger.info("Okay, retry was successful, proceed forward!");
        gotConnection = true;
      }
    } while(!gotConnection);
    logger.debug("Initializing new HTTP connection...");
    initConnection(conn);
    logger.debug("Initializing of HTTP completed.");
    return conn;
  }

  /**
   * Fills in client identity, first detecting it if needed, and sets the three identification
   * headers plus accept-language from the default Swing locale. Automatic redirects are turned
   * off, so a redirect status reaches the non-200 loop in connectionHook and is passed to the
   * error handler.
   */
  protected void initConnection(HttpURLConnection connection) {

    if (clientIP == null) {
      determineLocalAddresses(connection);
    }
    // now fill up the header values
    logger.debug("Setting EWA net specific request headers...");
    connection.setRequestProperty(CLIENT_IP_HEADER, clientIP);
    try {
      // URL-encoding keeps host names with non-ASCII or reserved characters valid in a header; a
      // name such as "unknown" passes through unchanged.
      connection.setRequestProperty(CLIENT_NAME_HEADER, URLEncoder.encode(clientName, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      logger.error("Encoding not supported, should not happen...", e);
    }

    connection.setRequestProperty(CLIENT_COMM_LAYER_VERSION,CLIENT_COMM_LAYER_VERSION_VALUE);

    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("accept-language", JComponent.getDefaultLocale().toString());

    logger.debug("EWA net specific HTTP headers set.");
  }



  /**
   * Collects the addresses of all interfaces and sets aside any whose canonical name is localhost.
   * With exactly one other address, that address is used. With several, a TCP connection to the
   * proxy or target host shows which local address the OS routes through. With none, the localhost
   * address is used. getCanonicalHostName may do a reverse DNS lookup for each address.
   */
  private void determineLocalAddresses(HttpURLConnection conn) {
    logger.info("Trying to determine client's IP address...");
    try {
      Enumeration nets = NetworkInterface.getNetworkInterfaces();
      List<InetAddress> addresses = new Vector<InetAddress>();
      InetAddress localhost = null;
      while(nets.hasMoreElements()) {
        NetworkInterface ni = (NetworkInterface)nets.nextElement();
        logger.info("Detected interface: " + ni.getName() + " ["+ni.getDisplayName()+"]");
        Enumeration addressEnum = ni.getInetAddresses();
        if(!addressEnum.hasMoreElements()) {
          logger.warn("Interface has no addresses bound!");
        }
        while(addressEnum.hasMoreElements()) {
          InetAddress ia = (InetAddress)addressEnum.nextElement();
          logger.info("Detected Address: " + ia + "[" + ia.getCanonicalHostName() + "]");
          // If several addresses resolve to localhost, the last one seen is kept.
          if("localhost".equalsIgnoreCase(ia.getCanonicalHostName())) {
            logger.info("Excluding localhost adapter!");
            localhost = ia;
          } else {
            addresses.add(ia);
          }
        }
      }

      // Example: a loopback adapter plus one network card with one address leaves a single entry
      // in the list, and that address and its host name become the client identity.
      if(addresses.size() == 1) {
        // one client IP address detected, so use it as client's identification
        InetAddress theAddress = addresses.get(0);
        clientIP = theAddress.getHostAddress();
        clientName = theAddress.getCanonicalHostName();
        logger.info("Using IP=" + clientIP + " and hostname=" + clientName + " as clients information!");
      } else if (addresses.size() > 1) {
        // more than one client IP address detected, keep the first one in list as fallback
        InetAddress firstAddress = addresses.get(0);
        // try to detect outside IP address using web server connection
        String host;
        int port;
        // The proxy is looked up first because, when one is configured, the direct route to the
        // server may not be how traffic leaves the machine.
        detectProxy(conn);
        if(proxyHost != null) {
          host = proxyHost;
          port = proxyPort;
          logger.info("Using proxy to connect for determining local IP address.");
        } else {
          // get host and port data from target URL
          URL u = conn.getURL();
          host = u.getHost();
          // getPort returns -1 when the URL has no explicit port, and 80 is used in that case.
          port = (u.getPort() > 0) ? u.getPort() : 80;
          logger.info("Using EWA net server to connect for determining local IP address.");
        }
        InetSocketAddress targetAddress = new InetSocketAddress(host, port);
        // An unresolved host cannot be connected to, so the first collected address is used
        // directly.
        if(!targetAddress.isUnresolved()) {
          // The socket is only connected and then closed; no data is written. Its local address
          // reflects the interface that the OS chose for the route.
          Socket s = new Socket();
          try {
            // use fake TCP/IP connection to external host to get IP address
            s.connect(targetAddress, IP_DETECTION_TCP_SOCKET_TIMEOUT);
            // use interface IP address, hopefully it is the one we used for the communication
            clientIP = s.getLocalAddress().getHostAddress();
            clientName = s.getLocalAddress().getCanonicalHostName();
            logger.info("Using IP=" + clientIP + " and hostname=" + clientName + " as clients information!");
          } catch(SocketTimeoutException e) {
            logger.error("Unable to connect to external host (" + targetAddress.toString() + ") to determine local IP address: " + e, e);
            // fall back to the first detected address
            clientIP = firstAddress.getHostAddress();
            clientName = firstAddress.getCanonicalHostName();
            logger.info("Using IP=" + clientIP + " and hostname=" + clientName + " as fallback client information!");
          } catch(Throwable t) {
            logger.error("Problem during connection to external host (" + targetAddress.toString() + ") to determine IP address: " + t, t);
          } finally {
            try {
              s.close();
            } catch(IOException closeProblem) { }
          }
        } else {
          clientIP = firstAddress.getHostAddress();
          clientName = firstAddress.getCanonicalHostName();
          logger.error("Problem during IP Address detection: Server is not detectable!");
        }
      } else {
        // if we really have a client, then we should have found at least a localhost adapter
        if(addresses.size() <= 1) {
          if(localhost != null) {
            clientIP = localhost.getHostAddress();
            clientName = localhost.getCanonicalHostName();
            logger.info("Using IP=" + clientIP + " and hostname=" + clientName + " as clients information! [localhost]");
          } else {
            logger.error("No adapter or TCP addresses detected - communication most probably will fail later?");
          }
        }
      }
    } catch(Throwable t) {
      logger.error("Problems during IP address detection, giving up.", t);
    }
  }


  /**
   * Runs once per process. It first asks the default ProxySelector, through reflection, for the
   * target URI and takes the first entry. A DIRECT entry has a null address and means no proxy. If
   * any step throws, the http.proxyHost and http.proxyPort system properties are used instead.
   */
  private void detectProxy(HttpURLConnection conn) {
    if(!proxyEvaluated) {
      // use the ProxySelector via reflection if available and permitted
      try {
        URI uri = new URI(conn.getURL().toString());
        Class<?> selector = Class.forName("java.net.ProxySelector");
        Method getDefault = selector.getMethod("getDefault");
        Object proxySelector = getDefault.invoke(null);
        // get proxy information
        Method select = proxySelector.getClass().getMethod("select", new Class[] {URI.class});
        List proxyList = (List)select.invoke(proxySelector, uri);
        // An empty list leaves proxyHost null, which callers treat as no proxy.
        if(proxyList.size() > 0) {
          // get first proxy instance, we did not handle more than one proxy ...
          Object proxy = proxyList.get(0);
          // get method to retrieve the proxy address:Port information
          Method address = proxy.getClass().getMethod("address");
          // get host information and port information of the retrieved proxy
          InetSocketAddress proxySocket = (InetSocketAddress)address.invoke(proxy);
          if(proxySocket != null) {
            proxyHost = proxySocket.getHostName();
            proxyPort = proxySocket.getPort();
            logger.info("Proxy was evaluated using JRE5 features, proxy is: " + proxyHost + ":" + proxyPort);
          } else {
            logger.info("Proxy was evaluated using JRE5 features, no proxy is in use.");
          }
        }
      } catch(Throwable t) {
        // reflection lookup failed, fall back to the system properties
        String mySimpleProxy = System.getProperty("http.proxyHost");
        if(mySimpleProxy != null) {
          proxyHost = mySimpleProxy;
          try {
            // A missing port property reaches parseInt as null and raises NumberFormatException,
            // so a host with no valid port is treated as no proxy.
            proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
            logger.info("Evaluation resulted in: Proxy is configured to be " + proxyHost + ":" + proxyPort);
          } catch(NumberFormatException e) {
            // port not configured correctly, just give up determining proxy
            proxyHost = null;
            logger.info("Invalid proxy configuration found, assuming no proxy.");
          }
        } else {
          logger.info("Evaluation resulted in: No proxy is configured.");
        }
      }
      logger.info("Proxy evaluation completed.");
      proxyEvaluated = true;
    }
  }



  /**
   * Does its work on the first call only. It logs the request headers when debugging, fetches
   * server messages and then loops while the code is not 200: each time the code goes to
   * ResponseErrorHandler, whose returned connection becomes the base and whose headers update the
   * performance configuration. The loop ends on a 200 or on an IOException, which is rethrown. The
   * request is then recorded and the sent bytes counted.
   */
  protected synchronized void connectionHook() throws IOException {
    if (responseRead) {
      return;
    }
    if (logger.isDebugEnabled()) {
      if(! requestHeadersSent) {
        try {
          Map headers = baseConnection.getRequestProperties();
          Iterator i = headers.keySet().iterator();
          logger.debug("Headers of Request are:");
          while(i.hasNext()) {
            Object key = i.next();
            Object value = headers.get(key);
            logger.debug("HTTP header: " + key + ": " + value);
          }
        } catch(Throwable t) { }
      }
      logger.debug("Bytes sent to server: " + settings.getSentSize());
    }
    logger.debug("Request preparation is completed, processing request to server...");
    requestHeadersSent = true;
    // Both flags are set before processing starts, so a nested call to any getter on this object
    // returns at once, and a failure part-way through does not make the hook run again.
    responseRead = true;
    /**
     * First check if messages arrive, because the user needs to be prepared
     * e.g. session expired, reload is done by the framework.
     */
    logger.debug("Checking for Server messages");
    processResponse(baseConnection);
    if (logger.isDebugEnabled()) {
      // trace the resulting Headers in case of debugging
      try {
        Map headers = baseConnection.getHeaderFields();
        Iterator i = headers.keySet().iterator();
        logger.debug("Headers of Response are:");
        while(i.hasNext()) {
          Object key = i.next();
          Object value = headers.get(key);
          logger.debug("HTTP response header: " + key + ": " + value);
        }
      } catch (Throwable t) {
        logger.debug("Problem during debug: " + t, t);
      }
    }
    try {
      /**
       * Check the returned code for the request. The user could be prompted
       * e.g. for retrying before an exception occurs.
       */
      logger.debug("Checking HTTP result code.");
      // Asking the base connection for its code is what sends the request and reads the status
      // line.
      while(baseConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        if (logger.isDebugEnabled()) {
          logger.warn("HTTP response code is not OK (" + baseConnection.getResponseCode() + ") need to handle problem.");
          try {
            InputStream is = baseConnection.getErrorStream();
            // check if we have some HTML to present
            if(is != null){
              // if so, then process it
              int count;
              // The error body is read in 1 KB chunks and decoded with the platform default
              // charset; a read of zero bytes also ends the loop.
              byte[] buffer = new byte[1024];
              StringBuffer result = new StringBuffer();

              while( (count = is.read(buffer)) > 0){
                result.append(new String(buffer, 0, count));
              }
              logger.info("Received HTML Response Body: " + result.toString());
            }

          } catch (Throwable t) {
            logger.error("Problem during debug: " + t, t);
          }
        }
        baseConnection = ResponseErrorHandler.getInstance().handleResponse(baseConnection.getResponseCode(), this);
        clientPerformanceLogger.setClientPerformanceLoggingConfiguration(baseConnection.getHeaderFields());
      }
    } catch(IOException e){
      logger.error("Error in internal retry connection loop, passing error to application!", e);
      throw e;
    }
    
    logger.debug("logging HTTP request...");
    
    // finally log the request if HTTP-Logging is enabled for request/response
    recorder.logRequest(getURL(), settings);

    clientPerformanceLogger.addOutputStreamBytes(settings.getSentSize());
    logger.debug("HTTP request processing is done.");
  }


  /**
   * Overridable step shared by connectionHook and reConnect; by default it only fetches server
   * messages.
   */
  protected void processResponse(HttpURLConnection conn) {
    processMessages(conn);
  }

  private void processMessages(HttpURLConnection conn) {
    ClientMessenger.getInstance().fetchMessages(conn);
  }

  /**
   * Copies the recorded settings onto the given connection, then logs its response code. That log
   * argument is evaluated even when debug output is off, so this is the call that sends the
   * request. Server messages are then fetched, and the same connection is returned.
   */
  protected HttpURLConnection reConnect(HttpURLConnection conn) throws IOException {
    logger.debug("Re-Connecting to Server...");
    logger.debug("Re-Applying request configuration.");
    settings.reApplySettings(conn);

    logger.debug("Processing request...");
    logger.debug("result from retry query is: " + conn.getResponseCode());
    
    logger.debug("Processing messages...");
    processResponse(conn);
    
    logger.debug("Re-Connection is done.");
    return conn;
  }

  /**
   * Opens a fresh base connection for the target, with mapping, SSL handlers and identification
   * headers, and replays the request on it.
   */
  protected HttpURLConnection reConnect(URL target) throws IOException {
    HttpURLConnection conn = getBaseHttpConnection(target);
    return reConnect(conn);
  }

  /**
   * Like the other setters, this writes to both settings and the base connection, so a replacement
   * connection receives the same request state.
   */
  public void addRequestProperty(String key, String value) {
    settings.addRequestProperty(key, value);
    baseConnection.addRequestProperty(key, value);
  }

  /**
   * When a body is still to be written, only the link is opened. Otherwise the hook sends the
   * request and handles the response, and the performance configuration is updated from the
   * response headers.
   */
  public void connect() throws IOException {
    // While a request body is still to be written only the link is opened; the response is read
    // when it is asked for.
    if (getDoOutput() && !requestHeadersSent) {
      baseConnection.connect();
      return;
    }
    connectionHook();
    baseConnection.connect();
    clientPerformanceLogger.setClientPerformanceLoggingConfiguration(baseConnection.getHeaderFields());
  }

  public void disconnect() {
    baseConnection.disconnect();
  }

  /**
   * Getters that cannot throw IOException only log a failure of the hook and still return whatever
   * the base connection holds.
   */
  public InputStream getErrorStream() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getErrorStream();
  }

  public String getHeaderField(int n) {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderField(n);
  }

  public long getHeaderFieldDate(String name, long Default) {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderFieldDate(name, Default);
  }

  public String getHeaderFieldKey(int n) {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderFieldKey(n);
  }

  /**
   * Getters for configuration read the base connection directly and do not trigger the request.
   */
  public boolean getInstanceFollowRedirects() {
    return baseConnection.getInstanceFollowRedirects();
  }

  public Permission getPermission() throws IOException {
    return baseConnection.getPermission();
  }

  public String getRequestMethod() {
    return baseConnection.getRequestMethod();
  }

  public int getResponseCode() throws IOException {
    connectionHook();
    return baseConnection.getResponseCode();
  }

  public String getResponseMessage() throws IOException {
    connectionHook();
    return baseConnection.getResponseMessage();
  }

  public void setInstanceFollowRedirects(boolean followRedirects) {
    // ignored: redirects stay disabled on the base connection (see initConnection)
  }

  public void setRequestMethod(String method) throws ProtocolException {
    settings.setRequestMethod(method);
    baseConnection.setRequestMethod(method);
  }

  public boolean getAllowUserInteraction() {
    return baseConnection.getAllowUserInteraction();
  }

  public Object getContent() throws IOException {
    connectionHook();
    return baseConnection.getContent();
  }

  public Object getContent(Class[] classes) throws IOException {
    connectionHook();
    // This overload counts the Content-Length value as received bytes; the other getContent does
    // not.
    clientPerformanceLogger.addInputStreamBytes(baseConnection.getContentLength());
    return baseConnection.getContent(classes);
  }

  public String getContentEncoding() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getContentEncoding();
  }

  public int getContentLength() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getContentLength();
  }


  public String getContentType() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getContentType();
  }

  public long getDate() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getDate();
  }

  public boolean getDefaultUseCaches() {
    return baseConnection.getDefaultUseCaches();
  }

  public boolean getDoInput() {
    return baseConnection.getDoInput();
  }

  public boolean getDoOutput() {
    return baseConnection.getDoOutput();
  }

  public long getExpiration() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getExpiration();
  }

  public String getHeaderField(String name) {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderField(name);
  }

  public int getHeaderFieldInt(String name, int Default) {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderFieldInt(name, Default);
  }

  public Map<String,List<String>> getHeaderFields() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getHeaderFields();
  }

  public long getIfModifiedSince() {
    return baseConnection.getIfModifiedSince();
  }

  /**
   * Wraps the response stream in a byte counter that reports to the performance logger. A numeric
   * X-CPL_USED_SERVER_TIME header is passed on as server time; a value that does not parse is
   * logged and ignored. The getHeaderField calls reach the hook again but return at once.
   */
  public InputStream getInputStream() throws IOException {
    connectionHook();
    // The stream is kept in a field of this connection, so concurrent connections each get their own.
    byteCountInputStream = new ByteCountInputStream(baseConnection.getInputStream());
    byteCountInputStream.registerClientPerformanceLogger(clientPerformanceLogger);
    if(getHeaderField("X-CPL_USED_SERVER_TIME")!= null){
      String usedServerTime =getHeaderField("X-CPL_USED_SERVER_TIME");
      try{
        byteCountInputStream.setTimeSpendOnServer(Long.parseLong(usedServerTime));
      }catch(Exception e){
        logger.warn("Got an invalid 'timeSpendOnServer'client performance logging value");
      }
    }

    return byteCountInputStream;
  }

  public long getLastModified() {
    try{
      connectionHook();
    }
    catch(IOException e){
      logger.error("Got IOException during connection hook.", e);
    }
    return baseConnection.getLastModified();
  }

  /**
   * Logs the request headers unless they have already gone out, then asks settings for a counting
   * wrapper around the body stream. On an IOException the error handler supplies a new base
   * connection and the recorded settings are reapplied before the next attempt. The loop ends only
   * when a wrapper is obtained or the handler throws. The headers are then marked as sent, so the
   * next connect or response read runs the hook.
   */
  public OutputStream getOutputStream() throws IOException {
    if(! requestHeadersSent) {
      try {
        Map headers = baseConnection.getRequestProperties();
        Iterator i = headers.keySet().iterator();
        logger.debug("Headers of Request are:");
        while(i.hasNext()) {
          Object key = i.next();
          Object value = headers.get(key);
          logger.debug("HTTP header: " + key + ": " + value);
        }
      } catch(Throwable t) { }
    }
    OutputStream outWrapper = null;
    while(outWrapper == null){
      try{
        outWrapper = settings.captureOutput(baseConnection);
        if(clientPerformanceLogger.isClientPerformanceLoggingEnabled()){
          clientPerformanceLogger.addOutputStreamBytes(settings.getSentSize());
        }
      }catch(IOException e){
        logger.error("IO Problem during request object sending, handling exception...", e);
        baseConnection = ResponseErrorHandler.getInstance().handleResponse(ResponseHandler.CONNECTION_ERROR_RESPONSE, this);
        logger.error("User decided to retry, to restart the attempt...");
        settings.reApplySettings(baseConnection);
      }
    }

    requestHeadersSent = true;
    return outWrapper;
  }

  public Map<String,List<String>> getRequestProperties() {
    return baseConnection.getRequestProperties();
  }

  public String getRequestProperty(String key) {
    return baseConnection.getRequestProperty(key);
  }

  /**
   * Returns the base connection's URL, which may be the redirect-mapped target; getURLSetByClient
   * returns the URL given to the constructor.
   */
  public URL getURL() {
    return baseConnection.getURL();
  }

  public boolean getUseCaches() {
    return baseConnection.getUseCaches();
  }

  public void setAllowUserInteraction(boolean allowuserinteraction) {
    settings.setAllowUserInteraction(allowuserinteraction);
    baseConnection.setAllowUserInteraction(allowuserinteraction);
  }

  public void setDefaultUseCaches(boolean defaultusecaches) {
    settings.setDefaultUseCaches(defaultusecaches);
    baseConnection.setDefaultUseCaches(defaultusecaches);
  }

  public void setDoInput(boolean doinput) {
    settings.setDoInput(doinput);
    baseConnection.setDoInput(doinput);
  }

  public void setDoOutput(boolean flag) {
    settings.setDoOutput(flag);
    baseConnection.setDoOutput(flag);
  }

  public void setIfModifiedSince(long ifmodifiedsince) {
    settings.setIfModifiedSince(ifmodifiedsince);
    baseConnection.setIfModifiedSince(ifmodifiedsince);
  }

  public void setRequestProperty(String key, String value) {
    settings.setRequestProperty(key, value);
    baseConnection.setRequestProperty(key, value);
  }

  public void setUseCaches(boolean usecaches) {
    settings.setUseCaches(usecaches);
    baseConnection.setUseCaches(usecaches);
  }

  public String toString() {
    return baseConnection.toString();
  }

  public boolean usingProxy() {
    return baseConnection.usingProxy();
  }

  // returns the total number of bytes sent to the server
  public int getSentBytes() {
    return settings.getSentSize();
  }

  protected URL getURLSetByClient() {
    return super.getURL();
  }

  /**
   * Replaced on every getInputStream call, so it holds the most recently returned stream.
   */
  private ByteCountInputStream byteCountInputStream;
}
