package com.hp.tis.ewo.ewanapi.api.listitems;

/**
 * Interface for an API list item. All API list items inherit from this interface.
 * Pre-defined formatters, checks and others can be forced to happen by using that interface.
 */
public interface IListItem
{
	/**
	 * To XML String.
	 * @param tabIndent		Number of tabulators to start with concerning this element.
	 * @return	The XML String representation of this list item.
	 */
	public String toXML(int tabIndent);
	
	/**
	 * Checks the format of the given values.
	 * <br><br><strong>INTERNAL API. DO NOT USE</strong>
	 */
	public void checkFormat() throws IllegalArgumentException;
}
