package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.connectivity.DeadEndException;
import com.hp.tis.ewo.ewanapi.api.SiteMinderLogin;
import com.hp.tis.ewo.ewanapi.api.SiteMinderSettingsClientSide;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.siteminder.ISiteMinderSettings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Determine if it is a siteminder redirection i.e. there is a url of 
 *    HTTP Status 302 GET and the value of the Location header starts with the login page
 *
 * If it is a siteminder redirection:
 *     if there is a SMSESSION in the unreachable url then do a complete request with that cookie plus url
 *     if the SMSESSION we got returned in step above is rejected then drop through to next step
 *     throw up a password dialog; get the username and password, perform siteminder login; make sure we can read SMSESSION
 *     complete the requested url 
 * 
 */
public class SiteMinderAwareTemporaryRedirectionHandler extends TemporaryRedirectionHandler {

	private static final UniversalLogService logger = UniversalLoggerFactory
			.getLogger(SiteMinderAwareTemporaryRedirectionHandler.class);

	/**
	 * Credentials are static, so the last entered ones are shared by every later handler instance
	 * and tried first.
	 */
	private static String username = "";
	private static String password = "";

	private ISiteMinderSettings smSettings = null;

	/**
	 * constructor
	 */
	public SiteMinderAwareTemporaryRedirectionHandler () {
		smSettings = new SiteMinderSettingsClientSide();		
	}
	
	/**
	 * just like the TemporaryRedirectionHandler except that we add in SiteMinder
	 */
	@Override
	public HttpURLConnection handleResponse(int responseCode,
			EwaHttpUrlConnection conn) throws IOException {

		// checked for and handle SiteMinder first
		if (! SiteMinderLogin.isRedirectionToSiteMinderLoginPage(smSettings, conn)) {
			logger.info("SiteMinderAwareTemporaryRedirectionHandler delegating non SM 302 on to TemporaryRedirectionHandler");
			// simply use our parent to a non Site Minder 302 response
			return super.handleResponse(responseCode, conn);
		}
		logger.info("SiteMinderAwareTemporaryRedirectionHandler handling 302");

		// Without cookie support the SiteMinder session cannot be set, so the plain redirect path
		// is taken.
		if (!(conn instanceof CookieAwareEwaHttpUrlConnection)) {
			// simply do a boring 302 if we cannot check for the cookie we need
			return super.handleResponse(responseCode, conn);
		}

		/**
		 * check to see if siteminder method makes sense with url that 302'd
		 */
		CookieAwareEwaHttpUrlConnection cookieAwareEwaHttpUrlConnection = (CookieAwareEwaHttpUrlConnection)conn;
		URL firstUrl = conn.getURL();
		logger.info("SiteMinderAwareTemporaryRedirectionHandler firstUrl="
				+ firstUrl.toString());

		// check to see if we have a SiteMinder sessionData
		String siteMinderSessionData = SiteMinderLogin
				.getSiteMinderSessionData(cookieAwareEwaHttpUrlConnection.getURLSetByClient());
		// A session value taken from the client URL is tried once as a cookie; if the retry is
		// sent back to the login page, the cookie is cleared and the login steps follow.
		if (siteMinderSessionData != null) {
			String siteMinderCookieName = new SiteMinderSettingsClientSide()
					.getSessionCookie();
			// got a SiteMinderSession, lets see if its good
			cookieAwareEwaHttpUrlConnection.setCookie(firstUrl, siteMinderCookieName, siteMinderSessionData);
			HttpURLConnection retryConn = conn.reConnect(firstUrl);
			if (!SiteMinderLogin.isRedirectionToSiteMinderLoginPage(smSettings, retryConn)) {
				return retryConn;
			}
			//invalid session
			cookieAwareEwaHttpUrlConnection.setCookie(firstUrl, siteMinderCookieName, null);
			logger.info("siteMinderSessionData was invalid drop though and ask user for username / password");
		}

		// try the stored credentials first, then ask the user for credentials
		SiteMinderLogin siteMinderLogin = null;
		boolean goResult = false;
		siteMinderLogin = new SiteMinderLogin(smSettings, username, password);
		// The stored credentials are tried before any dialog; if they work, the loop below exits
		// at once.
		goResult = siteMinderLogin.go(conn);
		int result = JOptionPane.CANCEL_OPTION;
		String[] usernameAndPassword = new String[2];
		// first time we are just going to get a new cookie
		// subsequent times we are going to abort if they fail more than 5 times
		int loginRetryCount = 5;

		// Shows the login dialog up to 5 times, leaving early on success; cancelling the dialog
		// throws at once.
		while (loginRetryCount-- > 0 ) {
		    
		    if (goResult) {
		        
		        break;
		    }
			usernameAndPassword[0] = username;
			usernameAndPassword[1] = password;

			// go ask the user for their username and password
			result = CommonDialog.showLoginDialog(null,
					"logindialog.siteminder.title", null,
					"logindialog.siteminder.label.message", null, null,
					usernameAndPassword, null, null, null);
			// Entered values are stored even if they fail, so the dialog is pre-filled with them
			// next time.
			username = usernameAndPassword[0];
			password = usernameAndPassword[1];

			if (result != JOptionPane.OK_OPTION) {

				String msg = "Unable to authenticate user with SiteMinder. Action cancelled by the user.";
				throw new DeadEndException(msg, responseCode, conn.baseConnection);
			} else {
				// ok we got a password let login with it
			    
				siteMinderLogin = new SiteMinderLogin(smSettings, usernameAndPassword[0]
						, usernameAndPassword[1]);

				goResult = siteMinderLogin.go(conn);
			}

		}

		// After 5 failed attempts the stored credentials are set to null, and the next login
		// starts from those values.
		if (!goResult) {
			// last time through we couldn't do it; give up
			username = null;
			password = null;

			String msg = "Unable to authenticate user with SiteMinder";
			throw new DeadEndException(msg, responseCode, conn.baseConnection);
		}

		// so we worked!!! put all the cookies on the session.
		Map<String, String> cookies = siteMinderLogin.getCookieManager().getCookies();
		// Cookies from the login are stored on the session for the first URL, so the reconnect
		// below can send them.
		RedirectMapper mapper = RedirectMapper.getInstance();
		String[] cookieKeys = cookies.keySet().toArray(new String[0]);
		for (int i = 0; i < cookieKeys.length; i++) {
			mapper.setCookieOnSession(firstUrl, cookieKeys[i], cookies.get(cookieKeys[i]));
		}

		logger.info("SiteMinderAwareTemporaryRedirectionHandler reconnect to "
				+ firstUrl.toString());

		// logged in, try it again
		return conn.reConnect(firstUrl);
	}

