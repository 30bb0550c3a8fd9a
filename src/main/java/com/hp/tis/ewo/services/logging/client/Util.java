package com.hp.tis.ewo.services.logging.client;

public class Util {
	
	/**
	 * Values outside the listed levels give an empty string, not null.
	 */
	public static String serverityToString(int serverity) {
		String rv = "";
		switch (serverity) {
			case 10000:
				rv += "DEBUG";
				break;
     
			case 20000:
				rv += "INFORMATION";
				break;
            
			case 30000:
				rv += "WARNING";
				break;
    			
			case 40000:
				rv += "ERROR";
				break;
   			
			case 50000:
				rv += "FATAL";
				break;

			// Equals Integer.MAX_VALUE, the value of LogService.UNKNOWN.
			case 2147483647:
				rv += "UNKNOWN";
				break;
				
			default:
				break;				
		}
		return rv;
	}

}
