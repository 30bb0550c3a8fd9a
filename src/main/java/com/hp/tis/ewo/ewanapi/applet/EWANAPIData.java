package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.ewanapi.api.listitems.IListItem;

import java.util.LinkedList;

/**
 * Container class for parsed XML data.<br/>
 * This includes:
 * <ul>
 * <li>Command line string</li>
 * <li>Application Id</li>
 * <li>List of parsed items</li>
 * </ul>
 */
public class EWANAPIData {
	private String commandLine;
	private String applicationID;
	/**
	 * Items keep their insertion order; the parser depends on getLastItem returning the most
	 * recently added operation.
	 */
	private LinkedList<IListItem> items = new LinkedList<IListItem>();
	
	/**
	 * Get the application id.
	 * @return Application id
	 */
	public String getApplicationID() {
		return applicationID;
	}
	/**
	 * Set application id.
	 * @param applicationID - Application Id
	 */
	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
	}
	
	/**
	 * Get the command line string.
	 * @return Command line string
	 */
	public String getCommandLine() {
		return commandLine;
	}
	/**
	 * Set the command line string.
	 * @param commandLine
	 */
	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	/**
	 * Add an item.
	 * @param item
	 */
	public void addItem(IListItem item) {
		items.addLast(item);
	}
	/**
	 * Get last added item.
	 * @return Last added item.
	 */
	IListItem getLastItem() {
		// Returns null when no item has been added yet; the parser uses this to reject an empty
		// items element.
		return (items.isEmpty() ? null : items.getLast());
	}
	
	/**
	 * Get list of all items.
	 * @return List of items.
	 */
	public IListItem[] getItems() {
		// Returns a new array on each call, and an empty array when there are no items.
		return items.toArray(new IListItem[items.size()]);
	}
}
