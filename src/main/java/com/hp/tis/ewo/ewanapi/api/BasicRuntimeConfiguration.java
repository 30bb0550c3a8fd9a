package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.IniFile;
import com.hp.tis.ewo.launcher.NoSuchParameterException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Runtime settings with built-in defaults. The ini constructor overlays the defaults with file
 * values, and the setters allow later changes.
 */
public class BasicRuntimeConfiguration implements IRuntimeConfiguration
{
	/**
	 * Logger.
	 */
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(BasicRuntimeConfiguration.class);

	/**
	 * Tag for section [HTTP-Config] of the ini file
	 */
	private static final String SECTION_HTTP = "HTTP-Config";

	/**
	 * Tag for section [General] of the ini file
	 */
	private static final String SECTION_GENERAL = "General";

	/**
	 * Tag for section [Standalone]
	 */
	private static final String SECTION_STANDALONE = "Standalone";

	/**
	 * Stores whether debug output shall be activated.
	 */
	private boolean isDebugEnabled = false;

	/**
	 * A setting to mark SSO as the preferred authentication method.<br>
	 * Default is false.
	 */
	private boolean isSSOPreferred = false;

	/**
	 * Version currently installed for this application.
	 */
	private String version = null;

	private String serverName = null;

	private int serverPort = -1;

	private boolean isSecure = false; // default: initially not

	private String fallbackServerName = null; // defaults to non fallback server support

	private int fallbackServerPort = -1; // -1 means: not configured

	private boolean isFallbackSecure = false; // default: initially not

	/**
	 * Never null or empty, because setSiteminderCookieName ignores such values.
	 */
	private String siteminderCookieName = "SMSESSION"; // the default cookie name when Siteminder is in place

	/**
	 * The HTTP error codes resulting into using the Fallback server.<br>
	 * The array is initialized with 500 (internal server error) and only replaced by configured entries.
	 */
	private int[] fallbackErrorCodes = { 500 };

	/**
	 * Map containing the start URLs used by this object. Typically, a BasicAuthentication would request the start URL according to the application type.
	 */
	private Map<String, String> startURLs = new HashMap<String, String>(2);

	/**
	 * Map containing the path toward the WIS-Net/EPC-Net starter application
	 */
	private Map<String, String> startApps = new HashMap<String, String>(2);

	private boolean isOnline = true;

	private int timeOut = 0;

	private String webStartPath = null;

	private Map<String, String> standalonePaths = new HashMap<String, String>(2);

	private String codebase = null;

	/**
	 * The config file (in structured format) used by this object
	 */
	private IniFile config = null;

	/**
	 * Empty constructor, use the BasicRuntimeConfiguration(String) constructor if you'd like to read in a file.
	 */
	public BasicRuntimeConfiguration()
	{
		// Defaults used when no ini file is given, and the base that the ini constructor
		// overwrites.
		super();
		setServername("localhost");
		setPort(9000);
		setSecureHttp(false);
		setStartUrl(ICallInterface.APP_ID_WIS_NET, "/EWA-net/Login/batchLogon.do?appid=50");
		setStartUrl(ICallInterface.APP_ID_EPC_NET, "/EWA-net/Login/batchLogon.do?appid=150");
		setStartApplication(ICallInterface.APP_ID_WIS_NET, null);
		setStartApplication(ICallInterface.APP_ID_EPC_NET, null);
		setTimeout(180);
		setOnline(true);
		setSSOPreferred(false);
		// Null when the system property is not set.
		setCodebase(System.getProperty(EnvironmentInfo.PROPERTY_EWANAPI_CODEBASE));
	}

