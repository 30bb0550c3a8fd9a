/*
 * Holds the settings for one setup run. The constructor copies the locale, download base and
 * workshop, then reads INI values into fields, falling back to built-in defaults for any missing
 * key, and last loads the resource bundle used for all user-facing text. The installation mode
 * gates one of those values. The directory getters expand environment variables and fall back from
 * stage directory to target directory, then to an environment variable, then to a default path.
 * Other setup code reads and overrides the values through the accessors after construction.
 */
package com.hp.tis.ewo.setup;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class SetupContext {

	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(SetupContext.class);

	public static final int INSTALLMODE_INSTALL = 1;
	public static final int INSTALLMODE_MAINTENANCE = 2;
	public static final int INSTALLMODE_UNINSTALL = 3;

	/**
	 * Used when neither the INI file nor the EWANAPI_DIR environment variable gives a location; it
	 * is passed through Environment.replaceEnvironmentVariables before it is returned.
	 */
	protected static final String DEFAULT_TARGET_DIR = "%ProgramFiles%\\EWANAPI";
	public static final String EWANAPI_INSTALLDIR_ENV = "EWANAPI_DIR";

	// INI file sections
	protected static final String SECTION_INSTALLER = "Installer";
	protected static final String SECTION_GENERAL = "General";
	protected static final String SECTION_SERVER = "HTTP-Config";

	// INI file properties
	protected static final String PROPERTY_INSTALL_DIR = "InstallDir";
	protected static final String PROPERTY_AUTOLINE82_ENABLED = "Autoline_82_Enabled";
	protected static final String PROPERTY_AUTOLINE82_ALLOWED = "Autoline_82_Allowed";
	protected static final String PROPERTY_AUTOLINE82_EPC_SERVER = "Autoline_82_EPCServer";
	protected static final String PROPERTY_AUTOLINE82_WIS_SERVER = "Autoline_82_WISServer";
	protected static final String PROPERTY_AUTO_DEPLOYMENT = "Autodeployment";
	protected static final String PROPERTY_SERVERCONFIG_CHECK = "TraceServerChanges";
	protected static final String PROPERTY_COOKIE_INFO = "LeaveCookie";
	protected static final String PROPERTY_TIMEOUT_STILL_LOCKED = "TimeOutStillLocked";
	protected static final String PROPERTY_SERVER = "Server";
	protected static final String PROPERTY_VERSION = "Version";

	private int installMode = INSTALLMODE_INSTALL;

	private Locale locale = null;
	private String downloadUrlBase = null;
	private String targetDirectory = null;
	private String stageDirectory = null;
	private String workshop = null;

	private ResourceBundle bundle = null;
	private IniFile iniFile = null;
	private boolean autoline82Install = false;
	private boolean autoline82Allowed = false;
	private boolean serverConfigCheck = false;
	private boolean cookieInfo = false;
	private int timeoutStillLocked = 0;
	private String autoline82WISServer = null;
	private String autoline82EPCServer = null;
	/**
	 * Matches the default the constructor passes for the Autodeployment key, so a null INI file
	 * and a missing key give the same value.
	 */
	private String autodeployment = "None";
	private String version = null;
	private String server = null;

	/**
	 * When anIniFile is null, every INI-backed field keeps its initializer value:
	 * timeoutStillLocked stays 0 instead of the INI default of 120, and targetDirectory stays
	 * null, so getTargetDirectory consults the environment.
	 */
	public SetupContext(Locale aLocale, String aResourceBundleName, String aDownloadUrlBase, String aWorkshop, IniFile anIniFile, int anInstallMode) {

		locale = aLocale;
		downloadUrlBase = aDownloadUrlBase;
		workshop = aWorkshop;
		iniFile = anIniFile;

		if (iniFile != null) {
			setTargetDirectory(iniFile.getString(SECTION_INSTALLER, PROPERTY_INSTALL_DIR, SetupContext.DEFAULT_TARGET_DIR));
			setAutoline82Install(iniFile.getBoolean(SECTION_INSTALLER, PROPERTY_AUTOLINE82_ENABLED, "false"));
			setAutoline82Allowed(iniFile.getBoolean(SECTION_INSTALLER, PROPERTY_AUTOLINE82_ALLOWED, "false"));
			setAutoline82EPCServer(iniFile.getString(SECTION_INSTALLER, PROPERTY_AUTOLINE82_EPC_SERVER, null));
			setAutoline82WISServer(iniFile.getString(SECTION_INSTALLER, PROPERTY_AUTOLINE82_WIS_SERVER, null));
			setAutoDeployment(iniFile.getString(SECTION_INSTALLER, PROPERTY_AUTO_DEPLOYMENT, "None"));
			setServerConfigCheck(iniFile.getBoolean(SECTION_INSTALLER, PROPERTY_SERVERCONFIG_CHECK, "false"));
			setCookieInfo(iniFile.getBoolean(SECTION_INSTALLER, PROPERTY_COOKIE_INFO, "false"));
			setTimeoutStillLocked(iniFile.getInt(SECTION_INSTALLER, PROPERTY_TIMEOUT_STILL_LOCKED, "120"));

			setEWANAPIVersion(iniFile.getString(SECTION_GENERAL, PROPERTY_VERSION, "0.0.0.0"));
			setEWANAPIServer(iniFile.getString(SECTION_SERVER, PROPERTY_SERVER, null));

		}
		// Must run after the INI reads: a non-install mode clears autoline82Install, and reading
		// the INI afterwards would set it again for maintenance or uninstall.
		setInstallationMode(anInstallMode);

		// Loaded last; ResourceBundle.getBundle throws MissingResourceException when no bundle
		// matches and NullPointerException on a null locale.
		bundle = ResourceBundle.getBundle(aResourceBundleName, locale);
	}

	public int getInstallationMode() {
		return installMode;
	}

	/**
	 * Any mode other than INSTALLMODE_INSTALL forces autoline82Install to false, and switching
	 * back to install does not restore the INI value.
	 */
	public void setInstallationMode(int anInstallMode) {
		installMode = anInstallMode;
		if (installMode != INSTALLMODE_INSTALL) {
			// Autoline82 is only installed on a fresh install.
			autoline82Install = false;
		}
	}

	public Locale getLocale() {
		return locale;
	}

	public String getDownloadUrlBase() {
		return downloadUrlBase;
	}

	/**
	 * Checks the stored value first, then the EWANAPI_DIR environment variable, which is cached
	 * into targetDirectory once it yields non-null. DEFAULT_TARGET_DIR comes last and is never
	 * stored, so it is expanded again on each call.
	 */
	public String getTargetDirectory() {
		if (targetDirectory != null) {
			return targetDirectory;
		}
		else {
			targetDirectory = Environment.replaceEnvironmentVariables(Environment.getEnvironmentVariable(EWANAPI_INSTALLDIR_ENV));
			if (targetDirectory != null) {
				return targetDirectory;
			}
			else {
				return Environment.replaceEnvironmentVariables(SetupContext.DEFAULT_TARGET_DIR);
			}
		}
	}

	public void setTargetDirectory(String aTargetDir) {
		targetDirectory = Environment.replaceEnvironmentVariables(aTargetDir);
	}

	public void setStageDirectory(String aStageDir) {
		stageDirectory = Environment.replaceEnvironmentVariables(aStageDir);
	}

	/**
	 * Falls back to getTargetDirectory when no stage directory is set; isStage tells the two cases
	 * apart.
	 */
	public String getStageDirectory() {
		if (stageDirectory == null) {
			return getTargetDirectory();
		}
		return stageDirectory;
	}

	public boolean isStage() {
		return stageDirectory != null;
	}

	public ResourceBundle getResourceBundle() {
		return bundle;
	}

	/**
	 * Passes the text "??? key ???" as the single {0} argument. The pattern itself comes from the
	 * bundle, or is the key when the bundle lacks it.
	 */
	public String getResourceString(String aKey) {
		return getResourceString(aKey, "??? " + aKey + " ???");
	}

	public String getResourceString(String aKey, Object aParam) {
		return getResourceString(aKey, new Object[] { aParam });
	}

	/**
	 * A missing key or a non-string value throws inside the try; that exception is swallowed and
	 * the key itself becomes the pattern. With params, MessageFormat fills the placeholders, e.g.
	 * "Copying {0}" with {"a.jar"} gives "Copying a.jar". A malformed pattern is logged at debug
	 * level and returned unformatted. Null params skip formatting entirely, so quotes and braces
	 * stay literal.
	 */
	public String getResourceString(String aKey, Object[] params) {
		String string = null;
		try {
			string = bundle.getString(aKey);
		}
		catch (Exception ex) {
		}
		if (string == null)
			string = aKey;
		if (params != null) {
			try {
				string = MessageFormat.format(string, params);
			}
			catch (Throwable ex) {
				logger.debug("Could not format string: '" + string + "'", ex);
			}
		}
		return string;
	}

	public String getWorkshop() {
		return workshop;
	}

	public void setWorkshop(String workshop) {
		this.workshop = workshop;
	}

	public IniFile getIniFile() {
		return iniFile;
	}

	public void setIniFile(IniFile iniFile) {
		this.iniFile = iniFile;
	}

	public String getAutoline82EPCServer() {
		return autoline82EPCServer;
	}

	public void setAutoline82EPCServer(String autoline82EPCServer) {
		this.autoline82EPCServer = autoline82EPCServer;
	}

	public boolean isAutoline82Install() {
		return autoline82Install;
	}

	public void setAutoline82Install(boolean autoline82Install) {
		this.autoline82Install = autoline82Install;
	}

	public String getAutoline82WISServer() {
		return autoline82WISServer;
	}

	public void setAutoline82WISServer(String autoline82WISServer) {
		this.autoline82WISServer = autoline82WISServer;
	}

	public boolean isAutoline82Allowed() {
		return autoline82Allowed;
	}

	public void setAutoline82Allowed(boolean autoline82Allowed) {
		this.autoline82Allowed = autoline82Allowed;
	}

	public String getAutoDeployment() {
		return this.autodeployment;
	}

	public void setAutoDeployment(String deployment) {
		this.autodeployment = deployment;
	}

	public String getEWANAPIVersion() {
		return version;
	}

	public void setEWANAPIVersion(String theVersion) {
		version = theVersion;
	}

	public String getEWANAPIServer() {
		return server;
	}

	public void setEWANAPIServer(String theServer) {
		server = theServer;
	}

	public boolean getServerConfigCheck() {
		return serverConfigCheck;
	}

	public void setServerConfigCheck(boolean check) {
		serverConfigCheck = check;
	}

	public boolean getCookieInfo() {
		return cookieInfo;
	}

	public void setCookieInfo(boolean leave) {
		this.cookieInfo = leave;
	}

	public int getTimeoutStillLocked() {
		return timeoutStillLocked;
	}

	public void setTimeoutStillLocked(int timeoutStillLocked) {
		this.timeoutStillLocked = timeoutStillLocked;
	}
}
