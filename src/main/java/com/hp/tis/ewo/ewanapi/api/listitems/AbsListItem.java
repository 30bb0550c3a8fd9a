package com.hp.tis.ewo.ewanapi.api.listitems;

/**
 * This is an abstract list item. Each list item should inherit from this class.
 * This class is internal to the project and should only be used within this package.
 */
public abstract class AbsListItem implements IListItem
{
	
	/**
	 * To XML String must be implemented by any List Item.
	 */
	public abstract String toXML(int tabIndent);
	
	/**
	 * Check format method must be implemented by any List Item.
	 * @throws IllegalArgumentException		If  one of the arguments is illegal.
	 */
	public abstract void checkFormat() throws IllegalArgumentException;
	
	/**
	 * Utility method to create a number of tabulators according to the given number.
	 * @param tabIndent		The number of tabulators to return as a string.
	 * @return				A string with the number of tabulators as specified with the argument.
	 */
	protected String getTabIndex(int tabIndent) {
		// Zero or a negative tabIndent leaves the loop unrun and returns an empty string; 2 gives
		// two tab characters.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < tabIndent; i++) 
			buff.append("\t");
		return buff.toString();
	}
	
	/**
	 * Utility method to escape all characters that need to be escaped when creating the XML result.
	 * <br><br><strong>Special treatment of the German Umlaut characters is not considered here.</strong>
	 * @param toBeFormatted	The string to parse and format.
	 * @return				The parsed String. All relevant characters are escaped. If toBeFormatted == null or zero size, it is returned as it is.
	 */
	protected String getXMLString(String toBeFormatted) {
		
		// If toBeFormatted is null or of zero length, return directly.
		if (toBeFormatted == null || toBeFormatted.length() == 0)
			return toBeFormatted;
		
		StringBuffer val = new StringBuffer();
		// Each input char is looked at once, so the '&' inside a produced entity is never escaped
		// again: "a<b&c" becomes "a&lt;b&amp;c". Quotes and apostrophes are copied unchanged.
		for (int i = 0; i < toBeFormatted.length(); i++) {
			if (toBeFormatted.charAt(i) == '&') {
				val.append("&amp;");		
			} else if (toBeFormatted.charAt(i) == '<') {
				val.append("&lt;");		
			} else if (toBeFormatted.charAt(i) == '>') {
				val.append("&gt;");		
			// If none of above conditions are met, just append the original char.
			} else {
				val.append(toBeFormatted.charAt(i));
			}
		}
		return val.toString();
	}
}