	/**
	 * A basic configuration object accepting an ini file as parameter.
	 * @param anInifile The configuration ini file.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public BasicRuntimeConfiguration(String anInifile) throws FileNotFoundException, IOException
	{
		// Defaults are set first, so every optional key that is missing or unreadable keeps its
		// default.
		this();
		config = new IniFile(anInifile);
		// Server, Port and Secure-HTTP are read outside the inner try blocks. A
		// NoSuchParameterException from them becomes an IOException with the same message.
		try
		{
			setServername(config.getString(SECTION_HTTP, "Server", "localhost"));
			setPort(config.getInt(SECTION_HTTP, "Port", "9000"));
			setSecureHttp(config.getBoolean(SECTION_HTTP, "Secure-HTTP", "false"));

			setOnline(true);
			try
			{
				boolean standalone = config.getBoolean(SECTION_GENERAL, "Standalone", "false");
				setOnline(!standalone);
			}
			catch (Exception ex)
			{
				logger.debug("Could not find 'Standalone' entry, defaulting to online.");
			}

			try
			{
				setWebStartPath(config.getString(SECTION_GENERAL, "WebStart", null));
			}
			catch (Exception ex)
			{
				logger.debug("Could not find WebStart entry, defaulting to null and looking into Registry.");
			}

			// Default timeout is 3 minutes which means 180 seconds
			setTimeout(180);
			// Timeout is in seconds. 180 is 3 minutes.
			try
			{
				setTimeout(config.getInt(SECTION_GENERAL, "Timeout", "180"));
			}
			catch (Exception ex)
			{
				logger.debug("Could not find 'Timeout' entry, defaulting to 180 seconds.");
			}


			// Optional values:
			try
			{
				setStandalonePath(ICallInterface.APP_ID_WIS_NET_SD, config.getString(SECTION_STANDALONE, "WIS-Net_EXE", null));
			}
			catch (Exception ex)
			{
				logger.debug("Could not find 'WIS-Net_EXE' entry, defaulting to null.");
			}
			try
			{
				setStandalonePath(ICallInterface.APP_ID_EPC_NET_SD, config.getString(SECTION_STANDALONE, "EPC-Net_EXE", null));
			}
			catch (Exception ex)
			{ /* no harm done */ }


			try
			{
				setVersion(config.getString(SECTION_GENERAL, "Version", null));
			}
			catch (Exception ex)
			{ /* no harm done */ }
			try
			{
				setStartApplication(ICallInterface.APP_ID_WIS_NET, config.getString(SECTION_GENERAL, "WIS-Net_StarterApplication", null));
			}
			catch (Exception ex)
			{ /* no harm done */ }
			try
			{
				setStartApplication(ICallInterface.APP_ID_EPC_NET, config.getString(SECTION_GENERAL, "EPC-Net_StarterApplication", null));
			}
			catch (Exception ex)
			{ /* no harm done */ }
			try
			{
				boolean sso = config.getBoolean(SECTION_GENERAL, "SSOPreferred", "false");
				setSSOPreferred(sso);
			}
			catch (Exception ex)
			{
				logger.debug("Could not find 'SSOPreferred' entry, defaulting to 'false'.");
			}

			// Fallback server settings are optional, ignore any potential errors
			try
			{
				// One try covers all three reads. If FallbackPort fails, the server name is
				// already set but the secure flag keeps its default.
				setFallbackServername(config.getString(SECTION_HTTP, "FallbackServer", null));
				setFallbackPort(config.getInt(SECTION_HTTP, "FallbackPort", "-1"));
				setFallbackSecureHttp(config.getBoolean(SECTION_HTTP, "FallbackSecure-HTTP", "false"));
			}
			catch (Exception ex)
			{
			}

			try
			{
				// Takes the String overload, so a malformed list keeps the current codes.
				setFallbackErrorCodes(config.getString(SECTION_HTTP, "FallbackErrorCodes", "500"));
			}
			catch (Exception ex)
			{
			}

			try
			{
				setSiteminderCookieName(config.getString(SECTION_HTTP, "SiteminderCookieName", "SMSESSION"));
			}
			catch (Exception ex)
			{
			}
		}
		catch (NoSuchParameterException ex)
		{
			throw new IOException(ex.getMessage());
		}
	}

	public void setDebugEnabled(boolean isDebugEnabled)
	{
		this.isDebugEnabled = isDebugEnabled;
	}

	public boolean isDebugEnabled()
	{
		return isDebugEnabled;
	}

	public void setServername(String aServername)
	{
		serverName = aServername;
	}

	public String getServername()
	{
		return serverName;
	}

	public void setSecureHttp(boolean isSecure)
	{
		this.isSecure = isSecure;
	}

	public boolean isSecureHttp()
	{
		return isSecure;
	}

	public void setPort(int aPort)
	{
		serverPort = aPort;
	}

	public int getPort()
	{
		return serverPort;
	}

	public boolean useProxy()
	{
		return false; // this implementation does not support a proxy.
	}

	public void setProxyServer(String aProxyServer)
	{
		// Do nothing. This implementation does not support a proxy server!
		return;
	}

	public String getProxyServer()
	{
		return null;
	}

	public void setProxyPort(String aProxyPort)
	{
		// Do nothing. This implementation does not support a proxy server!
		return;
	}

	public String getProxyPort()
	{
		return null;
	}

	public void setProxyUser(String aProxyUser)
	{
		// Do nothing. This implementation does not support a proxy server!
		return;
	}

	public String getProxyUser()
	{
		return null;
	}

	public void setProxyPassword(String aProxyPassword)
	{
		// Do nothing. This implementation does not support a proxy server!
		return;
	}

	public String getProxyPassword()
	{
		return null;
	}

	public String getAuthenticationUrl()
	{
		return null;
	}

	public void setAuthenticationUrl(String anUrl)
	{
		// Do nothing. This implementation does not support an authentication URL!
		return;
	}

	public void setStartUrl(int anApplicationType, String anUrl)
	{
		// Keys are the decimal text of the application type. Type 3 is stored under "3", and every
		// accessor must use the same form.
		startURLs.put(anApplicationType + "", anUrl);
	}

	public String getStartUrl(int anApplicationType)
	{
		return startURLs.get(anApplicationType + "");
	}

	public String getStartApplication(int anApplicationType)
	{
		return startApps.get(anApplicationType + "");
	}

	public void setStartApplication(int anApplicationType, String aProgram)
	{
		startApps.put(anApplicationType + "", aProgram);
	}

	public String getStandalonePath(int anApplicationType)
	{
		return standalonePaths.get(anApplicationType + "");
	}

	/**
	 * @param standalonePath the standalonePath to set
	 */
	public void setStandalonePath(int anApplicationType, String standalonePath)
	{
		standalonePaths.put(anApplicationType + "", standalonePath);
	}

	/**
	 * @return the webStartPath
	 */
	public String getWebStartPath()
	{
		return webStartPath;
	}

	/**
	 * @param webStartPath the webStartPath to set
	 */
	public void setWebStartPath(String webStartPath)
	{
		this.webStartPath = webStartPath;
	}

	public void setTimeout(int aTimeout)
	{
		timeOut = aTimeout;
	}

	public int getTimeout()
	{
		return timeOut;
	}

	public boolean isVersionInstalled(String aVersion)
	{
		if (version == null || aVersion == null) return false;

		try
		{
			String versionInstalled[] = version.split("\\.");
			String versionCheck[] = aVersion.split("\\.");

			// Both version must of the format x.y.z.w
			if (versionInstalled.length != 4 || versionCheck.length != 4) return false;

			if (Integer.parseInt(versionInstalled[0]) == Integer.parseInt(versionCheck[0]) &&
				Integer.parseInt(versionInstalled[1]) == Integer.parseInt(versionCheck[1]))
				return true;

		}
		catch (Exception ex)
		{
			return false;
		}
		return false;
	}

	/**
	 * @param aVersion the version to set
	 */
	public void setVersion(String aVersion)
	{
		version = aVersion;
	}

	/**
	 * @return the version currently in the ini file
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param isOnline the isOnline to set
	 */
	public void setOnline(boolean isOnline)
	{
		this.isOnline = isOnline;
	}

	/**
	 * @return the isOnline
	 */
	public boolean isOnline()
	{
		return isOnline;
	}

	/**
	 * Getter to the extended parameters from the config file.
	 * @return The extended parameters if found in the config file, null otherwise.
	 */
	public String getAdditionalParameters()
	{
		if (config != null)
		{
			try
			{
				return config.getString("General", "Extended_Parameters", null);
			}
			catch (NoSuchParameterException ex)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return the isSSOPreferred
	 */
	public boolean isSSOPreferred()
	{
		return isSSOPreferred;
	}

	/**
	 * @param isSSOPreferred the isSSOPreferred to set
	 */
	public void setSSOPreferred(boolean isSSOPreferred)
	{
		this.isSSOPreferred = isSSOPreferred;
	}

	/**
	 * @return the fallbackServerName
	 */
	public String getFallbackServername()
	{
		return fallbackServerName;
	}

	/**
	 * @param fallbackServerName the fallbackServerName to set
	 */
	public void setFallbackServername(String fallbackServerName)
	{
		this.fallbackServerName = fallbackServerName;
	}

	/**
	 * @return the fallbackServerPort
	 */
	public int getFallbackPort()
	{
		return fallbackServerPort;
	}

	/**
	 * @param fallbackServerPort the fallbackServerPort to set
	 */
	public void setFallbackPort(int fallbackServerPort)
	{
		this.fallbackServerPort = fallbackServerPort;
	}

	/**
	 * @return the isFallbackSecure
	 */
	public boolean isFallbackSecureHttp()
	{
		return isFallbackSecure;
	}

	/**
	 * @param isFallbackSecure the isFallbackSecure to set
	 */
	public void setFallbackSecureHttp(boolean isFallbackSecure)
	{
		this.isFallbackSecure = isFallbackSecure;
	}

	/**
	 * @return the fallbackErrorCodes
	 */
	public int[] getFallbackErrorCodes()
	{
		return fallbackErrorCodes;
	}

	/**
	 * @param fallbackErrorCodes the fallbackErrorCodes to set
	 */
	public void setFallbackErrorCodes(int[] fallbackErrorCodes)
	{
		this.fallbackErrorCodes = fallbackErrorCodes;
	}

	/**
	 * @param codes list of the fallbackErrorCodes separated with ","
	 */
	protected void setFallbackErrorCodes(String codes)
	{
		// Null or empty input keeps the current codes.
		if (codes == null || codes.length() == 0)
			return;

		// "500,503" gives {500, 503}. Empty tokens are skipped, so "500,,503" gives the same
		// result.
		StringTokenizer st = new StringTokenizer(codes, ",");
		int[] errorCodes = new int[st.countTokens()];
		int i = 0;

		try
		{
			while (st.hasMoreTokens())
			{
				errorCodes[i] = Integer.parseInt(st.nextToken());
				i++;
			}
			// Reached only if every token parses. " 503" or "abc" throws first and the previous
			// array stays.
			setFallbackErrorCodes(errorCodes);
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * @return the siteminderCookieName
	 */
	public String getSiteminderCookieName() {
		return siteminderCookieName;
	}

	/**
	 * @param aSiteminderCookieName the siteminderCookieName to set
	 */
	public void setSiteminderCookieName(String aSiteminderCookieName) {
		// Null or empty names are ignored, so the "SMSESSION" default or an earlier name survives.
		if ((aSiteminderCookieName != null) && (aSiteminderCookieName.length() != 0))
		{
			siteminderCookieName = aSiteminderCookieName;
		}
	}

	/**
	 * Sets the JAVA codebase. Defaults to the system property "ewanapi.codebase".
	 * @param aCodebase The codebase setting.
	 */
	public void setCodebase(String aCodebase)
	{
		codebase = aCodebase;
	}

	/**
	 * This method returns the codebase setting.
	 * @return the codebase setting
	 */
	public String getCodebase()
	{
		return codebase;
	}
}
