/*
 * Maps a severity value to its level name; values shared by aliases, such as 40000, yield "ERROR".
 */
package com.hp.tis.ewo.services.logging.client;

public class Util {
	
	public static String serverityToString(int severity) {
		String rv = "";
		switch (severity) {
			case LogService.DEBUG:
				rv += "DEBUG";
				break;
     
			case LogService.INFORMATION:
				rv += "INFORMATION";
				break;
            
			case LogService.WARNING:
				rv += "WARNING";
				break;
    			
			case LogService.ERROR:
				rv += "ERROR";
				break;
   			
			case LogService.FATAL:
				rv += "FATAL";
				break;

			case LogService.UNKNOWN:
				rv += "UNKNOWN";
				break;
				
			// Unlisted values, e.g. 15000, return the empty string.
			default:
				break;				
		}
		return rv;
	}

}
