package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.net.URLEncoder;

public class EWANAPIServerIniFileReader {
	
private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPIServerIniFileReader.class);
private EWANAPIServerIniFile iniFile = null;
	

	
/**
 * Any failure during the download or parse is logged, and then getIniFile returns null. The
 * userId is appended to the query without encoding, while the workshop id is URL-encoded.
 */
public EWANAPIServerIniFileReader(String userId, String aUrl, String aWorkshopId) {
		
			String iniFileName = null;
		logger.debug("Trying to read the EWANAPI server inifile from: " + aUrl +  ", workshop id: " + aWorkshopId);
	
		try {
			iniFileName = aUrl + "/download/clientapps/ewanapi/" + "ewanapi.ini" + ".automatic";

			// submit the parameters in the URL
			iniFileName += "?" + "userid" + "=" + userId;

			if (aWorkshopId != null) {
				// The single-argument encode uses the platform default charset.
				aWorkshopId = URLEncoder.encode(aWorkshopId);
				logger.debug("URL encoded URL: " + aUrl + ", userid: " + userId + ", workshopId: " + aWorkshopId);
				iniFileName += "&" + "workshop" + "=" + aWorkshopId;
			}
			 this.iniFile = new EWANAPIServerIniFile(iniFileName);
			} // end try
		
		catch (Exception ex) {
			logger.error("Cannot read the EWANAPI server inifile from: " + iniFileName, ex);
			}
		
		} // end public EWANAPIServerIniFileReader
	
	/**
	 * Null when the ini file could not be read.
	 */
	public EWANAPIServerIniFile getIniFile() {
		return this.iniFile;
	}

}
