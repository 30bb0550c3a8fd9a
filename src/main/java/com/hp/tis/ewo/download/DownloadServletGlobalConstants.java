package com.hp.tis.ewo.download;

/**
 * Holds the name of the HTTP header that carries the file name of a download request.
 */
public interface DownloadServletGlobalConstants {
	 
	
	/*** HTML HEADER FIELD AND VALUES at the DOWNLOAD REQUEST, CALLED FROM EWANAPI ************************************ 
	 * 
	 * FILENAME_HEADER
	 *    Holds the name of the file to be downloaded from the remote server
	 *    */
	public static final String FILENAME_HEADER = "x-filename";

}
