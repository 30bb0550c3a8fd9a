package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.setup.FileDownloader;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;
import com.hp.tis.ewo.setup.StringUtil;

import java.io.File;
import java.io.IOException;

/**
 * Installation step for the EWANAPI configuration file.
 */
public class ConfigFileInstallStep implements ISetupOperationStep {
	// -------------------------------------------------------------------------------------------------------------------
	private String errorMessage = "";
	private String host = null;
	private String port = null;
	private String isSecureHttp = null;

	// -------------------------------------------------------------------------------------------------------------------
	protected static final String WEBSTART_REG_ROOT = "SOFTWARE\\JavaSoft\\Java Web Start";
	/**
	 * Reads the Web Start location from HKLM: CurrentVersion names the subkey, and that subkey's
	 * Home value is the folder that holds javaws.exe.
	 */
	protected final static RegistryKey webStartRootKey = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, WEBSTART_REG_ROOT);
	protected static final String WEBSTART_CURRENT_VERSION = "CurrentVersion";
	protected static final String WEBSTART_HOME = "Home";
	protected static final String WEBSTART_EXE = "javaws.exe";
	protected static final String CONFIG_FILE = "EWANAPI.ini";

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Gets the path of the Web Start exe file
	 * 
	 * @return the path of the Web Start exe file
	 */
	protected String getWebStartPath() {
		// Returns null on any registry failure or when there is no CurrentVersion value.
		String path = null;
		try {
			// search webstart
			RegistryKey current;
			String currentVersion = (String) webStartRootKey.getValue(WEBSTART_CURRENT_VERSION);
			if (currentVersion != null) {
				current = new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, WEBSTART_REG_ROOT + "\\" + currentVersion);
				path = (String) current.getValue(WEBSTART_HOME) + File.separator + WEBSTART_EXE;
			}
		} catch (Exception ex) {
		}
		return path;
	}

	// -------------------------------------------------------------------------------------------------------------------
	public ConfigFileInstallStep(String aHost, String aPort, String bIsSecureHttp) {
		this.host = aHost;
		this.port = aPort;
		this.isSecureHttp = bIsSecureHttp;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Obtain the weight of this step - the number of unit of work it represents.
	 * 
	 * @return A relative value indicating the weight of this step, larger numbers mean more.
	 */
	public int getWeight() {
		return 100;
	}

	protected String getHostname() {
		return host;
	}

	protected String getPort() {
		return port;
	}

	protected String getSecureHttp() {
		return isSecureHttp;
	}

	/**
	 * Makes a pattern string safe by replacing any back slash by two back slashes.
	 * 
	 * @param aString
	 *            The string to make safe, may be null.
	 * @return The new string.
	 */
	protected String makePatternSafe(String aString) {
		// Doubles every backslash so the Web Start path survives being used as a pattern
		// replacement. For example, C:\a becomes C:\\a.
		if (aString == null) {
			return aString;
		}

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < aString.length(); i++) {
			buffer.append(aString.charAt(i));
			if (aString.charAt(i) == '\\') {
				buffer.append('\\');
			}
		}
		return buffer.toString();
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * This method will copy a file (by downloading it and then writing it back to the stage directory).
	 * 
	 * @param aContext
	 *            The context to operate in.
	 * @param aController
	 *            The controller object to update the progress on.
	 * @param aFilename
	 *            The name of the file to copy.
	 * @return True on success, false on failure.
	 */
	protected boolean copyFile(SetupContext aContext, SetupController aController, String aFilename) {
		boolean success = true;

		// The source is the context's ini file under the download base, and the aFilename argument
		// names only the stored target.
		FileDownloader downloader = new FileDownloader(aContext.getDownloadUrlBase(), aContext.getIniFile().getFilename());
		try {
			downloader.download();
		} catch (Exception ex) {
			// failed to download source file
			success = false;
			setErrorMessage(aContext.getResourceString("installer.ewanapi.error.nosourcefile", downloader.getSourceUrl()));
		}

		// substitute all keywords in the inifile
		downloader.replacePattern("%EWA_HOST%", getHostname());
		downloader.replacePattern("%EWA_PORT%", getPort());
		downloader.replacePattern("%EWA_SECURE%", getSecureHttp());
		downloader.replacePattern("%EWA_WEBSTART%", makePatternSafe(getWebStartPath()));

		// Store downloaded file in stage directory, if we were
		// successful
		if (success) {
			try {
				// The stored copy goes into the stage directory, not the target directory.
				downloader.store(aContext.getStageDirectory(), aFilename, true);
			} catch (IOException ex) {
				success = false;
				setErrorMessage(aContext.getResourceString("installer.ewanapi.error.nowritetargetfile", FileDownloader
						.getTarget(aContext.getStageDirectory(), aFilename)));
			}
		}

		return success;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Perform the maintenance operation (re-) associated with this step.
	 * 
	 * @param aContext
	 *            The context to operate in.
	 * @param aController
	 *            The controller object to update the progress on.
	 * @return True on success, false on failure.
	 */
	public boolean performMaintenanceStep(SetupContext aContext, SetupController aController) {
		// re-install the file representing this step
		return performInstallationStep(aContext, aController);
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Perform the installation operation associated with this step.
	 * 
	 * @param aContext
	 *            The context to operate in.
	 * @param aController
	 *            The controller object to update the progress on.
	 * @return True on success, false on failure.
	 */
	public boolean performInstallationStep(SetupContext aContext, SetupController aController) {
		// Progress stops short of 100 on failure, and the reason is kept in the error message.
		boolean success = false;

		aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.copyfile", CONFIG_FILE));

		// copy file from the source to the stage directory
		success = copyFile(aContext, aController, CONFIG_FILE);

		if (success) {
			// done
			aController.progress(100, aContext.getResourceString("installer.ewanapi.error.step.copiedfile", CONFIG_FILE));
		}

		return success;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Perform the uninstallation operation associated with this step.
	 * 
	 * @param aContext
	 *            The context to operate in.
	 * @param aController
	 *            The controller object to update the progress on.
	 * @return True on success, false on failure.
	 */
	public boolean performUninstallationStep(SetupContext aContext, SetupController aController) {
		boolean success = false;

		// remove the files representing this step from the target dir
		aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.deletefile", CONFIG_FILE));

		success = deleteFile(aContext, CONFIG_FILE);

		if (success) {
			// done
			aController.progress(100, aContext.getResourceString("installer.ewanapi.error.step.deletedfile", CONFIG_FILE));
		}

		return success;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Deletes a file from the target directory.
	 * 
	 * @param aContext
	 *            The context to operate in.
	 * @param aFilename
	 *            The name of the file (relative to the target dir).
	 * @return True if the file was deleted without any problems.
	 */
	protected boolean deleteFile(SetupContext aContext, String aFilename) {
		String fileToDelete = null;
		boolean success = true;

		// A file that is already absent counts as deleted successfully.
		fileToDelete = StringUtil.cleanPath(aContext.getTargetDirectory() + File.separator + aFilename);
		File file = new File(fileToDelete);

		if (file.exists()) {
			// Execute the deletion of the file
			success = ((new File(fileToDelete)).delete());
		}

		// save error message if overall step is failed.
		if (!success) {
			setErrorMessage(aContext.getResourceString("installer.ewanapi.error.nodeletefile", fileToDelete));
		}

		return success;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * This method can be used to obtain the last error message provided by this operation step.
	 * 
	 * @return A string.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * This method can be used to update the error message of this operation step.
	 * 
	 * @param aMessage
	 *            The new message.
	 */
	public void setErrorMessage(String aMessage) {
		this.errorMessage = aMessage;
	}
}
