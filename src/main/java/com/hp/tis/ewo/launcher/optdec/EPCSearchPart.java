/*
 * Builds the search_part request XML for a VIN and a part number. A single shared instance
 * registers both options together with the common and error-file sub-declarations. toXML first
 * asks hasExpectedValuesSet and returns null unless the application name matches and both values
 * are present. It then writes the common block, the search_part element holding vin and
 * part_number, and the error-file element when one was given.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * EPCSearchPart command called from EWO framework.
 */
public class EPCSearchPart extends OptionDeclaration {

    // possible formal options which could be in combination
    
    // (Pflichtfeld) VIN
    public static final FormalOption vin = new FormalOption("V", "VIN or a Chassis Number", String.class, false, null);
    // (Pflichtfeld) Part number to search for
    public static final FormalOption partNo = new FormalOption("pn", "Part number to search for", String.class, false, null);
    
    // subcommands to support
    private static final CommonOptions commonOptions = CommonOptions.get();
    private static final ErrFileOption errFileOption = ErrFileOption.get();
    
    /**
     * The constructor reads commonOptions and errFileOption, and static initializers run in source
     * order, so this field must stay below them or super would receive nulls.
     */
    private static EPCSearchPart instance = new EPCSearchPart();

    private EPCSearchPart() {
        super(new SubOptionDeclaration[] { commonOptions, errFileOption });
        addOption(new FormalOption[] { vin, partNo });
    }

    public static EPCSearchPart get() {
        return instance;
    }

    @Override
    public boolean hasExpectedValuesSet(OptionSet optset) {
        ActualOption vinOpt = optset.getOption(vin.getName());
        ActualOption partNoOpt = optset.getOption(partNo.getName());
        // The name is compared ignoring case, so any casing of the expected application name
        // passes; a null value makes the request invalid.
        String appName = optset.getOption("application").getValueString();
        boolean valid = true;
        if(appName == null || appName.equalsIgnoreCase("EPC-net") == false)
            valid = false;
        
        // Both the VIN and the part number are required here; either one absent makes the whole
        // request invalid, whatever the application name.
        if(vinOpt == null || partNoOpt == null)
            valid = false;
        
        return valid;

    }

    @Override
	public String toXML(OptionSet optset, IListItem[] items) {
        //the actual option(s)
        ActualOption vinOpt = optset.getOption(vin.getName());
        ActualOption partNoOpt = optset.getOption(partNo.getName());
        
        // check if the valid options have been given
        if(!hasExpectedValuesSet(optset))
            return null;
        
        StringBuffer b = new StringBuffer("<ewa-net-request>\n");

        // the common options
        b.append(commonOptions.toSubXML(optset)); 
        
        // start action
        b.append("\t<action>\n");
        b.append("\t\t<search_part>\n");

        if(vinOpt != null)
            b.append("\t\t\t<vin>" + vinOpt.getXMLValueString() + "</vin>\n");
        
        if(partNoOpt != null)
            b.append("\t\t\t<part_number>" + partNoOpt.getXMLValueString() + "</part_number>\n");

        //err file
        String errXml = errFileOption.toSubXML(optset);
        // ErrFileOption returns an empty string rather than null when no -err was given, so this
        // length check is what keeps a lone indent out of the XML.
        if(errXml.length() > 0)
            b.append("\t\t\t" + errXml);
        
        // end of search_part
        b.append("\t\t</search_part>\n");
        b.append("\t</action>\n");

        b.append("</ewa-net-request>\n");

        return b.toString();
    }
    
    @Override
	public String toSubXML(OptionSet optset) {
        // Contributes no fragment of its own; the whole request is produced by toXML.
        return "";
    }
}
