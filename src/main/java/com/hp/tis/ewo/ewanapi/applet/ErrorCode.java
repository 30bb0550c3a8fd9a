package com.hp.tis.ewo.ewanapi.applet;

/**
 * List of all used error texts shown to the user.<br/>
 * The used lookup strings must match the entries inside one of the
 * resource bundle files. 
 */
public class ErrorCode {
	/**
	 * Used as message box title. 
	 */
	public static final String ERROR_TITLE = "ewanapi.applet.error.title";
	
	/**
	 * Parameter 'Username' was missing
	 */
	public static final String NO_USERID = "ewanapi.applet.error.no_userid";
	
	/**
	 * Parameters 'Token' and 'Password' were missing
	 */
	public static final String NO_TOKEN = "ewanapi.applet.error.no_token";
	
	/**
	 * Parameter 'Xml' was missing
	 */
	public static final String NO_XML = "ewanapi.applet.error.no_xml";

	/**
	 * Exception was thrown on parsing the EWA Xml-Request
	 */
	public static final String SAX_EXCEPTION = "ewanapi.applet.error.xml_invalid";

	/**
	 * Exception was thrown on reading the EWA Xml-Request
	 */
	public static final String IO_EXCEPTION = "ewanapi.applet.error.io_exception";
	
	/**
	 * Illegal argument during the EWANAPI call
	 */
	public static final String ILL_ARG_EXCEPTION = "ewanapi.applet.error.illegal_argument";
		
	/**
	 * EWANet returned a non-zero return code
	 */
	public static final String EWANET_ERROR = "ewanapi.applet.error.ewanet";
	
	/**
	 * Native library or class could not be loaded
	 */
	public static final String NO_LIBRARY = "ewanapi.applet.error.dll_not_found";

	/**
	 * Exception was thrown if we cannot access the EWANAPI
	 */
	public static final String NO_EWANAPI = "ewanapi.applet.error.ewanapi_not_found";
	
	/**
	 * Exception was thrown on a platform unsupported by StarDiagnosis.
	 */
	public static final String UNSUPPORTED_PLATFORM = "ewanapi.applet.error.unsupported_platform";
	
	/**
	 * Runtime configuration is incomplete.
	 */
	public static final String CONFIGURATION_INCOMPLETE = "ewanapi.applet.error.config_incomplete";

	/**
	 * Runtime configuration is invalid.
	 */
	public static final String CONFIGURATION_INVALID = "ewanapi.applet.error.config_invalid";
	
	/**
	 * EWANet entry is missing in the runtime configuration.
	 */
	public static final String CONFIGURATION_EWANET_MISSING = "ewanapi.applet.error.config_ewanet_missing";	
	
	/**
	 * No runtime configuration found.
	 */
	public static final String CONFIGURATION_NOT_FOUND = "ewanapi.applet.error.config_not_found";	
}
