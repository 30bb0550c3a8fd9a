/*
 * Builds a show_document request that names a document directly by its id. The shared instance
 * registers the document id, stack context, type and print options with the common and error-file
 * sub-declarations. toXML reads them without any combination check. It writes the common block and
 * a show_document element whose print attribute follows the print option. Inside go the document
 * id and stack context when given, then the error-file element.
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
 * Options for showing a document directly by its document id.
 */
public class ShowDocDirectOptions extends OptionDeclaration {
    
    // the logger
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(ShowDocDirectOptions.class);

	// the options
    public static final FormalOption docId = new FormalOption("D", "document id", String.class, false, null);
    public static final FormalOption stackContext = new FormalOption("Z", null, null, true, null); 
    public static final FormalOption type = new FormalOption("T", "type", String.class, true, null);
    
    public static final FormalOption doPrint = new FormalOption("p", "print the provided documents", null, true, null);
    
    private static final ErrFileOption errFileOption = ErrFileOption.get();
    private static final CommonOptions commonOptions = CommonOptions.get();
    
    
	// singleton
	private static ShowDocDirectOptions instance = new ShowDocDirectOptions();
	
	/**
	 * Runs once, from the static instance field; that field comes after commonOptions and
	 * errFileOption, so both are already set when passed to super.
	 */
	private ShowDocDirectOptions() {
		super(new SubOptionDeclaration[] { commonOptions, errFileOption });
		addOption(new FormalOption[] { docId, stackContext, type, doPrint });
	}
	
	public static ShowDocDirectOptions get() {
		return instance;
	}

	@Override
	public String toXML(OptionSet optset, IListItem[] items) {
        ActualOption docIdOpt = optset.getOption(docId.getName());
        ActualOption stackContextOpt = optset.getOption(stackContext.getName());
        ActualOption printOpt = optset.getOption(doPrint.getName());
            
		StringBuffer b = new StringBuffer("<ewa-net-request>\n");

        b.append(commonOptions.toSubXML(optset)); //the common options

		b.append("\t<action>\n");
		// The print attribute is always written: "true" whenever -p is present in the set, "false"
		// otherwise.
		b.append("\t\t<show_document print=\"" + (printOpt != null ? "true":"false")+ "\" >\n");
		// Only options present in the set are written; an absent id simply leaves document_id out
		// rather than failing.
		if(docIdOpt != null)
			b.append("\t\t\t<document_id>" + docIdOpt.getXMLValueString() + "</document_id>\n");
		if(stackContextOpt != null)
			b.append("\t\t\t<stack_context>" + stackContextOpt.getXMLValueString() + "</stack_context>\n");
		
        //err file
        String errXml = errFileOption.toSubXML(optset);
        // The error-file fragment is empty when -err is absent, so nothing is appended then.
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
     * Sample run: parses a fixed command line against all registered declarations and logs what
     * OptionSet.toXML(null) returns.
     */
    public static void main(String[] argv) {
        argv = line2Args(        
        "-D 0815 " +
        "-applicationWIS-Net -userid testuser -userdomain localworkshop -userpwd password " +
        "-triggername dms_pipe_15");
        logger.info(new OptionSet(argv, OptionDeclaration.getDeclarations()).toXML(null));    
    }
}
