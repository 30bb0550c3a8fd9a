package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * Declares the terminate command.
 */
public class ClientTerminate extends OptionDeclaration {

	/**
	 * Options available for this command  
	 */
	public final static FormalOption terminate = new FormalOption("terminate", null, null, false, null);
	/**
	 * Optional flag; only its presence is tested, and it becomes forced="true" in the terminate
	 * element.
	 */
	public final static FormalOption forced = new FormalOption("forced", null, null, true, null);

  /**
   * Common options 
   */
	private final static CommonOptions	 commonOptions  = CommonOptions.get();
  
  /**
   * the single instance of this declaration
   */
	private static ClientTerminate			instance   = new ClientTerminate(); 

  /**
   * Constructor which registers available options to parent structures 
   */
	private ClientTerminate () {
   	super(new SubOptionDeclaration[]{commonOptions});
		addOption(
			new FormalOption[]{ 
        terminate,
        forced
			});
	}
    
	/**
	 * Returns the singleton instance of this class
	 * @return class instance
	 */
  public static ClientTerminate get() {
		return instance;
	}    

  /**
   * This method check that expected values for this command are set
   * @param optset  set of specified by user options
   * @return true if everything is OK
   */
  public boolean hasExpectedValuesSet(OptionSet optset) {
    //the 'forced' option is not a required parameter
    //so all the time return OK!
    return true;
  }

  /**
   * Generates XMl representation of the command
   * @param optset  set of specified by user options
   * @param items   array of items in case this command contains such values
   * @return XML representation of request or null in case of errors
   */
	public String toXML(OptionSet optset, IListItem[] items) {
	  //take all options for this command
    ActualOption forcedOpt  = optset.getOption(forced.getName());
    
    //check that all expected data was specified
    if (!hasExpectedValuesSet(optset)) return null;
    
    //create XMl representation of the command
    StringBuffer b = new StringBuffer("<ewa-net-request>\n");
    b.append(commonOptions.toSubXML(optset));
    b.append("\t<action>\n");
    String forcedValue = "false";
    // Without the flag the attribute is still written, as forced="false".
    if (forcedOpt != null)
      forcedValue = "true";
    // The terminate element is self-closing and carries no child elements.
    b.append("\t\t<terminate forced=\"" + forcedValue + "\" />\n");
		b.append("\t</action>\n");
		b.append("</ewa-net-request>\n");
		return b.toString();
	}

  /**
   * Generates sub XML document which can be embedded to parent element
   * @param optset  set of specified by user options
   * @return empty string, this command defines no sub XML
   */
	public String toSubXML(OptionSet optset) {
		return "";
	}
}
