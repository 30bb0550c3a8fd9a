package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.common.win32.Hpwin32DllLoader;
import com.hp.tis.ewo.global.TokenCrypter;

import java.util.Calendar;

/**
 * Singleton class that creates a token for a machine recognized as a CompactPC.
 * If the machine is not a CompactPC, isCompact stays false and no token is created.
 */

 
public class CompactTokenCreator {
	
	
	static  {
    		
		// Load the Windows hpwin32 library providing the native hardware id access.
		try {
			
			// A load failure is only printed; the first native call then throws
			// UnsatisfiedLinkError, which getInstance passes on to its caller.
			Hpwin32DllLoader.loadLibrary();
	    }
		catch(Throwable t) {
			
    		t.printStackTrace();
 	    }	 
	}
 
 	/**
 	 * Gets the native hardware id.
 	 * 
 	 * @return  String The hardware id.
 	 */
 	private native String getHardwareIdN();
 	
 	
 	private boolean isCompact = false;
	
 	private static CompactTokenCreator compactTokenCreatorInstance = null;
	
 	/**
 	 * The check runs once here; isCompact never changes afterwards.
 	 */
 	private CompactTokenCreator() {
 		
		checkForCompact();
	}
	
	public String createToken() {
	
		if (!isCompact)
			return null;
		
		// Token layout before encoding: current epoch millis, "=", then the hardware id, e.g.
		// "1700000000000=<id>".
		String token = String.valueOf(Calendar.getInstance().getTimeInMillis());
		token += "=";
		token += getHardwareID();
		
		token = TokenCrypter.encode(token.getBytes());
		
		return token;
	}
	
	/**
	 * Checks whether the native hardware id starts with 0 or 1; then the machine is a CompactPC.
	 *
	 */
	private void checkForCompact() {
		
		String serial = getHardwareID(); 
		// Only the first character is tested; a null or empty id means the machine is not compact.
		if (serial != null && serial.length() > 0 && (serial.charAt(0) == '0' || serial.charAt(0) == '1')) {
			isCompact = true;
		}
	}
    
    /**
     * Synchronized so that only one instance, and one native check, is ever created.
     */
    public static synchronized CompactTokenCreator getInstance() {
    	
        if (compactTokenCreatorInstance == null)
        	compactTokenCreatorInstance = new CompactTokenCreator();
        
        return compactTokenCreatorInstance;
    }
    
	public boolean isCompact() {
		
		return isCompact;
	}
	
	/**
	 * Just a handy wrapper method for the native Call
	 * @return hw ID string 
	 */
	protected String getHardwareID() {
		return getHardwareIdN();
	}
}
