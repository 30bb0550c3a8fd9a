package com.hp.tis.ewo.clienttools.trigger;

import com.hp.tis.ewo.clienttools.ExternalBrowser;
import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.clienttools.services.UrlHelper;
import com.hp.tis.ewo.clienttools.services.XMLValueReader;
import com.hp.tis.ewo.clienttools.services.request.client.requester.CachingRequester;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.common.win32.TerminalServer;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

/**
 * Trigger that reads client settings from the server and applies them to the browser service and
 * the caching requester.
 */
public class ClientSettingsTrigger implements TriggerInterface {

	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(ClientSettingsTrigger.class);

	private UrlHelper urlInfo;

	@Override
	public void set(UrlHelper urlInfo, String workshopId) {
		this.urlInfo = urlInfo;
	}

	@Override
	public void execute() {
		try {
			XMLValueReader valueReader = new XMLValueReader();
			// Values come back in the order of the key array. The indexes 0 to 5 used below depend
			// on that order.
			String[] xmlValues = valueReader.getValues(urlInfo.enquireUser(), urlInfo.getApplicationURLString(), "core_cfg.ClientSettings",
					new String[] {
							"core_cfg.ClientSettings.Browser",
							"core_cfg.ClientSettings.BrowserForTerminalServer",
							"core_cfg.ClientSettings.LaunchViaServer.enabled",
							"core_cfg.ClientSettings.RequestService.workerPoolSize",
							"core_cfg.ClientSettings.RequestService.maxMemoryCacheSizeKB",
							"core_cfg.ClientSettings.RequestService.maxDiskCacheSizeKB"
					});

			configureBrowserService(xmlValues[0], xmlValues[1], "true".equals(xmlValues[2]));
			// Missing or non-numeric numbers become 0, and only the exact string "true" enables
			// launch via server.
			configureRequestService(parseInt(xmlValues[3], 0), parseInt(xmlValues[4], 0), parseInt(xmlValues[5], 0));
		} catch (Throwable ex) {
			// The exception itself is not logged, only this message.
			logger.debug("Problems while starting ClientSettingsTrigger.");
		}
	}

	private void configureBrowserService(String browser, String browserForTerminalServer, boolean launchViaServerEnabled) {
		final ExternalBrowser externalBrowser = new ServiceFactory().getExternalBrowser();
		if (launchViaServerEnabled) {
			// Register the server-side launch dispatcher /download/launch
			externalBrowser.setLaunchURL(
					urlInfo.getWebAppURLString() + "/download/launch",
					urlInfo.enquireUser());
		}

		// On a terminal server the terminal-server browser setting replaces the normal one.
		if (TerminalServer.getInstance().isTerminalServer()) {
			browser = browserForTerminalServer;
		}

		logger.debug("Browser to be used on the Client is: " + browser);
		// Null, empty or "InternetExplorer" means Internet Explorer. On 64-bit Windows that is the
		// explicit 32-bit path, and otherwise null selects the platform default.
		if (browser == null || browser.length() == 0 || browser.equalsIgnoreCase("InternetExplorer")) {
			// On 64bit Windows the path of the 32bit Internet Explorer
			// is specified explicitly.
			if (Environment.isClientOn64BitWindows()) {
				browser = "%PROGRAMFILES(X86)%\\Internet Explorer\\iexplore.exe";
			} else {
				// For MacOS or 32bit Windows we leave the Browser name <null>,
				// implicitely pointing to the default platform Browser (IE32 on Windows).
				browser = null;
			}
		} else {
			if (browser.equalsIgnoreCase("InternetExplorer64")) {
				browser = "%PROGRAMFILES%\\Internet Explorer\\iexplore.exe";
			}
			else if (browser.equalsIgnoreCase("DefaultBrowser")) {
				// "DefaultBrowser" maps to the SystemDefaultBrowser marker rather than a path.
				browser = "SystemDefaultBrowser";
			}
		}
		// SystemDefaultBrowser is a marker, not a path,
		// so no environment variables are replaced in it.
		if (browser != null && browser != "SystemDefaultBrowser") {
			browser = Environment.replaceEnvironmentVariables(browser);
		}

		// Only a non-empty result replaces the browser already configured.
		if (browser == null || browser.length() == 0 || browser.equalsIgnoreCase("InternetExplorer")) {
			// No browser is set here; the one already
			// configured in the external browser stays untouched.
		}
		else {
			// Set the external Browser the Browser
			// specified in the configuration
			// in the platform implementation of
			// the BrowserService
			logger.debug("Browser API will be changed to: " + browser);
			externalBrowser.setBrowser(browser);
		}
	}

	private void configureRequestService(int workerPoolSize, int maxMemoryCacheSizeKB, int maxDiskCacheSizeKB) {
		final CachingRequester cachingRequester = CachingRequester.getInstance(null);
		cachingRequester.setWorkerPoolSize(workerPoolSize);
		// Kilobytes become bytes, for example 2048 KB becomes 2097152; at most Integer.MAX_VALUE.
		cachingRequester.setMaxCacheSize((int) Math.min(maxMemoryCacheSizeKB * 1024L, Integer.MAX_VALUE),
				(int) Math.min(maxDiskCacheSizeKB * 1024L, Integer.MAX_VALUE));
	}

	/**
	 * A null string also yields the default, because Integer.parseInt throws NumberFormatException
	 * for null.
	 */
	private int parseInt(String string, int defaultValue) {
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
	}

}
