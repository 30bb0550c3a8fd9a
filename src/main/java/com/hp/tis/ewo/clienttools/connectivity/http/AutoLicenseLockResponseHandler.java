package com.hp.tis.ewo.clienttools.connectivity.http;

/**
 * This handle implementation is equal to the LicenseLockResponseHandler
 * but always will act as if the user has clicked to lock a new license.
 */
public class AutoLicenseLockResponseHandler extends LicenseLockResponseHandler {

	/**
	 * Skips the user dialog and always answers yes, so every handled response leads to a reconnect
	 * with the startup license parameter replaced by the force-new value.
	 */
	protected boolean shallLicenseBeUnlocked(final int responseCode) {	    
	    return true;
	}	
}
