/*
 * Asks the deployment engine whether an installer must run for the workshop and, if so, informs or
 * asks the user before launching setup. set must be called first to supply the URL helper and
 * workshop id. In non-interactive mode nothing happens. Any failure is logged at debug level
 * rather than thrown.
 */
package com.hp.tis.ewo.clienttools.trigger;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.services.UrlHelper;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.ewanapi.AutoDeploymentEngine;
import com.hp.tis.ewo.setup.ewanapi.EWANAPISetup;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class AutoDeploymentTrigger implements TriggerInterface {

	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(AutoDeploymentTrigger.class);

	private ResourceBundle rb = ResourceBundle.getBundle("coreClient_Res", Locale.getDefault());

	private UrlHelper urlInfo;
	private String workshopId;

	public void set(UrlHelper urlInfo, String workshopId) {
		this.urlInfo = urlInfo;
		this.workshopId = workshopId;
	}

	public void execute() {
		// abort at this point, if we are not allowed to show up dialogs
		if (System.getProperty("ewa.client.connectivity.interactive", "true").equalsIgnoreCase("false")) {
			logger.debug(
					"The client is not allowed to show up dialogs. So we suppress the EWANAPI autodeployment check here.");
			return;
		}

		try {
			// This starts at 0, which equals JOptionPane.YES_OPTION, so an enforced update
			// proceeds to setup without asking.
			int result = 0;

			AutoDeploymentEngine dplEngine = new AutoDeploymentEngine(
					urlInfo.enquireUser(),
					urlInfo.getApplicationURLString());
			if (dplEngine.needToStartInstaller(workshopId)) {
				logger.debug("Start Installer is: true");

				// get enforced update property
				boolean isEnforcedUpdate = dplEngine.isEnforcedUpdate();
				logger.debug("Enforced update: " + isEnforcedUpdate);

				// get main frame (for dialogs)
				JFrame parent = CommonDialog.validateParent(null);

				if (isEnforcedUpdate) {
					JOptionPane.showMessageDialog(parent, rb.getString("installer.ewanapi.autodeployment.version.forced"),
							rb.getString("installer.ewanapi.autodeployment.title"), JOptionPane.INFORMATION_MESSAGE);
				} else {
					result = JOptionPane.showConfirmDialog(parent, rb.getString("installer.ewanapi.autodeployment.version"),
							rb.getString("installer.ewanapi.autodeployment.title"), JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
				}

				// YES arrives here either from the user's choice or from the untouched initial
				// value after the enforced notice. NO, or closing the dialog, skips setup.
				if (result == JOptionPane.YES_OPTION) {
					// The last element passes the enforced flag as the text true or false.
					String[] urlArray = new String[] {
							urlInfo.enquireUser(),
							urlInfo.getWebAppURLString(),
							null, workshopId, "0", "" + isEnforcedUpdate
					};

					new EWANAPISetup(parent, urlArray);
				}
			} else {
				logger.debug("Start Installer is: false");
			}
		} catch (Throwable ex) {
			logger.debug("Problems while starting auto-deployment.", ex);
		}

	}
}
