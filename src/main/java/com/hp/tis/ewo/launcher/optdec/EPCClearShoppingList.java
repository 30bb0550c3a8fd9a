package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;

/**
 * Declaration of the option to run the clear shopping list request (-c)
 * together with the common options.
 * 
 *  APPLICATION TYPE: EPC
 */ 
public class EPCClearShoppingList extends OptionDeclaration {
    
  private static final UniversalLogService logger    = UniversalLoggerFactory.getLogger(EPCClearShoppingList.class);
    
	//=========================================================================
	//	Formal options definitions.
	//=========================================================================
	public final static FormalOption        clear = 
		new FormalOption("c",    	null,    	null,           false,  null); 
  
  // Common options
  private final static CommonOptions	  commonOptions  = CommonOptions.get(); 
	
  //Current instance for this option 
	private static EPCClearShoppingList          instance = null;
  
  /**
   * Private constructor - prevent possibility to create option from outside
   *
   */
	private EPCClearShoppingList() {
		super(commonOptions);
		addOption(clear);	
	}

  /**
   * Retrieve the current instance of the option
   * @return Option instance 
   */
	public static EPCClearShoppingList get() {
		return instance;
	}    
  
  /**
   * @inheritDoc
   */
  public boolean hasExpectedValuesSet(OptionSet optset)
  {    
    // Precondition: the application option must be present, because getOption is dereferenced
    // directly. Its default is WIS-net, so without an override this check returns false.
    String appName = optset.getOption("application").getValueString();
    boolean valid = false;
    // The comparison ignores case, so "epc-net" is also accepted.
    if (null != appName && appName.equalsIgnoreCase(CommonOptions.OPTION_APPLICATION_EPC))
      valid = true;
      
    return valid;
  }
  

  /**
   * to XML converting. Returns the clear shopping list request:
   * 
   *  <ewa-net-request>          
   *   <request_header>
   *     ...
   *   </request_header>
   *   <action>
   *    <clear_shopping_list/>
   *   </action>
   *  </ewa-net-request>
   *  
   */
  public String toXML(OptionSet optSet, IListItem[] items) {
    
    StringBuffer b = new StringBuffer("<ewa-net-request>\n");
    b.append(commonOptions.toSubXML(optSet));
    
    b.append("\t<action>\n");
    b.append("\t\t<clear_shopping_list/>\n");
    b.append("\t</action>\n");
    
    b.append("</ewa-net-request>\n");
            
    return b.toString();
  }

  
  /**
   * @inheritDoc
   */
  public String toSubXML(OptionSet optset) {
    /**********************************************************************
     * shopping list option doesn't define sub XML child
     **********************************************************************
     */
    return "";
  }
    
    
  public static void main(String[] argv) {
      // Demonstration entry point that builds a set from all registered declarations and logs the
      // XML.
      argv = line2Args("-c -application EPC-net -sessionid adfdfdfdfd -userid testuser -userdomain localworkshop -userpwd password");
      logger.info(new OptionSet(argv, OptionDeclaration.getDeclarations()).toXML(null));
  }
  
  /**
   * Create default instance of the option
   *
   */
  static {
    // Created after commonOptions is set, because the constructor hands it to super; get() returns
    // null only if it is called before this block has run.
    instance = new EPCClearShoppingList();
  }
  
}
