package com.hp.tis.ewo.clienttools.services.request.debugger.panels;

import com.hp.tis.ewo.clienttools.ServiceFactory;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This class is used to set up a tab for the Help Desk Dialog which should
 * represent the cache status in general.
 * 
 */
public class CachePage extends JPanel {
	
	private final String ALL_LEVEL = "Cache";
	
	private final String NUMBER_REQ = "Number of Requests:";
	
	private final String HITS = "Hits:";
	
	private final String MISSES = "Misses:";
	
	private final String FIRST_LEVEL = "1st Level Memory Cache";
	
	private final String SECOND_LEVEL = "2nd Level Disk Cache";
	
	private final String MAX_SIZE = "Maximum Size:";
	
	private final String NUMBER_OBJ = "Number of Objects:";
	
	private final String CURRENT_SIZE = "Current Size:";

	private final String CLEAR = "Clear Cache";
	
	private final String RESET = "Reset Statistics";
	
	private JPanel panel0;

	private JPanel panel1;

	private JPanel panel2;

	private JPanel panel3;

	private JButton btn_clear;
	
	private JButton btn_reset;
	
	private JProgressBar bar_1_objects;
	
	private JProgressBar bar_2_objects;

	private JLabel L_1_num_req;

	private JLabel L_1_hits;

	private JLabel L_1_misses;
	
	private JProgressBar bar_1_hits;

	private JLabel L_V_1_num_req;

	private JLabel L_V_1_hits;

	private JLabel L_V_1_misses;

	private JLabel L_1_max_size;

	private JLabel L_1_curr_obj_size;

	private JLabel L_1_num_obj;

	private JLabel L_2_max_size;

	private JLabel L_2_curr_size;

	private JLabel L_2_num_obj;

	private JLabel L_V_1_max_size;

	private JLabel L_V_1_curr_obj_size;

	private JLabel L_V_1_num_obj;

	private JLabel L_V_2_max_size;

	private JLabel L_V_2_curr_size;

	private JLabel L_V_2_num_obj;

	/**
	 * Constructor
	 */
	public CachePage() {
		initLayout();
		// The listeners reference the buttons, so the layout, which creates them, must run first.
		initActions();
	}