	/**
	 * Stand alone main method that pops up the login dialog using the command
	 * line params as the locale pieces. That is you may pass in one or two
	 * strings representing a locale. The first String is used as the language
	 * code (i.e. en) and the 2nd String is used as the country code (i.e. us)
	 * 
	 * i.e. java com.hp.tis.ewo.clienttools.connectivity.http.
	 *      SiteMinderAwareTemporaryRedirectionHandler de
	 */
	public static void main(String[] args) {
		// Takes one argument for the language or two for language and country; anything else logs
		// and returns.
		if (args.length == 0 || args.length > 2) {
			logger
					.error("You must supply the language e.g. de or the language and country e.g. de DE as command line parameters to display the SiteMinder Login Dialog. If you are unsure just supply the language.");
			return;
		}
		Locale locale = null;
		if (args.length == 2) {
			locale = new Locale(args[0], args[1]);
		} else {
			locale = new Locale(args[0]);
		}
		logger
				.info("Displaying Demo SiteMinder Login Dialog for Locale "
						+ locale);

		JComponent.setDefaultLocale(locale);

		CommonDialog
				.showLoginDialog(null, "logindialog.siteminder.title", null,
						"logindialog.siteminder.label.message", null, null,
						new String[] { "SampleUsernameJustForThisDemo",
								"SamplePassword" }, null, null, null);

		// Exits the JVM after the dialog closes; the dialog's result is not used.
		System.exit(0);

	}

}
