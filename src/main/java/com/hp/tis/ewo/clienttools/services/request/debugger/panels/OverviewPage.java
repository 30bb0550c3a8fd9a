/*
 * Shows the client's Java runtime version and live heap figures as caption/value label pairs in a
 * two-column grid. The constructor creates the labels and fills in the runtime text once from
 * system properties. It then starts a background thread that, every half second, queues a heap
 * refresh onto the event dispatch thread. Heap numbers are raw byte counts from Runtime, shown
 * without units.
 */
package com.hp.tis.ewo.clienttools.services.request.debugger.panels;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.GridBagProvider;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class OverviewPage extends javax.swing.JPanel {

	private final String JAVA_RUNTIME_VERSION = "Java Runtime version:";
	private final String CLIENT_MAXIMUM_HEAP = "Client Maximum Heap:";
	private final String AVAILABLE_HEAP = "Available Heap:";
	private final String HEAP_USAGE = "Heap Usage:";

	private javax.swing.JLabel L_runtime_vers;
	private javax.swing.JLabel L_heap_max;
	private javax.swing.JLabel L_heap_avail;
	private javax.swing.JLabel L_heap_used;

	private javax.swing.JLabel L_V_layer_vers;

	private javax.swing.JLabel L_V_runtime_vers;
	private javax.swing.JLabel L_V_heap_max;
	private javax.swing.JLabel L_V_heap_avail;
	private javax.swing.JLabel L_V_heap_used;

	public OverviewPage() {
		this.initLayout();
	}

	private void initLayout() {

		initComponents();

		GridBagConstraints gbc;

		/* layout */
		setLayout(new java.awt.GridBagLayout());

		// layout: client runtime information group
		gbc = GridBagProvider.initGridBagConstraints();
		// Each row first moves down one gridy and resets gridx to 0, so captions land in column 0
		// and values in column 1.
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridx = 0;

		add(L_runtime_vers, gbc);
		gbc.gridx++;
		add(L_V_runtime_vers, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		add(L_heap_max, gbc);
		gbc.gridx++;
		add(L_V_heap_max, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		add(L_heap_avail, gbc);
		gbc.gridx++;
		add(L_V_heap_avail, gbc);

		gbc.gridx = 0;
		gbc.gridy++;
		add(L_heap_used, gbc);
		gbc.gridx++;
		add(L_V_heap_used, gbc);
	}

	private void initComponents() {

		L_runtime_vers = new JLabel(JAVA_RUNTIME_VERSION);
		L_heap_max = new JLabel(CLIENT_MAXIMUM_HEAP);
		L_heap_avail = new JLabel(AVAILABLE_HEAP);
		L_heap_used = new JLabel(HEAP_USAGE);

		L_V_layer_vers = new JLabel("-");

		L_V_runtime_vers = new JLabel("-");
		L_V_heap_max = new JLabel("-");
		L_V_heap_avail = new JLabel("-");
		L_V_heap_used = new JLabel("-");

		L_V_runtime_vers.setText(System.getProperty("java.version") + " (VM "
				+ System.getProperty("java.vm.version") + ") from "
				+ System.getProperty("java.vendor"));

		// This is created after the value labels so that update() never writes to a null label.
		// Its daemon thread does not keep the JVM running.
		new HeapStatsUpdater();
	}

	public void setClientCommunicationLayerVersion(String layer_vers) {
		L_V_layer_vers.setText(layer_vers);
	}

	/**
	 * Creating an instance is enough to begin polling, because the constructor starts its own
	 * named daemon thread.
	 */
	private class HeapStatsUpdater implements Runnable {

		public HeapStatsUpdater() {
			Thread thread = new Thread(this);
			thread.setName("RequestHeapStats");
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			while (true) {
				// The labels are set on the event dispatch thread that paints them.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						update();
					}
				});
				try {
					// The thread polls every 500 ms. An interrupt during the sleep is the only way
					// the loop and the thread end.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * Max is the ceiling the heap may grow to, and free is unused space within the current
		 * heap. Used is the current heap minus free: for example, 268435456 total and 100000000
		 * free shows 168435456.
		 */
		private void update() {
			long heapSize = Runtime.getRuntime().totalMemory();
			long heapMaxSize = Runtime.getRuntime().maxMemory();
			long heapFreeSize = Runtime.getRuntime().freeMemory();

			L_V_heap_max.setText(heapMaxSize + "");
			L_V_heap_avail.setText(heapFreeSize + "");
			L_V_heap_used.setText((heapSize - heapFreeSize) + "");
		}
	}
}
