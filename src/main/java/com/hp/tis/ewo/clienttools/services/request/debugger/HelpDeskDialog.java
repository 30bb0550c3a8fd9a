package com.hp.tis.ewo.clienttools.services.request.debugger;

import com.hp.tis.ewo.clienttools.services.request.debugger.panels.CacheContentPage;
import com.hp.tis.ewo.clienttools.services.request.debugger.panels.CachePage;
import com.hp.tis.ewo.clienttools.services.request.debugger.panels.OverviewPage;
import com.hp.tis.ewo.clienttools.services.request.debugger.panels.RequestLogPage;
import com.hp.tis.ewo.clienttools.services.request.debugger.panels.RequestQueuePage;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;

/**
 * This dialog is the main help desk. It shows the debug views of the client
 * communication in tabs.
 * 
 */
public class HelpDeskDialog extends JDialog {
	
	private final String TITLE_SELF = "EWA net Client Comm Debug View";
	
	private final String TITLE_OVERVIEW = "Overview";
	
	private final String TITLE_CACHE = "Cache";
	
	private final String TITLE_CACHE_CONTENT = "Cache Content";
	
	private final String TITLE_REQUEST_QUEUE = "Request Queue";
	
	private final String TITLE_REQUEST_LOG = "Request Log";
	
	/**
	 * The single dialog, created lazily by getInstance and kept for the life of the class.
	 */
	private static HelpDeskDialog instance;
	
	private JTabbedPane tabPane;

	private OverviewPage overviewPage;

	private CachePage cachePage;

	private CacheContentPage cacheContentPage;

	private RequestQueuePage requestQueuePage;

	private RequestLogPage requestLogPage;

	/**
	 * Constructor
	 */
	private HelpDeskDialog() {
		// All pages and the tab pane are built here, so every field is non-null once construction
		// ends.
		initLayout();
	}

	/**
	 * Initiate the layout of this panel.
	 */
	private void initLayout() {
		// The pages must exist before they are added as tabs below.
		initComponents();
		
		this.tabPane.addTab(TITLE_OVERVIEW, this.overviewPage);
		// Mnemonic indexes follow the order of addTab; reordering the tabs means renumbering
		// these.
		this.tabPane.setMnemonicAt(0, KeyEvent.VK_O);

		this.tabPane.addTab(TITLE_CACHE, this.cachePage);
		this.tabPane.setMnemonicAt(1, KeyEvent.VK_C);

		this.tabPane.addTab(TITLE_CACHE_CONTENT, this.cacheContentPage);
		this.tabPane.setMnemonicAt(2, KeyEvent.VK_E);

		this.tabPane.addTab(TITLE_REQUEST_QUEUE, this.requestQueuePage);
		this.tabPane.setMnemonicAt(3, KeyEvent.VK_Q);

		this.tabPane.addTab(TITLE_REQUEST_LOG, this.requestLogPage);
		this.tabPane.setMnemonicAt(4, KeyEvent.VK_L);

		// Fixed size because the dialog is not resizable; pack() takes this as the preferred size.
		this.tabPane.setPreferredSize(new Dimension(600, 540));

		Container dlgContainer = getContentPane();
		dlgContainer.setLayout(new GridBagLayout());
		GridBagConstraints gbc = GridBagProvider.initGridBagConstraints();
		dlgContainer.add(this.tabPane, gbc);

		setTitle(TITLE_SELF);
		// Closing only hides the dialog, so the singleton can be shown again with its state
		// intact; HelpDesk.disposeOnClose switches this to dispose.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setResizable(false);
		pack();
		// A null argument centres the dialog on the screen; this must follow pack() so the final
		// size is known.
		setLocationRelativeTo(null);
	}

	/**
	 * Initiate the components of this panel.
	 */
	private void initComponents() {
		this.tabPane = new JTabbedPane();
		
		this.overviewPage = new OverviewPage();
		this.cacheContentPage = new CacheContentPage();
		this.cachePage = new CachePage();
		this.requestQueuePage = new RequestQueuePage();
		this.requestLogPage = new RequestLogPage();
	}
	
