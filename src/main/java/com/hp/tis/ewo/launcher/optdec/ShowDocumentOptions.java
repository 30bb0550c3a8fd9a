/*
 * Builds a show_document request that finds documents through vehicle data. The shared instance
 * registers a dozen options plus the common and error-file sub-declarations. toXML reads them and
 * returns null for forbidden combinations. It then writes the common block and a show_document
 * element with a print attribute. That element holds one child per given option in a fixed order,
 * then the error-file element. hasExpectedValuesSet checks only the application name and is not
 * called from toXML.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * Options for showing documents in WIS-net by vehicle data.
 */
public class ShowDocumentOptions extends OptionDeclaration {
    
    // the logger
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(ShowDocumentOptions.class);

	// the options
    public static final FormalOption docId = new FormalOption("D", null, null, true, null);
    public static final FormalOption vin = new FormalOption("V", "vin", String.class, true, null);
    public static final FormalOption type = new FormalOption("T", "type", String.class, true, null);
    public static final FormalOption modelType = new FormalOption("t", "model type", String.class, true, null);
    public static final FormalOption engine = new FormalOption("m", "engine", String.class, true,null);
    public static final FormalOption aggregates = new FormalOption("a", "aggregate(s)", String.class, true, null);    
    public static final FormalOption designGroup = new FormalOption("f", "design group", String.class, true, null);
    public static final FormalOption infoTypes = new FormalOption("i", "document types ", String.class, true, null);
    public static final FormalOption startupLogic = new FormalOption("s", "startup logic", String.class, true, null);
    public static final FormalOption stackContext = new FormalOption("Z", null, null, true, null);
    public static final FormalOption operationItemNumber = new FormalOption("A", "operation item number", String.class, true, null);
    public static final FormalOption doPrint = new FormalOption("p", "print the provided documents", null, true, null);
    
    private static final CommonOptions commonOptions = CommonOptions.get();
    private static final ErrFileOption errFileOption = ErrFileOption.get();
    
    
	// singleton
	private static ShowDocumentOptions instance = new ShowDocumentOptions();
	
	/**
	 * Runs during static initialization; the instance field follows commonOptions and
	 * errFileOption, so both are non-null when handed to super.
	 */
	private ShowDocumentOptions() {
		super(new SubOptionDeclaration[] { commonOptions, errFileOption });
		addOption(new FormalOption[] { docId, vin, type, modelType,
		        engine, aggregates, designGroup, infoTypes, startupLogic, 
		        stackContext, operationItemNumber, doPrint });
	}
	
	public static ShowDocumentOptions get() {
		return instance;
	}
	
    @Override
    public boolean hasExpectedValuesSet(OptionSet optset) {
        // The application option is read directly, with no presence check.
        String appName = optset.getOption("application").getValueString();
        
        // Starts false, so only a name matching the expected application ignoring case makes the
        // set valid; a null name stays invalid.
        boolean valid = false;
        if(appName != null && appName.equalsIgnoreCase("WIS-net"))
            valid = true;
                
        return valid;
    }
    

    
	@Override
	public String toXML(OptionSet optset, IListItem[] items) {
        // docId and type are registered above but not read here, so they never reach the XML.
        ActualOption vinOpt = optset.getOption(vin.getName());
        ActualOption modelTypeOpt = optset.getOption(modelType.getName());
        ActualOption engineOpt = optset.getOption(engine.getName());
        ActualOption aggregatesOpt = optset.getOption(aggregates.getName());        
        ActualOption designGroupOpt = optset.getOption(designGroup.getName());
        ActualOption infoTypesOpt = optset.getOption(infoTypes.getName());
        ActualOption startupLogicOpt = optset.getOption(startupLogic.getName());
        ActualOption stackContextOpt = optset.getOption(stackContext.getName());
        ActualOption operationItemNumberOpt = optset.getOption(operationItemNumber.getName());
        ActualOption printOpt = optset.getOption(doPrint.getName());

        // vin or ( modelType, engine, aggregates )
        if(vinOpt != null) {
            // With a VIN, none of model type, engine or aggregates may appear; for example -V with
            // -a yields null.
            if(modelTypeOpt != null || engineOpt != null || aggregatesOpt != null)
                return null;
        }
        else {
            // Without a VIN at least one of the three codes is needed; a request with no vehicle
            // data at all yields null.
            if(modelTypeOpt == null && engineOpt == null && aggregatesOpt == null)
                return null;
        }
        
        // check other exclusive or's
        if(operationItemNumberOpt != null) {
            // An operation item number excludes both document types and design group, so -A with
            // -f or -i yields null; startup logic and stack context are accepted in every case.
            if(infoTypesOpt != null || designGroupOpt != null)
                return null;
        }
        
        
		StringBuffer b = new StringBuffer("<ewa-net-request>\n");
        b.append(commonOptions.toSubXML(optset)); //the common options
		b.append("\t<action>\n");
		// Always written: "true" if -p is present in the set, "false" otherwise.
		b.append("\t\t<show_document print=\"" + (printOpt != null ? "true":"false")+ "\" >\n");
		// Each present option becomes one child element in this fixed order, its value taken
		// through getXMLValueString; absent options leave no element.
		if(vinOpt != null)
			b.append("\t\t\t<vin>" + vinOpt.getXMLValueString() + "</vin>\n");
		if(modelTypeOpt != null)
			b.append("\t\t\t<type_baumuster>" + modelTypeOpt.getXMLValueString() + "</type_baumuster>\n");
		if(engineOpt != null)
			b.append("\t\t\t<motor_baumuster>" + engineOpt.getXMLValueString() + "</motor_baumuster>\n");
		if(aggregatesOpt != null)
			b.append("\t\t\t<aggregate_baumuster>" + aggregatesOpt.getXMLValueString() + "</aggregate_baumuster>\n");
		if(designGroupOpt != null)
			b.append("\t\t\t<f_group>" + designGroupOpt.getXMLValueString() + "</f_group>\n");
		if(infoTypesOpt != null)
			b.append("\t\t\t<doctype>" + infoTypesOpt.getXMLValueString() + "</doctype>\n");
		if(startupLogicOpt != null)
			b.append("\t\t\t<handle_special_cases>" + startupLogicOpt.getXMLValueString() + "</handle_special_cases>\n");
		if(stackContextOpt != null)
			b.append("\t\t\t<stack_context>" + stackContextOpt.getXMLValueString() + "</stack_context>\n");
		if(operationItemNumberOpt != null)
			b.append("\t\t\t<operation_number>" + operationItemNumberOpt.getXMLValueString() + "</operation_number>\n");

		//err file
        String errXml = errFileOption.toSubXML(optset);
        // The fragment is empty when no -err was given, so this check skips both the indent and
        // the element.
        if(errXml.length() > 0)
            b.append("\t\t\t" + errXml);
        
		b.append("\t\t</show_document>\n");
		b.append("\t</action>\n");
		b.append("</ewa-net-request>\n");

		return b.toString();

	}

    @Override
    public String toSubXML(OptionSet optset) {
        return "";
    }
    
    /**
     * Sample run: parses a fixed command line with a VIN and an error file against all
     * declarations and logs what OptionSet.toXML(null) returns.
     */
    public static void main(String[] argv) {
        argv = line2Args(
        "-D " +
        "-V WDB2020181a123123 " +

        "-err C:\\temp\\errout " +
        "-applicationWIS-Net -userid testuser -userdomain localworkshop -userpwd password " +
        "-triggername dms_pipe_15");
        logger.info(new OptionSet(argv, OptionDeclaration.getDeclarations()).toXML(null));    
    }
}
