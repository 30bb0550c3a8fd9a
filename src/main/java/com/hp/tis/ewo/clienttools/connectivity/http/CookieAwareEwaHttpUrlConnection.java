package com.hp.tis.ewo.clienttools.connectivity.http;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Enhances the basic EwaHttpUrlConnection by support for cookies.<br>
 * <br>
 * It will maintain a cookie repository separate from potentially
 * existing system-wide cookie repositories.<br>
 * This client-level repository will be bound to server-side sessions
 * via the redirect mapper of the super class.
 */
public class CookieAwareEwaHttpUrlConnection extends EwaHttpUrlConnection {
	/*
	 * Removes the system-wide java.net.CookieHandler. Reflection is used so
	 * that runtimes without this class are not affected; any failure is ignored.
	 */
	static {
		try {
			// Looked up by name so the class loads on runtimes without CookieHandler; any error
			// there is swallowed.
			Class cookieHandler = Class.forName("java.net.CookieHandler");
			Class[] parameterTypes = new Class[] {cookieHandler};
			Method method = cookieHandler.getMethod("setDefault", parameterTypes);
			// Setting the default handler to null disables the system-wide cookie store, so only
			// the per-session cookies from the mapper are sent.
			Object[] arguments = new Object[] {null};
			Object instance = null;
			// setDefault is static, so a null instance is passed.
			method.invoke(instance, arguments);
		} catch (Throwable t) {
		}
	}

	/**
	 * constructor for generating an HTTP URL connection object to a given URL.
	 * 
	 * @param url
	 *            the URL to connect to
	 * @exception IOException
	 *                if the connection cannot be created
	 */
	public CookieAwareEwaHttpUrlConnection(final URL url) throws IOException {
		super(url);
	}

	/**
	 * In addition to the super class, also applies the session-specific
	 * cookies to the given connection.
	 * 
	 * @param conn
	 *            the connection to initialize
	 */
	protected void initConnection(final HttpURLConnection conn) {
		// Cookies are added after the base setup, so they are set on the fully initialised
		// request.
		super.initConnection(conn);
		mapper.applyCookies(conn);
	}

	/*
	 * stores the cookie in the mapper for the session of the given URL
	 */
	void setCookie(final URL url, final String key, final String value) {
		mapper.setCookieOnSession(url, key, value);
	}

	/**
	 * In addition to the super class, also retrieves and persists the
	 * session-specific cookies from the given connection.
	 * 
	 * @param conn
	 *            the connection whose response is processed
	 */
	protected void processResponse(final HttpURLConnection conn) {
		super.processResponse(conn);
		// Cookies are read after the base response handling, which may have recorded new redirect
		// mappings for the session.
		mapper.fetchCookies(conn);
	}
}
