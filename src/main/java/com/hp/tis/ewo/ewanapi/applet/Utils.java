package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class Utils {

	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(Utils.class);

	/**
	 * Null means errors are not reported to the server.
	 */
	private static String returnCodeUrl;

	private static boolean isInteractive = false;

	/**
	 * Lookup order is a bundle under the codebase URL, then bundleName on the classpath, then this
	 * default bundle.
	 */
	protected static final String DEFAULT_BUNDLE_NAME = "com.hp.tis.ewo.ewanapi.applet.ewanapi_applet_Res";
	private static String bundleName = DEFAULT_BUNDLE_NAME;

	/**
	 * Null skips the URL class loader and goes straight to the classpath lookup.
	 */
	private static String resourceBundleCodebase = null;

	/**
	 * Sets the return code URL which will be called (as a GET with the error code as parameter) when an error occurs.
	 *
	 * @param url The return code URL
	 */
	public static void setReturnCodeURL(String url) {
		returnCodeUrl = url;
	}

	/**
	 * Shows an error message given by an error code, using the default resource bundle
	 *
	 * @param code The error code
	 */
	public static void error(String code) {
		error(code, (String[]) null);
	}

	/**
	 * Shows an error message given by an error code, using the default resource bundle
	 *
	 * @param code The error code
	 * @param value An argument for the bundle string
	 */
	public static void error(String code, String value) {
		// A null detail is replaced, so the one-argument key lookup and formatting below still
		// take place.
		if (value == null)
			value = "No exception details available.";
		error(code, new String[] { value });
	}

	/**
	 * Shows an error message given by an error code, using the default resource bundle
	 *
	 * @param code The error code
	 * @param values Some arguments for the bundle string
	 */
	public static void error(String code, String[] values) {
		// Any Throwable during lookup, such as a malformed codebase URL or a missing key, falls
		// back to the fixed English title and text below.
		ResourceBundle bundle = null;
		String message = null;
		String title = null;
		try {
			logger.debug("Fetching key code: '" + code
					+ "' from bundle named: '" + bundleName + "'");

			// ResourceBundle.getBundle(String) only uses classpath (and jar files in the classpath)
			// I want to be able to make it load a custom bundle from a locally installed path.
			if (getResourceBundleCodebase() != null) {
				logger.debug("Trying to load resourcebundle from codebase at: "
						+ getResourceBundleCodebase());
				URLClassLoader classLoader = new URLClassLoader(
						new URL[] { new URL(getResourceBundleCodebase()) });
				try {
					bundle = ResourceBundle.getBundle(bundleName, Locale
							.getDefault(), classLoader);
				}
				catch (MissingResourceException ex) {
					logger.debug("Could not find ResourceBundle with name: "
							+ bundleName
							+ " at: "
							+ getResourceBundleCodebase());
				}
				classLoader.close();
			}

			if (bundle == null) {
				// remember, getBundle returns bundles for named "dir" "_"
				// "lang" "." extension
				try {
					bundle = ResourceBundle.getBundle(bundleName);
				}
				catch (MissingResourceException ex) {
					logger.debug("Could not find ResourceBundle with name: "
							+ bundleName + " within the JARs provided.");
				}
			}

			if (bundle == null) {
				bundle = ResourceBundle.getBundle(DEFAULT_BUNDLE_NAME);
			}

			title = bundle.getString(ErrorCode.ERROR_TITLE);
			// With exactly one argument a more specific key is tried first: code "E1" with value
			// "timeout" looks up "E1.timeout", and only if that key is absent "E1".
			if (values != null && values.length == 1) {
				try {
					message = bundle.getString(code + "." + values[0]);
				}
				catch (MissingResourceException ex) {
					// ok try with original code
				}
			}

			if (message == null) {
				message = bundle.getString(code);
			}
		}
		catch (Throwable e) {
			message = "The following type of error occurred: " + code;
			title = "An error occurred";
		}

		String formattedMessage;
		// Without arguments the text is shown as is, so quotes and braces in it are not treated as
		// MessageFormat syntax.
		if (values==null) {
			formattedMessage = message;
		} else {
			formattedMessage = MessageFormat.format(message, (Object[])values);
		}
		// The dialog appears only in interactive mode, but the code is reported to the server
		// either way.
		message(formattedMessage, title);
		sendError(code);
	}

	
	private static void message(String formattedMessage, String aTitle) {
		if (isInteractive) {
			JOptionPane.showMessageDialog(null, formattedMessage,aTitle, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Sends back the error code to the server. This is done by contacting the return code URL.
	 *
	 * @param errorCode The error code
	 */
	private static void sendError(String errorCode) {
		if (returnCodeUrl != null) {
			try {
				// The stored URL is a MessageFormat pattern in which {0} becomes the error code.
				// Opening and closing the stream is enough to issue the GET. The response is
				// ignored, and failures are only logged at debug level.
				URL url = new URL(MessageFormat.format(returnCodeUrl, errorCode));
				url.openStream().close();
			}
			catch (Exception e) {
				logger.debug("An exception occurred while sending back the error to the server");
				logger.debug(e);
			}
		}
	}

	/**
	 * @return Returns the currently set bundle name.
	 */
	public static String getBundleName() {
		return bundleName;
	}

	/**
	 * @param aBundleName Sets the default bundle name that will be used for error message resources.
	 */
	public static void setBundleName(String aBundleName) {
		bundleName = aBundleName;
	}

	/**
	 * @return Returns weather interactive dialogs are allowed.
	 */
	public static boolean isInteractive() {
		return isInteractive;
	}

	/**
	 * @param isInteractive Sets weather interactive dialogs are allowed.
	 */
	public static void setInteractive(boolean isInteractive) {
		Utils.isInteractive = isInteractive;
	}

	public static String getResourceBundleCodebase() {
		return resourceBundleCodebase;
	}

	public static void setResourceBundleCodebase(String resourceBundleCodebase) {
		Utils.resourceBundleCodebase = resourceBundleCodebase;
	}
}
