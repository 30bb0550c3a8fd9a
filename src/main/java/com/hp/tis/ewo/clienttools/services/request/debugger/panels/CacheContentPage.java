package com.hp.tis.ewo.clienttools.services.request.debugger.panels;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.CacheInfoModel;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * This class creates the JPanel to be seen in the cache content tab.
 * 
 */
public class CacheContentPage extends JPanel {
	
	/**
	 * Title of the border around the table.
	 */
	private final String CACHE = "Cache";
	
	private JScrollPane scroller1;

	private JTable table1st;
	
	private CacheInfoModel model1;

	/**
	 * Constructor
	 */
	public CacheContentPage() {
		initLayout();
	}

	/**
	 * Initiate the layout of this panel.
	 */
	private void initLayout() {
		initComponents();

		this.scroller1.setBorder(BorderFactory.createTitledBorder(CACHE));
		this.scroller1.setViewportView(this.table1st);
		// One row at a time, and whole rows only.
		this.table1st.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.table1st.setColumnSelectionAllowed(false);

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = GridBagProvider.initGridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		add(this.scroller1, gbc);
	}

	/**
	 * Initiate the components of this panel.
	 */
	private void initComponents() {
		scroller1 = new JScrollPane();
		
		// The model has to exist before the table that displays it.
		model1 = new CacheInfoModel();
		
		table1st = new JTable(model1);
		
		// Column indexes 0 to 3 must exist in CacheInfoModel, or getColumn throws.
		table1st.getColumnModel().getColumn(0).setPreferredWidth(20);
		table1st.getColumnModel().getColumn(1).setPreferredWidth(200);
		table1st.getColumnModel().getColumn(2).setPreferredWidth(60);
		table1st.getColumnModel().getColumn(3).setPreferredWidth(15);
	}

	/**
	 * Method used to add a single cache object entry into the cache table model.
	 * 
	 * @param entry
	 *            - to be added to the cache table model.
	 */
	public void addCacheEntry(DebuggerCacheEntry entry) {
		// Used for entries from both cache levels; every entry goes into the same model.
		this.model1.insertEntry(entry);
	}
	
	/***
	 * Method that removes all entries in the cache content table.
	 */
	public void clearCache() {
		model1.clearCache();
	}

}
