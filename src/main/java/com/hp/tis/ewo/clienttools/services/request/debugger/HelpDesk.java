package com.hp.tis.ewo.clienttools.services.request.debugger;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.util.List;

/**
 * This interface defines all possible methods to communicate with the
 * HelpDeskDialog.
 * 
 */
public interface HelpDesk {
	
	/**
	 * To set the entries in the cache, with all currently cached
	 * DebuggerCacheEntry objects. This method will replace all entries the cache
	 * table contains and set these new entries.
	 * 
	 * @param levelEntries - index 0 is the 1st Level Cache, index 1 is the 2nd Level Cache
	 */
	void setCacheEntries(List<List<DebuggerCacheEntry>> levelEntries);
	
	/**
	 * To update the request queue. All elements in the passed list are entries
	 * in the request queue
	 * 
	 * @param entries
	 *            - list of all elements in the queue
	 */
	void updateRequestQueue(List<RequestEntry> entries);

	/**
	 * To add a single request entry.
	 * 
	 * @param entry
	 *            - to be added to the request log
	 */
	void addRequestLogEntry(RequestEntry entry);
	
	/***
	 * Sets the version number of the client communication layer
	 * 
	 * @param layer_vers - version number
	 */
	void setClientCommunicationLayerVersion(String layer_vers);
	
	/**
	 * Set the static values of the first level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	void setStaticValuesFirstLevel(int maxSize);
	
	/**
	 * Sets the count of requests that have finished and have a result; it is shown on the request
	 * queue tab.
	 */
	void setProcessedRequests(int number);
	
	/**
	 * Shows the request, hit and miss counts on the cache tab; the implementation uses the request
	 * count as the bar maximum and the hit count as its value.
	 */
	void updateCacheStatistics(int numberOfRequests, int hits, int misses);
	
	/**
	 * Set the static values of the second level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	void setStaticValuesSecondLevel(int maxSize);
	
	/**
	 * Sets the request queue progress bar maximum, which is the number of threads.
	 */
	void setStaticValuesRequestQueue(int maxThreads);

	/**
	 * Empties the cache content table and sets the current size and object count of both cache
	 * levels to 0.
	 */
	void clearCache();

	/**
	 * Makes closing the dialog dispose it rather than hide it.
	 */
	void disposeOnClose();

	/**
	 * true makes the dialog visible, false hides it.
	 */
	void show(boolean show);
}
