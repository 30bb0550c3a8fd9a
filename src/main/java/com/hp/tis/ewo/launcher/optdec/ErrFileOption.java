/*
 * Supplies the optional error-file element shared by the request builders. A single instance
 * registers the err option, and toSubXML turns its value into an error_file element.
 */
package com.hp.tis.ewo.launcher.optdec;

import com.hp.tis.ewo.launcher.options.ActualOption;
import com.hp.tis.ewo.launcher.options.FormalOption;
import com.hp.tis.ewo.launcher.options.OptionSet;
import com.hp.tis.ewo.launcher.options.SubOptionDeclaration;

/**
 * The error file option
 */
public class ErrFileOption extends SubOptionDeclaration {
    
    // error file option
    public static final FormalOption errFile = new FormalOption("err", "error file", String.class, true, null);
    
    private static ErrFileOption instance = new ErrFileOption();

    private ErrFileOption() {
        addOption(errFile);

    }

    public static ErrFileOption get() {
        return instance;
    }
    
    @Override
	public String toSubXML(OptionSet optset) {
        // Returns an empty string, never null, when -err is absent; callers rely on this by
        // testing the result's length.
        ActualOption errFileOpt = optset.getOption(errFile.getName());
        //error file is optional
        return errFileOpt != null ? "<error_file>"+errFileOpt.getXMLValueString()+"</error_file>\n" : "";
    }
}
