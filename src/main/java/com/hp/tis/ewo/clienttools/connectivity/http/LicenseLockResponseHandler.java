package com.hp.tis.ewo.clienttools.connectivity.http;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.connectivity.UserCanceledException;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * handler that asks the user if he wants us to explicitly lock a fresh license.<br>
 * This response handler indicates to the server via a special URL parameter that it wants to lock a new license.
 */
public class LicenseLockResponseHandler implements ResponseHandler {
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(LicenseLockResponseHandler.class);

	/** URL parameter value of the license requested at startup. */
	public static final String STARTUP_LICENSE_ID = "start";

	/** URL parameter value requesting that a new license is locked. */
	public static final String LICENSE_FORCE_NEW = "forceNew";
	
	public HttpURLConnection handleResponse(final int responseCode, EwaHttpUrlConnection conn) throws IOException	{
		logger.warn("Received a HTTP " + responseCode + " , displaying retry option to user");
		
		if (shallLicenseBeUnlocked(responseCode))
		{
			// The message speaks of a user choice, but subclasses may return true without asking.
			logger.info("User selected to retry, forcing lock of fresh license...");	
			String oldUrl = conn.getURL().toString();					
			logger.info("Previous URL is: "+oldUrl);
			// replaceAll treats the first argument as a regex; "license=start" has no special
			// characters, so it is a literal match. Example: ...?license=start&x=1 becomes
			// ...?license=forceNew&x=1. Without that parameter, the URL is unchanged.
			String newUrl = oldUrl.replaceAll("license="+STARTUP_LICENSE_ID, "license="+LICENSE_FORCE_NEW);
			logger.info("Replaced URL is: "+newUrl);
			URL u = new URL(newUrl);
			// Registers the mapping so that later requests to the old URL, or with its session,
			// also go to the force-new URL.
			RedirectMapper.getInstance().addUrlMapping(oldUrl, newUrl);
			return conn.reConnect(u);
		}
		else
		{
			throw new UserCanceledException("User has canceled the connection retry which was caused by HTTP error "+responseCode, responseCode, conn.baseConnection);
		}
	}

	/**
	 * Method to use in subclasses as a hook to not ask the end user to decide to lock a client license, but always simply to do it.
	 * 
	 * @param responseCode	the response code we've received
	 * @return    true if the license is to be locked (a new URL should be generated for the server), false if a dead end is allowed (which will generate an exception and will abort locking a client license then).
	 */
	protected boolean shallLicenseBeUnlocked(final int responseCode) {
		// 24 is the dialog result for choosing to retry
		return CommonDialog.showDetailsDialog(null, responseCode) == 24;
	}
	
}