	/**
	 * Please use this method to get an instance of this class to ensure that
	 * only one instance is open.
	 * 
	 * @return an instance of the help desk dialog
	 */
	public static HelpDeskDialog getInstance() {
		// Lazy creation without synchronization; it relies on being called from one thread at a
		// time.
		if(instance == null) {
			instance = new HelpDeskDialog();
		}
		// Every call shows the dialog, including the first call made from HelpDeskImpl's
		// constructor.
		instance.setVisible(true);
		return instance;
	}

	/**
	 * Method to add a single entry of DebuggerCacheEntry in the cache table.
	 * 
	 * @param entry
	 *            - to be added in the cache table
	 */
	public void addCacheEntry(DebuggerCacheEntry entry) {
		this.cacheContentPage.addCacheEntry(entry);
	}
	
	/***
	 * Method that removes all entries in the cache content, and sets all
	 * current values of the cache to 0
	 */
	public void clearCache() {
		// Both cache levels share the one content table, so a single clear empties both.
		this.cacheContentPage.clearCache();
		
		// Resets the current size and object count of each level; the maximum sizes are left
		// unchanged.
		this.updateFirstLevelCache(0, 0);
		this.updateSecondLevelCache(0, 0);
	}
	
	/**
	 * Method used to add the current retrieved list from the RequestService into
	 * the table model.
	 * 
	 * @param entries
	 *            - all entries that are in the request queue at the moment
	 */
	public void updateRequestQueue(List<RequestEntry> entries) {
		this.requestQueuePage.updateRequestQueue(entries);
	}
	
	/**
	 * Method used to add a request entry to the request log queue.
	 * 
	 * @param entry
	 *            - to be added
	 */
	public void addRequestLogEntry(RequestEntry entry) {
		this.requestLogPage.addRequestLogEntry(entry);
	}
	
	/***
	 * To set the version number of the client communication layers
	 * 
	 * @param layer_vers - The version number
	 */
	public void setClientCommunicationLayerVersion(String layer_vers) {
		this.overviewPage.setClientCommunicationLayerVersion(layer_vers);
	}
	
	/**
	 * Set the static values of the first level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesFirstLevel(int maxSize) {
		this.cachePage.setStaticValuesFirstLevel(maxSize);
	}

	/**
	 * Set the static values of the second level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesSecondLevel(int maxSize) {
		this.cachePage.setStaticValuesSecondLevel(maxSize);
	}

	/**
	 * Method which updates the view of current values of the 1st level cache.
	 * Current values like current size and number of objects are updated directly
	 * in the progress bar and displayed in the number label.
	 * 
	 * @param firstLevelSizeUsed
	 * @param firstLevelObjectCount
	 */
	public void updateFirstLevelCache(int firstLevelSizeUsed, int firstLevelObjectCount) {
		this.cachePage.updateFirstLevelCache(firstLevelSizeUsed, firstLevelObjectCount);
	}

	/**
	 * Method which updates the view of current values of the 2nd level cache.
	 * Current values like current size and number of objects are updated directly
	 * in the progress bar and displayed in the number label.
	 * 
	 * @param secondLevelSizeUsed
	 * @param secondLevelObjectCount
	 */
	public void updateSecondLevelCache(int secondLevelSizeUsed, int secondLevelObjectCount) {
		this.cachePage.updateSecondLevelCache(secondLevelSizeUsed, secondLevelObjectCount);
	}

	/**
	 * Sets the maximum value of the progressbar to show how many threads are
	 * running at the moment.
	 * 
	 * @param maxThreads - number of threads
	 */
	public void setStaticValuesRequestQueue(int maxThreads) {
		this.requestQueuePage.setStaticValuesRequestQueue(maxThreads);
	}

	/***
	 * Updates the cache statistics
	 * 
	 * @param numberOfRequests - Number of requests
	 * @param hits - Number of hits
	 * @param misses - Number of misses
	 */
	public void updateCacheStatistics(int numberOfRequests, int hits, int misses) {
		this.cachePage.updateCacheStatistics(numberOfRequests, hits, misses);
	}
	
	/**
	 * Sets the number of processed requests by hand.
	 * 
	 * @param number
	 *            - of processed requests that have already be finished and have
	 *            a result value.
	 */
	public void setProcessedRequests(int number) {
		this.requestQueuePage.setProcessedRequests(number);
	}

}
