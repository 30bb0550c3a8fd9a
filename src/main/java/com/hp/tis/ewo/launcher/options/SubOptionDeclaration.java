package com.hp.tis.ewo.launcher.options;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

/*
 * An OptionDeclaration represents the formal part of a C2:Option
 */

public abstract class SubOptionDeclaration {
	/**
	 * Keyed by option name, so an option added later replaces an inherited one with the same name.
	 */
	private Hashtable<String, FormalOption> map = new Hashtable<String, FormalOption>();


	/**
	 * The parents' options are copied at construction. Options added to a parent afterwards are
	 * not seen here.
	 */
	public SubOptionDeclaration(SubOptionDeclaration[] superDeclarations) {
		if (superDeclarations != null) {
			int length = superDeclarations.length;
			for (int i = 0; i < length; i++) {
				map.putAll(superDeclarations[i].map);
			}
		}
	}

	public SubOptionDeclaration() {
		this((OptionDeclaration[])null);
	}

	public SubOptionDeclaration(SubOptionDeclaration superDeclaration) {
		this(new SubOptionDeclaration[]{superDeclaration});
	}

	public void addOption(FormalOption opt) {
		map.put(opt.getName(), opt);
	}

	public void addOption(FormalOption[] opts) {
		int length = opts.length;
		for (int i = 0; i < length; i++) {
			addOption(opts[i]);
		}
	}

	public FormalOption getOption(String name) { return map.get(name); }

	/**
	 * Hashtable iteration order is unspecified, so usage text and default filling follow no fixed
	 * order.
	 */
	public Iterator<FormalOption> getOptionIterator() { return map.values().iterator(); }

	public abstract String toSubXML(OptionSet optionSet);

	/**
	 *  Checks, if the user has entered expected values to an option
	 *
	 * @return    true, if the declared sub-option is used as specified
	 */
	public boolean hasExpectedValuesSet(OptionSet optset) {return true;}

	/**
	 *  Returns an english readable string, which describes and outlines the usage of the sub-option
	 *
	 * @return    the usage description string
	 */
	public String usage() {
		StringBuffer buffer = new StringBuffer();
		Iterator<FormalOption> it = this.getOptionIterator();
		while(it.hasNext()) {
			FormalOption opt = it.next();
			// Optional options are wrapped in brackets, and the argument name is shown in angle
			// brackets when one exists.
			if (opt.isOptional())
				buffer.append("[");
			buffer.append("-" + opt.getName() + " ");
			String argumentName = opt.getArgumentName();
			if (argumentName != null && argumentName.length() > 0) {
				buffer.append("<" + opt.getArgumentName() + ">");
			}
			if (opt.isOptional())
				buffer.append("]");
			buffer.append(" ");
		}
		return buffer.toString();

	}

	/**
	 *  Splits a single line of parameters into the array.
	 *
	 * @param  line  the line or main data input string
	 * @return       String array containing the splitted parameters
	 */
	public static String[] line2Args(String line) {
		// Splits only on spaces and tabs, with no quoting. An argument containing a space becomes
		// two tokens.
		StringTokenizer tokenizer = new StringTokenizer( line, " \t" );
		String[] argv = new String[tokenizer.countTokens()];
		int i = 0;
		while( tokenizer.hasMoreTokens() ) {
			argv[i++] = tokenizer.nextToken();
		}
		return argv;
	}

}
