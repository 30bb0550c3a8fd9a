package com.hp.tis.ewo.clienttools.services.request.debugger;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.util.List;

import javax.swing.JDialog;

/**
 * This class is a Singleton to make sure only one instance of the Help Desk
 * Dialog can be instantiated. Furthermore, the real implementation of HelpDesk
 * dwelling behind this class shall be hidden again to avoid Help Desk Dialog
 * specific implementation details to leak through to this interface.
 * 
 */
public class HelpDeskImpl implements HelpDesk {

	/**
	 * Created on the first getInstance call and never replaced.
	 */
	private static HelpDeskImpl instance;

	/**
	 * holds a reference to the Help Desk Dialog
	 */
	private HelpDeskDialog helpDeskDialog;

	/**
	 * Constructor
	 */
	private HelpDeskImpl() {
		// Creating the wrapper also shows the dialog, because getInstance sets it visible.
		this.helpDeskDialog = HelpDeskDialog.getInstance();
	}

	/**
	 * Following the singleton pattern, this method allows getting the HelpDesk.
	 * 
	 * @return instance of HelpDesk
	 */
	public static HelpDesk getInstance() {
		// Always true, so the null branch below is never reached.
		boolean activated = true;
		if (activated) {
			if (instance == null) {
				instance = new HelpDeskImpl();
			}
			return instance;
		} else {
			return null;
		}
	}

	/**
	 * Make the dialog visible or hide it.
	 * 
	 * @param show
	 *            - true if the dialog shall be shown
	 */
	public void show(boolean show) {
		// Goes through the static instance; this is the same dialog as the helpDeskDialog field,
		// since only one HelpDeskImpl can exist.
		HelpDeskImpl.instance.helpDeskDialog.setVisible(show);
	}

	/**
	 * To set the entries in the cache, with all currently cached
	 * DebuggerCacheEntry objects. This method will replace all entries the cache
	 * table contains and set these new entries.
	 * 
	 * @param levelEntries - index 0 is the 1st Level Cache, index 1 is the 2nd Level Cache
	 */
	public void setCacheEntries(List<List<DebuggerCacheEntry>> levelEntries) {
		// Clearing first resets both levels to 0, so the table is rebuilt instead of appended to.
		helpDeskDialog.clearCache();
		int totalSize = 0;
		
		// levelEntries must hold at least two lists, the 1st level at index 0 and the 2nd at index
		// 1, or get throws.
		List<DebuggerCacheEntry> entries = levelEntries.get(0);
		for (DebuggerCacheEntry debuggerCacheEntry : entries) {
			helpDeskDialog.addCacheEntry(debuggerCacheEntry);
			// The sum of the entry sizes; for example, sizes 10, 20 and 5 give 35, which is shown
			// with an object count of 3.
			totalSize += debuggerCacheEntry.getSize();
		}
		helpDeskDialog.updateFirstLevelCache(totalSize, entries.size());
		
		// reset size in order to set the new value
		totalSize = 0;
		// Entries from both levels go into the same table, 1st level first.
		entries = levelEntries.get(1);
		for (DebuggerCacheEntry debuggerCacheEntry : entries) {
			helpDeskDialog.addCacheEntry(debuggerCacheEntry);
			totalSize += debuggerCacheEntry.getSize();
		}
		helpDeskDialog.updateSecondLevelCache(totalSize, entries.size());
	}

	/**
	 * Clear the cache table (e.g., clear content, set current size to 0 and current number of objects to 0)
	 */
	public void clearCache() {
		helpDeskDialog.clearCache();
	}

	/**
	 * Set the Help Desk to release all resources when it is closed. This is
	 * necessary because this instance is stored statically so this reference is
	 * not released by the garbage collector. As a consequence, the HelpDesk is
	 * also not released so in order to release the resources it is necessary
	 * explicitly define the HelpDesk to release its resources when it's closed.
	 */
	public void disposeOnClose() {
		// Takes effect only on the next close; until then, closing just hides the dialog.
		helpDeskDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * To update the request queue. All elements in the passed list are entries
	 * in the request queue
	 * 
	 * @param entries
	 *            - list of all elements in the queue
	 */
	public void updateRequestQueue(List<RequestEntry> entries) {
		helpDeskDialog.updateRequestQueue(entries);
	}

	/**
	 * To add a single request entry.
	 * 
	 * @param entry
	 *            - to be added to the request log
	 */
	public void addRequestLogEntry(RequestEntry entry) {
		helpDeskDialog.addRequestLogEntry(entry);
	}
	
	/***
	 * Sets the version number of the client communication layer
	 * 
	 * @param layer_vers - version number
	 */
	public void setClientCommunicationLayerVersion(String layer_vers) {
		helpDeskDialog.setClientCommunicationLayerVersion(layer_vers);
	}

	/**
	 * Set the static values of the first level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesFirstLevel(int maxSize) {
		helpDeskDialog.setStaticValuesFirstLevel(maxSize);
	}

	/**
	 * Set the static values of the second level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesSecondLevel(int maxSize) {
		helpDeskDialog.setStaticValuesSecondLevel(maxSize);
	}

	/**
	 * Sets the maximum value of the progressbar to show how many threads are
	 * running at the moment.
	 * 
	 * @param maxThreads - number of threads
	 */
	public void setStaticValuesRequestQueue(int maxThreads) {
		helpDeskDialog.setStaticValuesRequestQueue(maxThreads);
	}

	/**
	 * Sets the number of processed requests by hand.
	 * 
	 * @param number
	 *            - of processed requests that have already be finished and have
	 *            a result value.
	 */
	public void setProcessedRequests(int number) {
		helpDeskDialog.setProcessedRequests(number);
	}
	
	/***
	 * Updates the cache statistics
	 * 
	 * @param numberOfRequests - Number of requests
	 * @param hits - Number of hits
	 * @param misses - Number of misses
	 */
	public void updateCacheStatistics(int numberOfRequests, int hits, int misses) {
		helpDeskDialog.updateCacheStatistics(numberOfRequests, hits, misses);
	}

	/**
	 * Disposes the help desk dialog when this object gets garbage collected.
	 */
	@Override
	protected void finalize() {
		// Runs only if the instance becomes unreachable, which the static field prevents.
		helpDeskDialog.dispose();
	}

}