	/**
	 * Initiate the layout of this panel.
	 */
	private void initLayout() {
		initComponents();
		panel0.setBorder(BorderFactory.createTitledBorder(ALL_LEVEL));
		panel1.setBorder(BorderFactory.createTitledBorder(FIRST_LEVEL));
		panel2.setBorder(BorderFactory.createTitledBorder(SECOND_LEVEL));

		setLayout(new GridBagLayout());
		GridBagConstraints gbc = GridBagProvider.initGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(panel0, gbc);
		// Stacks the three cache panels and then the button row, one grid row each.
		gbc.gridy++;
		add(panel1, gbc);
		gbc.gridy++;
		add(panel2, gbc);
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		add(panel3, gbc);

		panel0.setLayout(new GridBagLayout());
		gbc = GridBagProvider.initGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		// Starts panel0 at row 1, so it has no component in row 0.
		gbc.gridy++;
		panel0.add(L_1_num_req, gbc);
		gbc.gridx++;
		// Value labels are right-aligned in column 1; the anchor goes back to WEST before the next
		// caption.
		gbc.anchor = GridBagConstraints.EAST;
		panel0.add(L_V_1_num_req, gbc);
		gbc.anchor = GridBagConstraints.WEST;
		
		gbc.gridx = 0;
		gbc.gridy++;
		panel0.add(L_1_hits, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel0.add(L_V_1_hits, gbc);
		gbc.anchor = GridBagConstraints.WEST;
		
		gbc.gridx = 0;
		gbc.gridy++;
		panel0.add(L_1_misses, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel0.add(L_V_1_misses, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy++;
		// The progress bar spans both columns, under the caption and value columns.
		gbc.gridwidth = 2;
		panel0.add(bar_1_hits, gbc);
		gbc.gridwidth = 1;

		panel1.setLayout(new GridBagLayout());
		gbc = GridBagProvider.initGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		panel1.add(L_1_max_size, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel1.add(L_V_1_max_size, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy++;
		panel1.add(L_1_curr_obj_size, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel1.add(L_V_1_curr_obj_size, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;		
		gbc.gridx = 0;
		gbc.gridy++;
		panel1.add(L_1_num_obj, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel1.add(L_V_1_num_obj, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;		
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		panel1.add(bar_1_objects, gbc);
		gbc.gridwidth = 1;

		panel2.setLayout(new GridBagLayout());
		gbc = GridBagProvider.initGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		
		panel2.add(L_2_max_size, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel2.add(L_V_2_max_size, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy++;
		panel2.add(L_2_curr_size, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel2.add(L_V_2_curr_size, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;		
		gbc.gridx = 0;
		gbc.gridy++;
		panel2.add(L_2_num_obj, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		panel2.add(L_V_2_num_obj, gbc);
		
		gbc.anchor = GridBagConstraints.WEST;		
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		panel2.add(bar_2_objects, gbc);
		gbc.gridwidth = 1;

		panel3.setLayout(new GridBagLayout());
		gbc = GridBagProvider.initGridBagConstraints();
		// Zero insets keep the two buttons next to each other with no gap.
		gbc.insets = new Insets(0, 0, 0, 0);
		panel3.add(btn_clear, gbc);
		gbc.gridx++;
		panel3.add(btn_reset, gbc);
	}

	/**
	 * Initiate the components of this panel.
	 */
	private void initComponents() {
		panel0 = new JPanel();
		panel1 = new JPanel();
		panel2 = new JPanel();
		panel3 = new JPanel();

		btn_clear = new JButton(CLEAR);
		btn_reset = new JButton(RESET);
		
		bar_1_objects = new JProgressBar();
		
		bar_1_hits = new JProgressBar();

		bar_2_objects = new JProgressBar();

		L_1_num_req = new JLabel(NUMBER_REQ);
		L_1_hits = new JLabel(HITS);
		L_1_misses = new JLabel(MISSES);

		L_1_max_size = new JLabel(MAX_SIZE);
		L_1_curr_obj_size = new JLabel(CURRENT_SIZE);
		L_1_num_obj = new JLabel(NUMBER_OBJ);

		L_2_max_size = new JLabel(MAX_SIZE);
		L_2_curr_size = new JLabel(CURRENT_SIZE);
		L_2_num_obj = new JLabel(NUMBER_OBJ);

		// All value labels start at "0" until the first update.
		L_V_1_num_req = new JLabel("0");
		L_V_1_hits = new JLabel("0");
		L_V_1_misses = new JLabel("0");
		
		L_V_1_max_size = new JLabel("0");
		L_V_1_curr_obj_size = new JLabel("0");
		L_V_1_num_obj = new JLabel("0");

		L_V_2_max_size = new JLabel("0");
		L_V_2_curr_size = new JLabel("0");
		L_V_2_num_obj = new JLabel("0");
	}

	/**
	 * Method used to add the missing Action Listener
	 * components.
	 */
	public void initActions() {
		btn_clear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The service call runs off the event thread so the GUI stays responsive; the
				// label and bar updates from this thread are Swing calls off the event thread.
				Thread t = new Thread() {
					@Override
					public void run() {
						// Clears the request service cache, then the view is reset to match.
						new ServiceFactory().getRequestService(null, null).clearCache();
						updateFirstLevelCache(0, 0);
						updateSecondLevelCache(0, 0);
					}
				};
				t.start();
			}
		});
		
		btn_reset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Thread t = new Thread() {
					@Override
					public void run() {
						// Resets the statistics counters; the view then shows 0 requests, hits and
						// misses.
						new ServiceFactory().getRequestService(null, null).resetCacheStatistics();
						updateCacheStatistics(0, 0, 0);
						// Also sets the 2nd level size and object count to 0, even though the
						// cache itself was not cleared.
						updateSecondLevelCache(0, 0);
					}
				};
				t.start();
			}
		});
	}

	/**
	 * Set the static values of the first level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesFirstLevel(int maxSize) {
		this.L_V_1_max_size.setText(String.valueOf(maxSize));
		// The bar maximum is the level's maximum size; updateFirstLevelCache later sets the used
		// size as the bar value.
		this.bar_1_objects.setMaximum(maxSize);
	}

	/**
	 * Set the static values of the second level cache, e.g., the maximum size of
	 * this cache.
	 * 
	 * @param maxSize
	 */
	public void setStaticValuesSecondLevel(int maxSize) {
		this.L_V_2_max_size.setText(String.valueOf(maxSize));
		this.bar_2_objects.setMaximum(maxSize);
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
		// Values above the bar maximum fill the bar fully, since JProgressBar limits the value to
		// its range.
		this.bar_1_objects.setValue(firstLevelSizeUsed);
		this.L_V_1_curr_obj_size.setText(String.valueOf(firstLevelSizeUsed));
		this.L_V_1_num_obj.setText(String.valueOf(firstLevelObjectCount));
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
		this.bar_2_objects.setValue(secondLevelSizeUsed);
		this.L_V_2_curr_size.setText(String.valueOf(secondLevelSizeUsed));
		this.L_V_2_num_obj.setText(String.valueOf(secondLevelObjectCount));
	}

	/***
	 * Updates the cache statistics
	 * 
	 * @param numberOfRequests - Number of requests
	 * @param hits - Number of hits
	 * @param misses - Number of misses
	 */
	public void updateCacheStatistics(int numberOfRequests, int hits, int misses) {
		L_V_1_num_req.setText(String.valueOf(numberOfRequests));
		L_V_1_hits.setText(String.valueOf(hits));
		L_V_1_misses.setText(String.valueOf(misses));
		
		// The bar shows hits out of all requests; for example, 100 requests with 25 hits fill
		// a quarter of the bar.
		bar_1_hits.setMaximum(numberOfRequests);
		bar_1_hits.setValue(hits);
	}

}
