package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.ewanapi.api.BasicAuthentication;
import com.hp.tis.ewo.ewanapi.api.BasicRuntimeConfiguration;
import com.hp.tis.ewo.ewanapi.api.ConfigurationIncompleteException;
import com.hp.tis.ewo.ewanapi.api.ConfigurationNotFoundException;
import com.hp.tis.ewo.ewanapi.api.EnvironmentInfo;
import com.hp.tis.ewo.ewanapi.api.ExternalCallInterface;
import com.hp.tis.ewo.ewanapi.api.IAuthentication;
import com.hp.tis.ewo.ewanapi.api.ICallInterface;
import com.hp.tis.ewo.ewanapi.api.IRuntimeConfiguration;
import com.hp.tis.ewo.ewanapi.api.SDnetControlRuntimeConfiguration;
import com.hp.tis.ewo.ewanapi.api.StarDiagnosisRuntimeConfiguration;
import com.hp.tis.ewo.ewanapi.api.UnsupportedPlatformException;
import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.services.usermanagement.UserManagementUtils;

import java.applet.Applet;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.UIManager;

import org.xml.sax.SAXException;

/**
 * This class provides the real work for EWANAPI applet support.
 * @see IAppletProxy
 */
public class EWANAPIAppletDelegate {
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPIAppletDelegate.class);
	private ICallInterface EWANAPI;
	private boolean doClose = false;
	protected IAppletProxy appletProxy = null;
	
	/**
	 * Creates a delegate instance for the given applet.
	 * @param anAppletProxy - Applet to delegate to.
	 * @throws IllegalArgumentException - Thrown if no applet reference provided.
	 */
	public EWANAPIAppletDelegate(IAppletProxy anAppletProxy) {
		if (anAppletProxy == null)
			throw new IllegalArgumentException("Cannot initialize without applet proxy reference");
			
		appletProxy = anAppletProxy;
	}
	
	/**
	 * Initialization phase for applet.<br/>
	 * Used to force the usage of system specific UI related to the applet container;
	 * in case we have some.
	 * This is supposed to be called from Applet-Container when initializing the applet.
	 * In a Web Start environment this is usually called from the code.
	 */
	public void init() {
		logger.info("Calling the UI Manager from 'init' - just to be sure we reapply this setting.");		
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {}
	}
	
	/**
	 * Starts the applet.<br/>
	 * It will extract all parameters into configuration settings for the later EWANAPI call execution.
	 * This is supposed to be called from Applet-Container when starting the applet.
	 * In a Web Start environment this is usually called from the code.
	 */
	public void start() {
		// try to set logging level		
		String debug = appletProxy.getParameter("Debug");
		logger.info("Debug parameter: " + debug);
		// A missing Debug parameter counts as true, so logging runs at FINEST unless the page
		// passes Debug with a value other than "true".
		if (debug == null || debug.equalsIgnoreCase("true")) {
			UniversalLoggerFactory.setLogLevel(Level.FINEST);
		}
		else {
			UniversalLoggerFactory.setLogLevel(Level.OFF);
		}
		
		// reinitialize the EWANAPI, this is just the safest here
		EWANAPI = new ExternalCallInterface(false);

		// SAX parser factory
		String javaVersion = System.getProperty("java.version", "1.5");
		logger.debug("Found Java Runtime in version: " + javaVersion);
		if(javaVersion.startsWith("1.4")) {
			logger.debug("Detected Java version 1.4 thus using: org.apache.crimson.parser.XMLReaderImpl");
			// we have to set this property to use XMLReader on a Java VM 1.4
			System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
		}
		
		// check if closing the window is allowed
		String close = appletProxy.getParameter("Close");
		logger.debug("Close parameter: " + close);
		if (close != null && close.equalsIgnoreCase("true")) {
			doClose = true;
		}
		
		// remember the codebase (if specified)
		String codebase = appletProxy.getParameter("codebase");
		logger.debug("codebase parameter: " + codebase);
		if (codebase != null) {
			System.setProperty(EnvironmentInfo.PROPERTY_EWANAPI_CODEBASE, codebase);
		}
		
		// are we interactive or silent
		String interactive = appletProxy.getParameter("IsInteractive");
		logger.debug("IsInteractive parameter: " + interactive);
		// A missing IsInteractive parameter also counts as true; only an explicit other value
		// makes the run silent.
		Utils.setInteractive((interactive == null) || interactive.equalsIgnoreCase("true"));
		
		// which resource bundle to use for the GUI?
		String bundleName = appletProxy.getParameter("ResourceBundle");
		logger.debug("ResourceBundle parameter: " + bundleName);
		if(bundleName != null) {
			Utils.setBundleName(bundleName);
		}
		// where to get the GUI resource bundle from?
		String bundleCodebaseName = appletProxy.getParameter("ResourceBundleCodebase");
		logger.debug("ResourceBundleCodebase parameter: " + bundleCodebaseName);
		if(bundleCodebaseName != null) {
			// add codebase prefix (if not '/' or 'protocol://' is specified)
			if(bundleCodebaseName.indexOf('/') == -1 && codebase != null) {
				if(!codebase.endsWith("/")) {
					// This changes only the local copy; the "ewanapi.codebase" system property
					// keeps the value as given.
					codebase += "/";
				}
				bundleCodebaseName = codebase + bundleCodebaseName;
			}
			Utils.setResourceBundleCodebase(bundleCodebaseName);
		}
		
		// set language to show
		String lang = appletProxy.getParameter("Lang");
		logger.debug("Lang parameter: " + lang);
		if (lang != null) {
			// The Lang value is used as a bare language code, for example "de", with no country
			// part, and it replaces the default locale for the whole JVM.
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
		}

		// get the user id from the parameters
		String userId = UserManagementUtils.normalizeLogin(appletProxy.getParameter("Username"));
		logger.debug("Username parameter: " + userId);
		
		// get SSO token
		String token = appletProxy.getParameter("Token");
		
		// or get user's password
		String password = appletProxy.getParameter("Password");

		// get the siteminder cookie value
		String siteminderCookieValue = null;
		siteminderCookieValue = appletProxy.getParameter("SiteminderCookieValue");
		logger.debug("SiteminderCookieValue parameter: " + (siteminderCookieValue != null ? "<set>" : null));
		
		// When a password is given it wins over a token, even if both are present.
		IAuthentication auth = null;
		
		// authentication type: 1 = simple (password), 2 = SSO token
		if (password != null) {
			logger.debug("A password was given so using simple authentication to the EWA net server.");
			auth = new BasicAuthentication(
				IAuthentication.MODE_SIMPLE, userId, password, siteminderCookieValue);
		} else {
			// This branch is also taken when neither token nor password is given; the parameter
			// checks below then report NO_TOKEN before any call is made.
			logger.debug("A token was given so using SSO token authentication to the EWA net server.");
			auth = new BasicAuthentication(
				IAuthentication.MODE_ACCESS_TOKEN, userId, 
				token, siteminderCookieValue);
		}
		
		// get the XML stream that specifies the EWA command line
		String xml = appletProxy.getParameter("Xml");
		
		// where to report the return code to
		String returnCodeURL = appletProxy.getParameter("ReturnCodeURL");
		logger.debug("ReturnCodeURL parameter: " + returnCodeURL);
		if (returnCodeURL != null) {
			Utils.setReturnCodeURL(returnCodeURL);
		}

		// check parameters
		if(userId == null) {
			logger.debug("No userid was specified. Error.");
			Utils.error(ErrorCode.NO_USERID);
		}
		else if(token == null && password == null) {
			logger.debug("No token or password was specified. Error.");
			Utils.error(ErrorCode.NO_TOKEN);
		}
		else if(xml == null) {
			logger.debug("No XML stream was specified. Error.");
			Utils.error(ErrorCode.NO_XML);
		}
		else {
			try {
				// The Xml parameter arrives URL-encoded and is decoded as UTF-8 before parsing.
				callEWANAPI(auth, URLDecoder.decode(xml, "UTF8"));
			}
			catch(UnsupportedEncodingException e) {
				logger.debug("Cannot decode the given XML by use of 'UTF8' decoding.");
				logger.debug("The XML provided was:");
				logger.debug(xml);
				logger.debug(e);
			}			
			catch(IllegalArgumentException e) {
				// a '%' without two hex digits: the Xml is not valid
				Utils.error(ErrorCode.SAX_EXCEPTION, e.getMessage());
			}
		}
		
		// if allowed, close directly at end
		closeWindow();
	}
	
	/**
	 * Calls the EWANAPI natively and handles all exceptions.<br/>
	 * Getting the application id from the XML and parse the XML to handed in parameter list.
	 * @see #callEWANAPI(int, IAuthentication, String, IListItem[])
	 * @param auth
	 * @param xml
	 */
	protected void callEWANAPI(IAuthentication auth, String xml) {
		try {
			// parse XML
			EWANAPIData data = EWAXMLParser.parseToData(xml);
			
			// get the application id
			int applId = (data.getApplicationID().equalsIgnoreCase("EPCNET") ? ICallInterface.APP_ID_EPC_NET : ICallInterface.APP_ID_WIS_NET);
			
			// call the native method
			int returnCode = callEWANAPI(applId, auth, data.getCommandLine(), data.getItems());
			
			// A return code of 0 means success; any other code is shown to the user as text.
			if (returnCode != 0) {
				Utils.error(ErrorCode.EWANET_ERROR, String.valueOf(returnCode));	
			}
		} catch (SAXException e) {
			Utils.error(ErrorCode.SAX_EXCEPTION, e.getMessage());
		} catch (IOException e) {
			Utils.error(ErrorCode.NO_EWANAPI, e.getMessage());
		} catch (IllegalArgumentException e) {
			Utils.error(ErrorCode.ILL_ARG_EXCEPTION, e.getMessage());
		} catch (UnsatisfiedLinkError e) {
			Utils.error(ErrorCode.NO_LIBRARY, e.getMessage());
		} catch (NoClassDefFoundError e) {
			Utils.error(ErrorCode.NO_LIBRARY, e.getMessage());
		}
		catch (UnsupportedPlatformException e) {
			Utils.error(ErrorCode.UNSUPPORTED_PLATFORM, e.getMessage());
		} catch (ConfigurationNotFoundException e) {
			Utils.error(ErrorCode.CONFIGURATION_NOT_FOUND, e.getMessage());
		} catch (ConfigurationIncompleteException e) {
			// Type 1 means incomplete, 2 means the EWANet entry is missing, and 3 means invalid.
			// Any other type is dropped without showing an error.
			if (e.getType() == ConfigurationIncompleteException.INCOMPLETE) {
				Utils.error(ErrorCode.CONFIGURATION_INCOMPLETE, e.getMessage());
			} else if (e.getType() == ConfigurationIncompleteException.CONFIG_INVALID) {
				Utils.error(ErrorCode.CONFIGURATION_INVALID, e.getMessage());
			}
			else if (e.getType() == ConfigurationIncompleteException.EWANET_MISSING) {
				Utils.error(ErrorCode.CONFIGURATION_EWANET_MISSING, e.getMessage());
			}
		}
	}
	
	/**
	 * Handle the call natively into EWANet components.<br/>
	 * It means this call will result in a direct call to native code.
	 * @param applId - Application Id (1 = EWANet; 3 = EWAEpc)
	 * @param authentication - Given user authentication for EWANet
	 * @param command - Command line to execute in EWANet
	 * @param items - Given list of items containing further information for EWANet
	 * @return Numerical EWANet return code
	 * @throws IOException - Thrown on any error inside EWANet call handling
	 * @throws UnsupportedPlatformException - Thrown if we are running on an unsupported platform
	 * @throws ConfigurationIncompleteException - Thrown if runtime configuration is not sufficient for EWANet call
	 * @throws ConfigurationNotFoundException - Thrown if no runtime configuration cannot be found
	 */
	protected int callEWANAPI(int applId, IAuthentication authentication, 
							  String command, IListItem[] items) throws IOException, UnsupportedPlatformException, ConfigurationIncompleteException, ConfigurationNotFoundException {
		// we need to set the runtime configuration
		boolean isStarDiagnosis = false;
		boolean isSupportedPlatform = true;
		IRuntimeConfiguration config = null;

		logger.debug("Checking for StarDiagnosis unsupported basic platforms");
		// this call tells whether the platform under this JVM is supported
		isSupportedPlatform = EnvironmentInfo.isStarDiagnosisSupportedPlatform();
		
		// Platform support is checked first, so on an unsupported platform no configuration object
		// is ever built.
		if ( false == isSupportedPlatform ) {
			// if not supported it means we do not execute just return with an exception informing this.
			logger.debug("Running on an unsupported StarDiagnosis platform"); 
			throw new UnsupportedPlatformException();
		}
		else {
			// now look if we are something like an SDnet
			// this call indicates if we run in an SDnet
			logger.debug("Checking for StarDiagnosis environment");		
			isStarDiagnosis = EnvironmentInfo.isStarDiagnosis();
			if ( isStarDiagnosis ) {
				logger.debug("Initializing StarDiagnosis environment configuration");
				// here we try the new way by the SDnetControl service
				try {
					SDnetControlRuntimeConfiguration confSDnetControl = new SDnetControlRuntimeConfiguration();
					// allow to switch the application id to take into account the preference of the SDnetControl service
					applId = confSDnetControl.getPreferredApplication(applId);
					config = confSDnetControl;
				}
				// ok we got an exception so we fall back to the bookmark.ini processing
				catch ( Exception ex ) {
					logger.debug("Could not access the SDnetControl service. So falling back to the bookmark.ini processing.");
				}
				if (null == config) {
					// the old way via the bookmark.ini file will be used
					config = new StarDiagnosisRuntimeConfiguration();
				}
			}
			else {
				// else just run a simple configuration
				logger.debug("Initializing standard EWANAPI configuration");
				config = new BasicRuntimeConfiguration(null);
			}
		}
		
		// get the siteminder cookie name
		String siteminderCookieName = appletProxy.getParameter("SiteminderCookieName");
		logger.debug("SiteminderCookieName parameter: " + siteminderCookieName);
		
		// An empty cookie name is treated the same as a missing one.
		if (siteminderCookieName != null && siteminderCookieName.length() > 0) {
			logger.debug("Setting cookie inside the runtime configuration to be used.");
			config.setSiteminderCookieName(siteminderCookieName);
		}
		
		String codebase = appletProxy.getParameter("codebase");
		logger.debug("Setting codebase parameter into runtime configuration object: " + codebase);
		if (codebase != null) {
			config.setCodebase(codebase);
		}

		// A null or empty item list uses the overload that takes no items.
		if (items == null || items.length == 0) {			
			return EWANAPI.startApplication(applId, config, 
			   	authentication, command);
		}
		else {
			return EWANAPI.startApplication(applId, config, 
				authentication, command, items);
		}		
	}

	/**
	 * Possibility to automatic close the current window/frame after handling the EWA CommandLine.<br/>
	 * <b>Note:</b> Currently this functionality will work only for applets hosted inside an applet container.
	 */
	protected void closeWindow() {
		// Closing only works for a real Applet, because JSObject.getWindow needs an Applet
		// instance; a Web Start run always falls through to the else branch.
		if (doClose && appletProxy instanceof Applet) {
			try {
				logger.debug("Trying to close window (we are an applet and we shall close this window).");
				
				// JSObject is looked up by reflection, so this class still loads where the browser
				// plugin classes are absent.
				Class<?> jsObject = Class.forName("netscape.javascript.JSObject");
				Method getWindow = jsObject.getMethod("getWindow", new Class[] { Applet.class });
				Object window = getWindow.invoke(jsObject, new Object[] { appletProxy });
				
				Method eval = window.getClass().getMethod("eval", new Class[] { String.class });
				eval.invoke(window, new Object[] { "window.close();" });
			} catch(Exception ex) {
				logger.error("Cannot close window.");
				logger.error(ex);
			}
		}
		else {
			logger.debug("Called to close window, but we cannot (not allowed or we are not an applet).");
		}
	}
}
