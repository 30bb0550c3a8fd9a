/*
 * Constants for the ewanapi client download: its base URL path, the ini file name and its
 * ".automatic" variant, and placeholder tokens for host, port, secure flag and web start.
 */
package com.hp.tis.ewo.ewanapi;

public class EWANAPIConstants
{
	public final static String DOWNLOAD_BASE_URL     = "/download/clientapps/ewanapi/";
	
	public final static String EWANAPI_INI_NAME                = "ewanapi.ini";
	public final static String EWANAPI_INI_AUTOMATIC_SUFFIX    = ".automatic";
	/**
	 * Evaluates to "ewanapi.ini.automatic".
	 */
	public final static String EWANAPI_INI_AUTOMATIC_NAME      = EWANAPI_INI_NAME+EWANAPI_INI_AUTOMATIC_SUFFIX;
	public final static String PATTERN_EWANAPI_INI_HOST        = "%EWA_HOST%";
	public final static String PATTERN_EWANAPI_INI_PORT        = "%EWA_PORT%";
	public final static String PATTERN_EWANAPI_INI_HTTPS       = "%EWA_SECURE%";
	public final static String PATTERN_EWANAPI_INI_WEBSTART    = "%EWA_WEBSTART%";

}
