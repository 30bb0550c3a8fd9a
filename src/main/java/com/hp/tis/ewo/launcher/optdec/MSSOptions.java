/*
 * Builds the call_mss request XML from either a VIN or vehicle codes. The shared instance
 * registers the MSS option, the VIN, model and engine codes, and the common and error-file
 * sub-declarations. toXML checks that the VIN and the codes exclude each other, then writes the
 * common block, a call_mss element with whichever values were given, and the error-file element if
 * any.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * Options for the call_mss request.
 */
public class MSSOptions extends OptionDeclaration {

	// the options
	public static final FormalOption mss = new FormalOption("MSS", null, null, false, null);
	public static final FormalOption vin = new FormalOption("V", "VIN", String.class, true, null);
	public static final FormalOption modelCode = new FormalOption("t", "model code", String.class, true, null);
	public static final FormalOption engineCode = new FormalOption("m", "engine code", String.class, true, null);
	private static final CommonOptions commonOptions = CommonOptions.get();
    private static final ErrFileOption errFileOption = ErrFileOption.get();
	
	// singleton
	private static MSSOptions instance = new MSSOptions();
	
	private MSSOptions() {
		super(new SubOptionDeclaration[] { commonOptions, errFileOption });
		addOption(new FormalOption[] { mss, vin, modelCode, engineCode });
	}
	
	public static MSSOptions get() {
		return instance;
	}

	@Override
	public String toXML(OptionSet oset, IListItem[] items) {
		ActualOption vinOpt = oset.getOption(vin.getName());
		ActualOption modelCodeOpt = oset.getOption(modelCode.getName());
		ActualOption engineCodeOpt = oset.getOption(engineCode.getName());
		
		// The vehicle is identified one way only: with a VIN no code may appear (-V plus -t gives
		// null), and without a VIN at least one of model or engine code is needed (neither gives
		// null).
		if(vinOpt != null) {
			if(modelCodeOpt != null || engineCodeOpt != null)
				return null;
		}
		else {
			if(modelCodeOpt == null && engineCodeOpt == null)
				return null;
		}
		
		
		StringBuffer b = new StringBuffer("<ewa-net-request>\n");
		//the common options
		b.append(commonOptions.toSubXML(oset));
		
		//start action
		b.append("\t<action>\n");
		b.append("\t\t<call_mss>\n");

		if(vinOpt != null)
		    b.append("\t\t\t<vin>" + vinOpt.getXMLValueString() + "</vin>\n");
		if(modelCodeOpt != null)
		    b.append("\t\t\t<type_baumuster>" + modelCodeOpt.getXMLValueString() + "</type_baumuster>\n");
		if(engineCodeOpt != null)
		    b.append("\t\t\t<motor_baumuster>" + engineCodeOpt.getXMLValueString() + "</motor_baumuster>\n");
		
		//err file
        String errXml = errFileOption.toSubXML(oset);
        // Empty when no -err was given, so no stray tab is written.
        if(errXml.length() > 0)
            b.append("\t\t\t" + errXml);
		
		//end action
		b.append("\t\t</call_mss>\n");
		b.append("\t</action>\n");
		
		//end EWA xml
		b.append("</ewa-net-request>\n");
		
		return b.toString();

	}

    @Override
    public String toSubXML(OptionSet optset) {
        return "";
    }
}
