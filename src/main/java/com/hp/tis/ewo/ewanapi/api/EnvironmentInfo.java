package com.hp.tis.ewo.ewanapi.api;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.Debug;
import com.hp.tis.ewo.launcher.IniFile;

import java.io.File;

public class EnvironmentInfo {
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EnvironmentInfo.class);

    private static String versionString = "1.11.129.0";

    public static final String PROPERTY_USER_HOME = "user.home";
    public static final String PROPERTY_EWANAPI_CODEBASE = "ewanapi.codebase";
    public static final String PROPERTY_EXE_HOME = "borland.executable.path";

    /**
     * Name of the EXE installer.
     */
    public static final String EWANAPI_EXE_NAME = "ewanapi.exe";

    /**
     * Name of the jar file (installer).
     */
    public static final String EWANAPI_JAR_NAME = "ewanapi.jar";

    /**
     * Name of the native jar file with native WIS net SD specific code.
     */
    public static final String EWANAPI_NATIVE_JAR_NAME = "ewanapi_native.jar";

    /**
     * Name of the EWANAPI ini file.
     */
    public static final String EWANAPI_INI_FILE_NAME = "EWANAPI.ini";

    // Registry entries -------------------------------------------------------------------------------------------------

    /**
     * Registry entry: Java WebStart root.
     */
    public static final String WEBSTART_REG_ROOT = "SOFTWARE\\JavaSoft\\Java Web Start";
    public static final RegistryKey WEBSTART_REG_ROOT_KEY = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, WEBSTART_REG_ROOT);

    public static final String WEBSTART_CURRENT_VERSION = "CurrentVersion"; // REG_SZ, e.g. value "1.5.0" in key "HKLM\SOFTWARE\JavaSoft\Java Web Start"

    public static final String WEBSTART_1_2_VERSION = "1.2"; // Format: major.minor version only!!!

    public static final String WEBSTART_HOME = "Home"; // REG_SZ, e.g. value "C:\Program Files\Java\jre1.5.0" for key "HKLM\SOFTWARE\JavaSoft\Java Web Start\1.5.0";

    /**
     * File name of the javaws.exe (WebStart) executable. To be found below the directory contained in the
     * "WEBSTART_HOME" registry entry.
     */
    public static final String WEBSTART_EXE = "javaws.exe";

    /**
     * Default path to the EWANAPI executable.
     */
    private static final String PATH_TO_EWANAPI_EXE = "C:\\Programme\\ewa\\ewanapi\\ewanapi.exe";

    /**
     * Default installation location of the EWANAPI.
     */
    private static final String PATH_TO_EWANAPI = "C:\\Programme\\ewa\\ewanapi";

    /**
     * STAR Diagnosis root registry path.
     */
    public static final RegistryKey STARDIAGNOSIS_KEY = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SOFTWARE\\STAR DIAGNOSE");

    /**
     * "NoWIS" marker key. If present, the platform is not considered a supported StarDiagnosis platform.
     */
    public static final RegistryKey STARDIAGNOSIS_NOWIS_KEY = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SOFTWARE\\STAR DIAGNOSE\\NOWIS");

    /**
     * WIS net Installation discovery registry path.
     */
    public static final String EWANET_REG_ROOT = "SOFTWARE\\Daimler-Benz\\ewanet";

    /**
     * Registry entry: Installation location of the WIS net root directory. e.g. "C:\\TOOLS\\ewa"
     */
    public static final String EWANET_HOME = "ewa-root";

    /**
     * Registry entry for EWANET install root entries.
     */
    public static final RegistryKey EWANET_INSTALL_ROOT_KEY = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SOFTWARE\\Daimler-Benz\\ewanet\\install");

    /**
     * Registry entry: Detection whether WIS net SD was installed or not.
     */
    public static final RegistryKey WISNET_SD_KEY = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SOFTWARE\\Daimler-Benz\\ewanet\\install\\sdinst");

    /**
     * StarDiagnosis Basic detection ini file location.
     */
    public static final String STARDIAGNOSIS_BASIC_INI = "C:\\Programme\\DASUinst\\version.txt";

    /**
     * StarDiagnosis Basic detection ini file version key.
     */
    public static final String STARDIAGNOSIS_BASIC_INI_VERSION_KEY = "version";

    /**
     * StarDiagnosis Basic detection ini file platform key.
     */
    public static final String STARDIAGNOSIS_PLATFORM_KEY = "Platform";

    /**
     * StarDiagnosis Basic platform term. Used for detection of StarDiagnosis Basic platform.
     */
    public static final String STARDIAGNOSIS_BASIC = "SD Basic";

    /**
     * StarDiagnosis Basic XP platform term. Used for detection of StarDiagnosis Basic XP platform.
     */
    public static final String STARDIAGNOSIS_BASIC_XP = "SD Basic XP";

    //----------------------------

    /**
     * Returns the path of the javaws.exe Java WebStart helper application from the Windows
     * registry. If the current version cannot be resolved, the WebStart 1.2 registry entry is tried.
     */
    protected static String getWebStartPathFromRegistry() {
        String path = null;

        try {
            // Step 1: Find version key indicating path to WebStart
            String currentVersion = (String) WEBSTART_REG_ROOT_KEY.getValue(WEBSTART_CURRENT_VERSION);

            if (currentVersion != null) {
                // Step 2: Get the home path of the current Java WebStart version
                RegistryKey current = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, WEBSTART_REG_ROOT + "\\" + currentVersion);
                // If the version key has no Home value, the path stays null and the 1.2 fallback is tried.
                String home = (String) current.getValue(WEBSTART_HOME);
                if (home != null) path = home + File.separator + WEBSTART_EXE;
            }
        } catch (Exception ex) {
            // @todo: Log exception.
        }

        if (path == null) {
            // There is maybe a 1.2 installation...
            try {
                // Get the Java WebStart 1.2 home path
                RegistryKey home = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, WEBSTART_REG_ROOT + "\\" + WEBSTART_1_2_VERSION);
                // A missing 1.2 Home value gives the string "null\javaws.exe" instead of null, and
                // the existence check in getWebStartExe is what catches it.
                path = (String) home.getValue(WEBSTART_HOME) + File.separator + WEBSTART_EXE;
            } catch (Exception ex) {
            }
        }

        return path;
    }

    /**
     * If it is installed, gets the installation location of the
     * "WIS net Standalone" from the registry.
     */
    protected static String getWISnetSDInstallLocationFromRegistry() {
        String path = null;

        try {
            logger.debug("Checking whether WIS net Standalone is installed...");
            if (EnvironmentInfo.WISNET_SD_KEY.exists()) {
                logger.debug("... Yes, so looking for the installation information.");
                path = (String) EWANET_INSTALL_ROOT_KEY.getValue(EWANET_HOME);
                if (path == null) {//"@TODO: Log that *something* is wrong with installation of at least WIS net SD!!!"
                    return path;
                } else {
                    if (!path.endsWith(File.separator)) {
                        path += File.separator;
                    }
                    // The subdirectory name comes from the EXE name with its 4-character ".exe"
                    // suffix removed, e.g. "C:\TOOLS\ewa\" becomes "C:\TOOLS\ewa\ewanapi\".
                    path += EWANAPI_EXE_NAME.substring(0, EWANAPI_EXE_NAME.length() - ".exe".length()) + File.separator;
                    logger.debug("Found install location at: " + path);

                    // Additional check whether ewanapi.jar is really present. Else SW not installed correctly!!!
                    File f = new File(new File(path), EnvironmentInfo.EWANAPI_JAR_NAME);
                    // A missing or unreadable jar is only logged here; the computed path is still
                    // returned, so callers may receive a directory without ewanapi.jar.
                    if (f.exists() && f.canRead()) {
                        logger.debug("Yes, file is really there!");
                    } else {
                        logger.debug("The EWANAPI.JAR file could not be found, but it *should* be there!!! INSTALLATION CORRUPT OR OLD???");
                    }
                }
            } else {
                logger.debug("... No. No WIS net SD Installation, so nothing to do here.");
            }
        } catch (Exception ex) {
            // Any registry failure is treated as "not installed", so callers only ever see a path
            // or null.
            path = null;
        }

        return path;
    }

    /**
     * Retrieves the javaws.exe (WebStart) executable full path.
     *
     * @param config Runtime configuration. Maybe null.
     * @return The full path to the javaws.exe file or null if not found.
     */
    public static String getWebStartExe(IRuntimeConfiguration config) {
        String webStartExe = null;
        // First: Use (maybe explicit) WebStart location entry from the configuration.
        if (config != null) {
            // A configured path always takes precedence over the registry, but only if that file
            // exists.
            webStartExe = config.getWebStartPath();
        }

        if (webStartExe != null) {
            // Check whether given location is reasonable correct.
            logger.debug("Checking WebStart at location; '" + webStartExe + "'");
            File f = new File(webStartExe);

            if (!f.exists()) {
                logger.debug("Warning: No javaws.exe found at given location: '" + webStartExe + "'. Trying registry lookup.");
                // If not found: Consider it as being not there.
                webStartExe = null;
            }
        }

        if (webStartExe == null) {
            logger.debug("Info: Missing or uncorrect explicit WebStart location entry. Trying to dynamically find it via the Windows registry...");
            // If not found or wrong: Try to find path in registry.
            webStartExe = EnvironmentInfo.getWebStartPathFromRegistry();
            if (webStartExe == null) {
                logger.debug("Error: Could not find any appropriate Java WebStart via the registry. Exiting.");
                return webStartExe;
            } else {
                File f = null;
                // Check whether this location really contains a javaws.exe file.
                f = new File(webStartExe);
                // The registry result is checked for existence as well, which also rejects the
                // "null\javaws.exe" form produced when the Home value is missing.
                if (!f.exists()) {
                    logger.debug("Error: No javaws.exe found at given location: '" + webStartExe + "'.");
                    webStartExe = null;
                }
            }
        }

        return webStartExe;
    }

    /**
     * Returns the EWA Net installation directory, if can be found (either via registry of this
     * host or via user variable "EWANAPI_DIR" or via "path" variable, etc...).
     *
     * @return The EWA Net installation directory with a trailing file separator (usually '\'),
     *         e.g. "C:\Programme\ewa\ewanapi\"
     */
    public static String getInstallDir() {
        String exePath = null;

        logger.debug("Checking 'current dir' propery...");
        // The fallback chain in order is: executable property, EWANAPI_DIR, WIS net SD registry
        // entry, the fixed StarDiagnosis default, then PATH. Each later step runs only while the
        // result is still null or empty, so an earlier hit always wins.
        exePath = System.getProperty(PROPERTY_EXE_HOME, null);
        if (exePath != null) {
            // Determine the "$root\ewanapi" directory from the EXE file.
            int lastPos = exePath.lastIndexOf(File.separatorChar);
            if (lastPos < 0) {
                lastPos = exePath.lastIndexOf("\\"); // In case the above detection doen't work...
            }
            // lastIndexOf returns -1 when neither separator occurs, so substring(0, 0) yields ""
            // rather than throwing; the length check below then treats it as not found and moves
            // on.
            exePath = exePath.substring(0, lastPos + 1);
            logger.debug("Installation dir found internally is: '" + exePath + "'");
        }

        if (exePath == null || exePath.length() == 0) {
            logger.debug("Checking environment variable...");
            exePath = Environment.getEnvironmentVariableFromRegistry("EWANAPI_DIR");
        }

        if (exePath == null || exePath.length() == 0) {
            logger.debug("Checking for general WIS net Standalone (wherever it may be installed) ...");
            exePath = getWISnetSDInstallLocationFromRegistry();
        }

        // If in StarDiagnosis environment, check for specific EWANAPI location inside standard WIS net Standalone installation.
        if (EnvironmentInfo.isStarDiagnosis()) {
            logger.debug("Detected StarDiagnosis environment. Checking for specific EWANAPI location inside standard WIS net Standalone installation.");

            if (exePath == null || exePath.length() == 0) {
                // @TODO Better: Detect installation programmatically, do not hard code it here!
                if (new File(PATH_TO_EWANAPI_EXE).exists()) { // For StarDiagnosis, this is in case of the standard WIS net Standalone installation.
                    logger.debug("Found installation in StarDiagnosis environment.");
                    // PATH_TO_EWANAPI has no trailing separator; one is added further below,
                    // before the method returns.
                    exePath = PATH_TO_EWANAPI;
                }
            }
        }

        if (exePath == null || exePath.length() == 0) {
            logger.debug("Checking path variable to find the ewanapi.jar file...");
            exePath = getInstallDirFromPath();
        }


        // An empty string is turned into null's sibling here: this branch returns it unchanged, so
        // callers may get null or "" when nothing is found.
        if (exePath == null || exePath.length() == 0) {
            logger.debug("Could not find installation dir - giving up! UNCOMPLETE INSTALLATION!");
            return exePath;
        } else {
            // Every non-empty result leaves this method ending in exactly one File.separator, e.g.
            // "C:\Programme\ewa\ewanapi" becomes "C:\Programme\ewa\ewanapi\".
            if (!exePath.endsWith(File.separator)) { // Avoid doubling the trailing separator.
                exePath += File.separator;
            }
            logger.debug("Installation dir found is: '" + exePath + "'");
        }

        return exePath;
    }

    /**
     * Returns the installation directory from the contents of the PATH variable (if ewanapi.jar is found)
     *
     * @return The EWA Net installation directory, e.g. "C:\Programme\ewa\ewanapi\"
     */
    protected static String getInstallDirFromPath() {
        String path = Environment.getEnvironmentVariable("path");
        if (path != null) {
            // Entries are checked in PATH order and the first readable ewanapi.jar wins; an empty
            // entry resolves relative to the working directory.
            String[] paths = path.split(File.pathSeparator);
            for (int i = 0; i < paths.length; i++) {
                File f = new File(new File(paths[i]), EnvironmentInfo.EWANAPI_JAR_NAME);
                if (f.exists() && f.canRead()) {
                    String installDir = f.getAbsolutePath();
                    // Determine the directory containing the jar file.
                    int lastPos = installDir.lastIndexOf(File.separatorChar);
                    if (lastPos < 0) {
                        lastPos = installDir.lastIndexOf("\\"); // In case the above detection doen't work...
                    }
                    // Keeps the trailing separator, e.g. "C:\x\ewanapi.jar" becomes "C:\x\".
                    installDir = installDir.substring(0, lastPos + 1);
                    logger.debug("Installation dir found via path variable is: '" + installDir + "'");
                    return installDir;
                }
            }
        }

        return null;
    }

    /**
     * Creates the path of a temporary JNLP file with an unique name under a temp folder.
     *
     * @return The complete path to the JNLP file below a file system temp folder with a unique
     *         filename incorporating the current time in milliseconds.
     */
    public static String getTempJNLPFile() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // The name is only unique per millisecond, so two calls within the same millisecond
        // return the same path.
        String tmpFilename = new File(tmpDir, "EWANAPI_" + System.currentTimeMillis() + ".jnlp").getPath(); // Make sure to have a unique filename.
        return tmpFilename;
    }

    /**
     * Creates the path of a temporary DLL file with a given filename prefix under a temp folder.
     *
     * @param dllName The file prefix to use, e.g. "ewanapi_plugin" for returning "C:\TEMP\ewanapi_plugin_1.11.129.0.dll"
     * @return The complete path to the DLL file below a file system temp folder with a filename
     *         incorporating the API version and, under Java 1.4, the current time in milliseconds.
     */
    public static String getTempDllFile(String dllName) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        String javaVersion = System.getProperty("java.version", "1.5");

        String uniqueString = "";
        // The default "1.5" applies only when java.version is unset. Only 1.4 runtimes get a
        // timestamp; on every other version the name depends solely on dllName and versionString,
        // so repeated calls return the same path.
        if (javaVersion.startsWith("1.4")) {
            uniqueString = "_" + System.currentTimeMillis() + "_"; // Need a unique name for Java1.4
        }
        String tmpFilename = new File(tmpDir, dllName + "_" + versionString + uniqueString + ".dll").getPath(); // Make sure to have a unique filename for each version.
        return tmpFilename;
    }

    /**
     * Finds out whether this is a StarDiagnosis Basic platform or not.
     *
     * @return true if StarDiagnosis Basic (or Basic XP) platform found, false otherwise.
     */
    public static boolean isStarDiagnosisBasicPlatform() {
        IniFile ini = null;
        try {
            ini = new IniFile(STARDIAGNOSIS_BASIC_INI);
            // The section is named "version" and the key is "Platform". A missing file or any read
            // error falls through to the catch and counts as not Basic.
            String platform = ini.getString(STARDIAGNOSIS_BASIC_INI_VERSION_KEY, STARDIAGNOSIS_PLATFORM_KEY, null, false);
            if (platform == null) { // No "Platform" key present => not a Basic platform.
                return false;
            } else {
                // Both names are compared without regard to case, so "sd basic xp" also matches.
                if (platform.equalsIgnoreCase(STARDIAGNOSIS_BASIC) || platform.equalsIgnoreCase(STARDIAGNOSIS_BASIC_XP)) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            logger.debug(ex);
        }
        return false;
    }

    /**
     * Returns whether StarDiagnosis is installed on the system or not.
     *
     * @return true if StarDiagnosis is installed on the system, false otherwise.
     */
    public static boolean isStarDiagnosis() {
        return EnvironmentInfo.STARDIAGNOSIS_KEY.exists();
    }

    /**
     * Returns whether the platform is supported, i.e. no StarDiagnosis Basic platform and no "NoWIS" marker key.
     *
     * @return true if the platform is supported, false otherwise.
     */
    public static boolean isStarDiagnosisSupportedPlatform() {
        // The Basic check comes first; either a Basic platform or the presence of the NOWIS key
        // makes the platform unsupported.
        if (isStarDiagnosisBasicPlatform()) {
            return false;
        }
        return !EnvironmentInfo.STARDIAGNOSIS_NOWIS_KEY.exists();
    }

    /**
     * Returns the EWANAPI version used.
     *
     * @return The version of the EWANAPI.
     */
    public static String getVersion() {
        return versionString;
    }

    //-------------------------------------------------------------

    public static void main(String[] args) {
        String path = null;

        // Turns on debug output so that the lookup steps below are visible when this is run by
        // hand.
        Debug.debug = true;

        path = getInstallDir();
        logger.debug("getInstallDir(): " + path);
        path = getWISnetSDInstallLocationFromRegistry();
        logger.debug("getWISnetSDInstallLocationFromRegistry(): " + path);

        System.exit(0);
    }
}
