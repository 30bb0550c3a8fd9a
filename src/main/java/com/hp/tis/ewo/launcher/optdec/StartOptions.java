/*
 * Declares the options of the start command and turns a parsed OptionSet into a request XML that
 * sets file locations. One instance is built when the class loads. Its constructor copies the
 * options of the common and error-file sub-declarations, adds three of its own, and through the
 * OptionDeclaration constructor joins the shared declaration list that OptionSet parses against.
 * toXML returns an empty string unless at least one location option is present; otherwise it wraps
 * the common sub-XML, the locations and any error-file fragment in a set_file_locations action.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;
import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionDeclaration;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

public class StartOptions extends OptionDeclaration {
	/**
	 * Takes no argument and is not optional, so the declaration only matches a command line that
	 * contains it.
	 */
	public static final FormalOption start = new FormalOption("start", null, null, false, null);
	/**
	 * Optional, takes a String and has no default, so it is absent unless given, either as
	 * "-Sc:\dir" or as "-S c:\dir".
	 */
	public static final FormalOption locationDamageCode = new FormalOption("S", "damage code data file default location", String.class, true, null);
	public static final FormalOption locationAsra = new FormalOption("D", "asra joborder file default location", String.class, true, null);
	private static final CommonOptions commonOptions = CommonOptions.get();
	private static final ErrFileOption errFileOption = ErrFileOption.get();
	/**
	 * Static fields initialise in textual order, so this must stay below commonOptions and
	 * errFileOption; the constructor hands both to super, which reads their option maps.
	 */
	private static StartOptions instance = new StartOptions();

	@Override
	public String toXML(OptionSet optset, IListItem[] items) {
		ActualOption locationDamageCodeOpt = optset.getOption(locationDamageCode.getName());
		ActualOption locationAsraOpt = optset.getOption(locationAsra.getName());
		// With neither location given there is no request to build.
		if ((locationDamageCodeOpt == null) && (locationAsraOpt == null)) return "";
		StringBuffer buffer = new StringBuffer("<ewa-net-request>\n");
		buffer.append(commonOptions.toSubXML(optset));
		buffer.append("\t<action>\n");
		buffer.append("\t\t<set_file_locations>\n");
		if (locationDamageCodeOpt != null) {
			buffer.append("\t\t\t<damage_code_data_file>" + locationDamageCodeOpt.getXMLValueString() + "</damage_code_data_file>\n");
		}
		if (locationAsraOpt != null) {
			buffer.append("\t\t\t<asra_data_file>" + locationAsraOpt.getXMLValueString() + "</asra_data_file>\n");
		}
		String errXml = errFileOption.toSubXML(optset);
		// The error-file fragment is only written when non-empty, at the depth of the location
		// elements.
		if (errXml.length() > 0) buffer.append("\t\t\t" + errXml);

		buffer.append("\t\t</set_file_locations>\n");
		buffer.append("\t</action>\n");
		buffer.append("</ewa-net-request>\n");
		return buffer.toString();
	}

	private StartOptions() {
		// Options are copied from the sub-declarations first, so own options added next replace
		// any of the same name.
		super(new SubOptionDeclaration[]{commonOptions, errFileOption});
		addOption(new FormalOption[]{start, locationDamageCode, locationAsra});
	}

	public static StartOptions get() {
		return instance;
	}

	@Override
    public String toSubXML(OptionSet optset) {
		// Contributes nothing when used as a sub-declaration.
		return "";
	}
}
