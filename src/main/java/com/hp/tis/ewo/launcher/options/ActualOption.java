/*
 * Pairs a FormalOption with the raw text parsed for it from the command line; the text is null for
 * options that take no argument. The accessors give null-tolerant views of that text, and
 * getXMLValueString gives the escaped form that StartOptions puts into request elements. Only
 * classes in this package can create instances, which OptionSet does while parsing.
 */
package com.hp.tis.ewo.launcher.options;

import java.nio.charset.Charset;

/*
 * An ActualOption argument represents the occurrence of an C2:OptionArgument within the argument list.
 */

public class ActualOption {
	private FormalOption formalOption;
	private String valueStr;

	ActualOption(FormalOption formalOption, String valueStr) {
		this.formalOption = formalOption;
		this.valueStr = valueStr;
	}
	public String getName() { return formalOption.getName(); }
	public FormalOption getFormalOption() { return formalOption; }
	public String getValueString() { return valueStr; }
	/**
	 * A null value becomes "", e.g. for a flag such as start.
	 */
	public String getValueOrEmptyString() { String val = getValueString(); return val!=null?val:""; }
	public String getValueOrDefaultString(String defaultStr) { String val = getValueString(); return val!=null?val:defaultStr; }
	public void   setValueString(String val) {valueStr = val; }


	/**
	 * Escapes only &, < and >; quotes pass through unchanged. For example, "a<b&c" becomes
	 * "a&lt;b&amp;c".
	 */
	public String getXMLValueString() {

		// Goes through the empty-string view, so a null value escapes to "".
		String toBeFormatted = this.getValueOrEmptyString();
		// An empty value is returned as it is, with no buffer built.
		if (toBeFormatted.length() == 0) return toBeFormatted;

		StringBuffer val = new StringBuffer();

		for ( int i = 0; i < toBeFormatted.length(); i++ ) {
			if (toBeFormatted.charAt(i) == '&') {
				val.append("&amp;");
				}
			else if (toBeFormatted.charAt(i) == '<') {
				val.append("&lt;");
				}
			else if (toBeFormatted.charAt(i) == '>') {
				val.append("&gt;");
				}
			else {
				val.append(toBeFormatted.charAt(i));
				}
			}
		return val.toString();
	}

	/**
	 * Prints the escaped and the raw form of a sample value holding umlauts and the characters
	 * ;<>, then the default encoding and the available charsets.
	 */
	public static void main(String[] args) {
		// The null is cast to FormalOption, so the single-option constructor runs and wraps it in
		// a one-element array.
		FormalOption formalOption = new FormalOption("Test", "Test", String.class, true, "Hallo",(FormalOption) null);
		ActualOption opt = new ActualOption(formalOption, "Willi M\u00FCller Dies ist das Haus des Nikolaus und ein wenig Umlaut: \u00C4\u00D6\u00DC ?;<>");
		System.out.println("Option nach XML: " + opt.getXMLValueString() + "\n");
		System.out.println("Option nach XML: " + opt.getValueString() + "\n");
		System.out.println("file.encoding" + System.getProperty("file.encoding") + "\n");
		System.out.println(Charset.availableCharsets());
	}


}
