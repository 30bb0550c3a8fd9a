package com.hp.tis.ewo.clienttools.connectivity.http;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A small dialog used to start and stop recording of the connectivity layer.
 */
public class ConnectionRecorderControl extends JFrame {

	/**
	 * Text visualized by the recordButton when capturing is not active.
	 */
	private static final String RECORD_TEXT = "Record";
	/**
	 * Text visualized by the recordButton when capturing is active.
	 */
	private static final String STOP_TEXT = "Stop";
	/**
	 * Text visualized when showing the checkPointButton button plus the current check point id.
	 */
	private static final String CHECKPOINT_ID_TEXT = "CheckPoint #";
	
	/**
	 * Content pane holding both buttons.
	 */
	private JPanel jContentPane = null;
	/**
	 * Toggle button used to enable and disable recording of the current
	 * connection layer.
	 */
	private JButton recordButton = null;

	private JButton checkPointButton = null;

	/**
	 * local object pointer.
	 */
	private ConnectionRecorderControl me = this;
	
	/**
	 * Recording object used to query and connect to the recording functionality.
	 */
	private final ConnectionRecorder recorder;

	/**
	 * Constructor for ConnectionRecorderControl.
	 */
	public ConnectionRecorderControl(final ConnectionRecorder recorder) {
		super();
		this.recorder = recorder;	
		// Order matters: initialize builds both buttons before init reads their state.
		initialize();
	}

	/*
	 * This method initializes this
	 */
	private void initialize() {
		setContentPane(getJContentPane());
		setTitle("EWA net Recording");
		setName("recordingFrame");
		setResizable(false);
		init();
		pack();
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			// Both buttons are created here, so init and the listeners may use the fields without
			// null checks.
			jContentPane.add(getRecordButton(), java.awt.BorderLayout.WEST);
			jContentPane.add(getTransactionButton(),
					java.awt.BorderLayout.EAST);
		}
		return jContentPane;
	}

	/**
	 * This method initializes recordButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRecordButton() {
		if (recordButton == null) {
			recordButton = new JButton();
			recordButton.setName("recordButton");
			recordButton.setSelected(false);
			recordButton.setToolTipText("Press this button to start or stop recording / capturing of EWA net transmission");
			// Placeholder text; init replaces it before the frame is shown.
			recordButton.setText("Button Text");
			recordButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// Acts as a toggle based on the recorder state, not on the button label, so
					// external start and stop stay consistent.
					if (recorder.isRecording()) {
						recorder.stopRecording();
						recordButton.setText(RECORD_TEXT);
						checkPointButton.setEnabled(false);
					} else {
						JFileChooser fc = new JFileChooser();
						fc.setDialogTitle("Select recording file");
						fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
						fc.setMultiSelectionEnabled(false);
						// Cancelling the dialog leaves recording off and the buttons unchanged.
						if (fc.showSaveDialog(me) == JFileChooser.APPROVE_OPTION) {
							recorder.startRecording(fc.getSelectedFile());
							// startRecording reports failure only by leaving the stream null, so
							// the state is checked again before changing the buttons.
							if (recorder.isRecording()) {
								recordButton.setText(STOP_TEXT);

								// Shows 0, since startRecording resets the id for the new file.
								checkPointButton.setText(CHECKPOINT_ID_TEXT + recorder.getCurrentCheckPointId());
								checkPointButton.setEnabled(true);
							}
						}
					}
				}
			});
		}
		return recordButton;
	}

	/**
	 * This method initializes transactionButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getTransactionButton() {
		if (checkPointButton == null) {
			checkPointButton = new JButton();
			checkPointButton.setName("transactionButton");
			checkPointButton.setSelected(false);
			checkPointButton.setToolTipText("Press this button to increase the transaction id");
			checkPointButton.setText(CHECKPOINT_ID_TEXT + recorder.getCurrentCheckPointId());
			checkPointButton.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {                    
					// The id can also be increased while recording is stopped; the new value is
					// written with later requests.
					recorder.incrementCurrentCheckPointId();					
					checkPointButton.setText(CHECKPOINT_ID_TEXT + recorder.getCurrentCheckPointId());
				}
			});
		}
		return checkPointButton;
	}

	// --------------------------------------------------------------
	// Functionality
	// --------------------------------------------------------------
	
	/**
	 * Sets the button states according to the current recording state.
	 */
	private void init() {
		if (recorder.isRecording()) {
			recordButton.setText(STOP_TEXT);
			checkPointButton.setEnabled(true);
		} else {
			recordButton.setText(RECORD_TEXT);
			checkPointButton.setEnabled(false);
		}
	}
}
