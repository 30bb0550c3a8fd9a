package com.hp.tis.ewo.ewanapi.applet;

/**
 * This interface define the indirect access of either Applet- or Web Start-
 * application classes to the clients applet parameters.<br/> 
 * The indirection is necessary to not bind any logic to applet specific
 * and Web Start specific classes and methods.
 */
public interface IAppletProxy {
	/**
	 * Return the value of the given parameter name.
	 * @param aName - The parameter name which value we seek for.
	 * @return Parameter value as string - may return null if no such parameter was
	 * provided.
	 */
	public String getParameter(String aName);
}
