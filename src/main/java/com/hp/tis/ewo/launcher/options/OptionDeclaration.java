package com.hp.tis.ewo.launcher.options;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;

import java.util.ArrayList;
import java.util.List;

/*
 * An OptionDeclaration represents the formal part of a C2:Option
 * An OptionDeclaration is the implementation of the command of the command line parameters
 * The OptionDeclaration list is a list of all possible command. One command of this list is used.
 * This command is then converted into a XML string.
 */


public abstract class OptionDeclaration extends SubOptionDeclaration {

	/**
	 * Holds every declaration in construction order. OptionSet tries them in this order, and the
	 * first that fits wins.
	 */
	static private List<OptionDeclaration> declarations = new ArrayList<OptionDeclaration>();

	public OptionDeclaration(SubOptionDeclaration[] superDeclarations) {
		super(superDeclarations);
		declarations.add(this);
	}

	public OptionDeclaration() {
		this((SubOptionDeclaration[])null);
	}

	public OptionDeclaration(SubOptionDeclaration superDeclaration) {
		this(new SubOptionDeclaration[]{superDeclaration});
	}

    public static List<OptionDeclaration> getDeclarations() {
    	return declarations;
    }

    public abstract String toXML(OptionSet optionSet, IListItem[] items);

	/**
	 * Concatenates each item's XML at the given indent. A null or empty array gives "".
	 */
	public String toXML(IListItem[] items,
			int tabIndex) {
		StringBuffer buff = new StringBuffer();
		if (items != null && items.length > 0) {
			for (int i = 0; i < items.length; i++) {
				buff.append(items[i].toXML(tabIndex));
			}
		}
		return buff.toString();
	}
}
