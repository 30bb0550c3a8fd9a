package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.emulation.Autoline8_2;
import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.ewanapi.api.listitems.PartItem;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

import java.util.StringTokenizer;

/**
 * EPC Navigation command called from EWO framework.
 */
public class EPCNavigate extends OptionDeclaration {
    
    // the logger
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EPCNavigate.class);

    //possible formal options which could be in combination
    
    // (Optionales Feld) VIN, not combinable with type or engine code
    public static final FormalOption vin = new FormalOption("V", "VIN or a Chassis Number", String.class, true, null);
    // (Optionales Feld) Type code
    public static final FormalOption modelCode = new FormalOption("T", "model code", String.class, true, null);
    // (Optionales Feld) Engine code
    public static final FormalOption engineCode = new FormalOption("m", "engine code", String.class, true, null);
    // (Optionales Feld) Path to file that contains a shopping list
    public static final FormalOption shoppingFile = new FormalOption("S", "shopping list file", String.class, true, null);
    // (Optionales Feld) -c clears the shopping list to make way for the input parts.
    public static final FormalOption clearList = new FormalOption("c", null, null, true, null);
    // (Optionales Feld) Part numbers to add to the shopping list in WISEPC
    public static final FormalOption partsList = new FormalOption("partslist", "part number(s) (comma separated)", String.class, true, null);
    
    // subcommands to support
    private static final CommonOptions commonOptions = CommonOptions.get();
    private static final ErrFileOption errFileOption = ErrFileOption.get();
    
    /**
     * Eagerly built singleton; its constructor reads commonOptions and errFileOption, so those
     * static fields must stay declared above this line or they are still null when it runs.
     */
    private static EPCNavigate instance = new EPCNavigate();
    
    private EPCNavigate() {
        // Both sub-declarations are shared singletons, so their options are parsed and emitted the
        // same way for every command that registers them.
        super(new SubOptionDeclaration[] { commonOptions, errFileOption });
        addOption(new FormalOption[] { vin, modelCode, engineCode, shoppingFile, clearList, partsList });
    }
    
    public static EPCNavigate get() {
        return instance;
    }
    
    @Override
    public boolean hasExpectedValuesSet(OptionSet optset) {
        // An unset option is null here, so every check below tests presence, not value.
        ActualOption vinOpt = optset.getOption(vin.getName());
        ActualOption modelOpt = optset.getOption(modelCode.getName());
        ActualOption engineOpt = optset.getOption(engineCode.getName());
        // This dereferences the application option directly, so an OptionSet without it throws
        // instead of returning false.
        String appName = optset.getOption("application").getValueString();
        boolean valid = true;
        // The application name match ignores case: "epc-net" and "EPC-NET" both pass.
        if(appName == null || appName.equalsIgnoreCase("EPC-net") == false)
            valid = false;
        
        // A VIN excludes model and engine codes, but all three may be absent and the request is
        // still valid.
        if(vinOpt != null && (modelOpt != null || engineOpt != null))
            valid = false;
        
        return valid;
    }
    
    
    @Override
    public String toXML(OptionSet optset, IListItem[] items) {
        //the actual option(s)
        ActualOption vinOpt = optset.getOption(vin.getName());
        ActualOption modelOpt = optset.getOption(modelCode.getName());
        ActualOption engineOpt = optset.getOption(engineCode.getName());
        ActualOption shoppingFileOpt = optset.getOption(shoppingFile.getName());
        ActualOption clearListOpt = optset.getOption(clearList.getName());
        ActualOption partsListOpt = optset.getOption(partsList.getName());
        
        // check if the valid options have been given
        if(!hasExpectedValuesSet(optset))
            return null;
        
        // toXML returns null above for invalid options, so callers must check for null before
        // using the result.
        StringBuffer b = new StringBuffer("<ewa-net-request>\n");

        // the common options
        b.append(commonOptions.toSubXML(optset)); 
            
        // start action
        b.append("\t<action>\n");
        // The attribute is always written, "true" when -c is present and "false" otherwise,
        // because -c carries no value.
        b.append("\t\t<navigate clear_shopping_list=\"");
        if(clearListOpt != null)
            b.append("true");
        else{
            b.append("false");
        }
        b.append("\">\n");
        if(vinOpt != null) {
            String vinVal = vinOpt.getXMLValueString();
            // The literal "[registry]", in any case, makes the VIN come from Autoline8_2 rather
            // than the command line.
            if(vinVal.equalsIgnoreCase("[registry]"))
                vinVal = new Autoline8_2().getEPCVIN();
            b.append("\t\t\t<vin>" + vinVal + "</vin>\n");
        }
        if(modelOpt != null)
            b.append("\t\t\t<type_baumuster>" + modelOpt.getXMLValueString() + "</type_baumuster>\n");
        if(engineOpt != null)
            b.append("\t\t\t<motor_baumuster>" + engineOpt.getXMLValueString() + "</motor_baumuster>\n");
        if(shoppingFileOpt != null)
        {
            String shopFile = shoppingFileOpt.getXMLValueString();
            // Same "[registry]" substitution as the VIN, here for the shopping list file path.
            if(shopFile.equalsIgnoreCase("[registry]"))
                shopFile = new Autoline8_2().getEPCShoppingListFile();
            b.append("\t\t\t<shopping_list_file>" + shopFile + "</shopping_list_file>\n");            
        }
        
        // must check two sources for items
        // first source as comma separated list
        // from the formal option partslist
        // 2nd source as IListItem from the context that have been provided
        // remember that they are potentially the same
        if((items != null && items.length != 0) || partsListOpt != null) {
            b.append("\t\t\t<include_parts>\n");

            if(items != null && items.length != 0) {
                //delegate to each elem's toXML
            	b.append(toXML(items, 4));
            }
            
            if(partsListOpt != null) {
                // split up the comma separated list of part numbers
                String part = null;
                PartItem partItem = null;
                // StringTokenizer skips empty tokens, so "A,,B" yields two parts, but " , " yields
                // one blank part after trimming.
                StringTokenizer st = new StringTokenizer(partsListOpt.getValueOrEmptyString(), ",");
                //generate PartItem object and ask this object for the coding
                while(st.hasMoreElements()) {
                    part = st.nextToken();
                    part = part.trim();
                    partItem = new PartItem(part);
                    b.append(partItem.toXML(4));
                }
            }
            b.append("\t\t\t</include_parts>\n");
        }
        
        //err file
        String errXml = errFileOption.toSubXML(optset);
        // The error file element is optional; an empty string means -err was not given.
        if(errXml.length() > 0)
            b.append("\t\t\t" + errXml);
                
        // end navigate
        b.append("\t\t</navigate>\n");
        b.append("\t</action>\n");
        b.append("</ewa-net-request>\n");

        return b.toString();
    }
    
    /**
     * Returns an empty string because this is a top-level command; only sub-declarations
     * contribute fragments to another request.
     */
    @Override
    public String toSubXML(OptionSet optset) {
        return "";
    }
    
    public static void main(String[] argv) {
        argv = line2Args(
        "-V 4896785 -S C:\\temp\\shoppinglist -err C:\\temp\\errout -application EPC-net -userid testuser -userdomain localworkshop -userpwd password -triggername dms_pipe_15");
        // Builds the request through all registered declarations; the last argument is null,
        // meaning no context list items.
        logger.info(new OptionSet(argv, OptionDeclaration.getDeclarations()).toXML(null));
		
        argv = line2Args(
        "-V [registry] -S [registry] -err C:\\temp\\errout -application EPC-net -userid testuser -userdomain localworkshop -userpwd password -triggername dms_pipe_15");
        logger.info(new OptionSet(argv, OptionDeclaration.getDeclarations()).toXML(null));
    }
}
