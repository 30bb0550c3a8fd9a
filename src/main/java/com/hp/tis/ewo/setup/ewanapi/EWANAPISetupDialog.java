/*
 * Modal Swing dialog that installs, updates or uninstalls a client application and its
 * configuration in a target directory. The constructor runs three phases in a fixed order. init
 * parses the positional arguments and reads a server ini file, setContext builds the shared
 * SetupContext from that result, and run builds and shows the window. The Next button checks that
 * the target directory is writable (falling back to the user home) and whether the installed
 * executable is locked (which sets a stage directory). It then runs the SetupController's four
 * steps on a worker thread in the selected mode. Fields such as context, installMode, success,
 * isUpdate and isEnforcedUpdate are shared between the event handlers and that worker thread.
 */
package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.clienttools.ClientDetector;
import com.hp.tis.ewo.clienttools.MultiLabel;
import com.hp.tis.ewo.clienttools.services.CurrentClientUserIdService;
import com.hp.tis.ewo.common.win32.AccessDeniedException;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.FileDownloader;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.IniFile;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;
import com.hp.tis.ewo.setup.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The constructor does all the work, including setVisible(true) on this modal dialog, so creating
 * an instance blocks the caller until the dialog is hidden or the JVM exits.
 */
public class EWANAPISetupDialog extends JDialog {
	protected static final String RESOURCE_BUNDLE_NAME = "coreClient_Res";
	/**
	 * Only the initial value reaches the SetupContext constructor; afterwards the radio handlers
	 * update it, and the install thread re-derives it from the radio selection before use.
	 */
	protected int installMode = SetupContext.INSTALLMODE_INSTALL;
	protected ImageIcon icon = null;
	protected SetupController controller = null;
	protected SetupContext context = null;
	/**
	 * Starts true and is assigned only from step results in the install loop; once a step returns
	 * false, no later step runs.
	 */
	protected boolean success = true;
	private GridBagLayout grdToplevel = new GridBagLayout();
	private JPanel pnlLeft = new JPanel();
	private JPanel pnlRight = new JPanel();
	private JPanel pnlVSpacer = new JPanel();
	private JPanel pnlButtonBar = new JPanel();
	private Component strutVSpacer;
	private GridBagLayout grdVSpacer = new GridBagLayout();
	private GridBagLayout grdButtonBar = new GridBagLayout();
	private JPanel pnlVSpacerButtons = new JPanel();
	private JPanel pnlButtons = new JPanel();
	private JPanel pnlInstallDir = new JPanel();
	private JButton btnExit = new JButton();
	private JButton btnNext = new JButton();
	private GridBagLayout grdVSpacerButtons = new GridBagLayout();
	private GridLayout grdButtons = new GridLayout();
	private GridBagLayout grdLeft = new GridBagLayout();
	private ButtonGroup grpInstallMode = new ButtonGroup();
	private GridBagLayout grdRight = new GridBagLayout();
	private MultiLabel lblGeneralText = new MultiLabel();
	private MultiLabel lblWelcomeTitle = new MultiLabel();
	private MultiLabel lblWelcomeDescription = new MultiLabel();
	private JRadioButton rbtnInstall = new JRadioButton();
	private JRadioButton rbtnUpdate = new JRadioButton();
	private JRadioButton rbtnUninstall = new JRadioButton();
	private JLabel lblInstallImage = new JLabel();
	private JPanel pnlProgress = new JPanel();
	private GridBagLayout grdProgress = new GridBagLayout();
	private JProgressBar prgProgress = new JProgressBar();
	private JLabel lblCurrentStep = new JLabel();
	private JLabel lblOperation = new JLabel();
	private JLabel lblInstallDirText = new JLabel();
	private JTextField txtInstallDir = new JTextField();
	private JButton btnInstallDirBrowse = new JButton();	
	private JCheckBox chcAutolineMode = new JCheckBox();
	private JPanel pnlAutolineProps = new JPanel();
	private JLabel lblAutolineServerWIS = new JLabel();
	private JTextField txtAutolineServerWIS = new JTextField();
	private JLabel lblAutolineServerEPC = new JLabel();
	private JTextField txtAutolineServerEPC = new JTextField();	
	/**
	 * The raw server URL and the host, port and isSecure strings derived from it in init; the
	 * three derived values stay null if the URL cannot be parsed, and they are passed as-is to
	 * ConfigFileInstallStep.
	 */
	private String url = null;
	private String host = null;
	private String port = null;
	private String isSecure = null;
	private String locale = null;
	private String workshop = null;	
	/**
	 * 0 makes every exit path simply return; any other value ends the JVM with System.exit(0)
	 * after hiding the dialog.
	 */
	private int exitAfterInstall = 1;  	// Do we need to exit the application after the installation?  				
	private String userId = null;
	private IniFile iniFile = null;	
	/**
	 * Set by run when the registry already points to a directory containing ewanapi.exe; it
	 * switches guiUpdate into maintenance mode.
	 */
	private boolean isUpdate = false;	
	private Locale setupLocale = Locale.getDefault();
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPISetupDialog.class);
	private GridBagLayout grdInstallDir = new GridBagLayout();
	private GridBagLayout grdAutolineProps = new GridBagLayout();
	/**
	 * When true, all choice controls and the exit button are disabled, closing is ignored, and
	 * Next is pressed automatically once the window opens.
	 */
	private boolean isEnforcedUpdate = false;
	private URL realUrl;


	

	/**
	 * The order matters: setContext reads setupLocale, iniFile and url from init, and run needs
	 * the context for every resource string and the target directory.
	 */
	EWANAPISetupDialog(JFrame parent, String[] args) {
		super(parent);
		setModal(true);
		init(args);
		setContext();
		run();
	}

	public void init(String[] args) {
		logger.debug("Starting EWANAPI installer...");

		// The user id is stored in the shared service first and read back from it, so userId holds
		// whatever that service returns.
		if (args.length > 0) {
			CurrentClientUserIdService.getInstance().setUserId(args[0]);
			userId = CurrentClientUserIdService.getInstance().getUserId();
		}
		if (args.length > 1) {
			this.url = args[1];
		}
		if (args.length > 2) {
			this.locale = args[2];
		}
		if (args.length > 3) {
			this.workshop = args[3];
		}
		// This parse sits outside any try block, so a non-numeric fifth argument throws
		// NumberFormatException out of the constructor before any window appears.
		if (args.length > 4) {
			this.exitAfterInstall = Integer.parseInt(args[4]);
		}
		if (args.length > 5) {
	  	// Only the text "true" in any letter case enables enforced mode; every other value leaves
	  	// it false.
	  	this.isEnforcedUpdate = args[5].equalsIgnoreCase("true");
		}
		// strip a trailing slash from the server URL
		if ((url != null) && (url.endsWith("/"))) {
			// Only one trailing slash is removed, so that later concatenations such as url +
			// "/download/..." do not produce a double slash.
			url = url.substring(0, url.length() - 1);			
		}
		// do some parsing of the given URL
		try {
			realUrl = new URL(url);
			host = realUrl.getHost();
			int myPort = realUrl.getPort();
			// The scheme is decided by a case-insensitive prefix test on the raw string, so any
			// URL starting with "https" is treated as secure.
			if (url.toLowerCase().startsWith("https")) {
				isSecure = "true";
				if (myPort == -1) {
					myPort = 443;
				}
			}
			else
			{
				isSecure = "false";
				if (myPort == -1) {
					myPort = 80;
				}
			}
			port = "" + myPort;
		} catch(Exception ex) {
			// ignored, the dialog is shown anyway
		}
			
		logger.debug("userId provided: " + userId);
		logger.debug("URL provided: " + url);
		logger.debug("Locale information: " + locale);
		logger.debug("Workshop information: " + workshop);

		// Load icon image
		try {
			// The image is looked up next to this class; if the resource is absent, icon stays
			// null and the image label is left empty.
			InputStream is = EWANAPISetupDialog.class.getResourceAsStream("ewanapi_setup.gif");
			if (is != null) {
				byte[] bytes = new byte[is.available()];
				is.read(bytes);
				icon = new ImageIcon(bytes);
			}

			// read the server ini file
			EWANAPIServerIniFileReader iniReader = new EWANAPIServerIniFileReader(userId, url, workshop);
			// This shares the try block with the icon loading, so an exception while reading the
			// icon skips the ini file and locale parsing, leaving iniFile null and the default
			// locale.
			iniFile = iniReader.getIniFile();

			// use default locale in case that none is passed by client
			setupLocale = Locale.getDefault();
			// Example: "de_CH_us" yields language "de", country "CH", variant "us"; further tokens
			// are ignored, and an empty string makes nextToken throw, which the catch absorbs
			// while setupLocale keeps the default.
			if (locale != null) {
				// Parse locales in the following format: de or de_CH or de_CH_us
				StringTokenizer st = new StringTokenizer(locale, "_");
				String language = st.nextToken();
				if (!st.hasMoreTokens()) {
					setupLocale = new Locale(language);
				}
				else {
					// locale contains the country part...
					String country = st.nextToken();
					if (!st.hasMoreTokens()) {
						setupLocale = new Locale(language, country);
					}
					else {
						// locale contains the variant part...
						String variant = st.nextToken();
						setupLocale = new Locale(language, country, variant);
					}
				}
			}									
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The download base passed to the context is the trimmed server URL plus
	 * "/download/clientapps/ewanapi/"; the Autoline controls are shown and pre-filled only when
	 * the context allows that option.
	 */
	public void setContext() {
		context = new SetupContext(
			setupLocale, RESOURCE_BUNDLE_NAME, url + "/download/clientapps/ewanapi/",  
			workshop, iniFile, installMode);
		chcAutolineMode.setVisible(context.isAutoline82Allowed());
		pnlAutolineProps.setVisible(context.isAutoline82Allowed());
		if (context.isAutoline82Allowed()) 
		{
			chcAutolineMode.setSelected(context.isAutoline82Install());
			txtAutolineServerEPC.setText(context.getAutoline82EPCServer());
			txtAutolineServerWIS.setText(context.getAutoline82WISServer());
		}
	}

	/**
	 * Returns 0 when the server configuration check is off or the hosts match, otherwise the
	 * user's answer. Because only NO_OPTION aborts in run, closing this prompt (CLOSED_OPTION, -1)
	 * counts as continuing.
	 */
	private int checkServerChange() {
		int result = 0;
		if (context.getServerConfigCheck()) {
			AutoDeploymentEngine dEngine = new AutoDeploymentEngine(userId, url);
			if (!dEngine.isClientHostEqualToServerHost()) {
				result = JOptionPane.showConfirmDialog(
					this,
					context.getResourceString("installer.ewanapi.autodeployment.server"),
					context.getResourceString("installer.ewanapi.autodeployment.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			}
		}

		return result;
	}

	public void run() {
		try {
			// An existing installation is recognised only if the registry variable is set and
			// ewanapi.exe is present there; the old directory then becomes the fixed target and
			// the dialog works in update mode.
			String oldInstDir = Environment.getEnvironmentVariableFromRegistry("EWANAPI_DIR");
			if ((oldInstDir != null) && 
					(new File(oldInstDir + File.separator + "ewanapi.exe").exists())) {
				context.setTargetDirectory(oldInstDir);
				isUpdate = true;
			}

			// Declining the server change ends setup before any window is built; with
			// exitAfterInstall 0 the constructor just returns without showing anything.
			if (checkServerChange() == JOptionPane.NO_OPTION) {
				if (exitAfterInstall == 0) {
					return;
				}
				else {
					System.exit(0);
				}
			}

			// Catch StarDiagnose systems and warn user
				if (new ClientDetector().isStarDiagnosis()) {
				// On a system the detector flags, setup is refused with a warning and ends the
				// same way as a declined server change.
				logger.info("StarDiagnose system detected. Exiting with user message.");
				JOptionPane.showMessageDialog(
					this,
					context.getResourceString("installer.ewanapi.stardiagnosis.message"),
					context.getResourceString("installer.ewanapi.dialog.title.error"),
					JOptionPane.WARNING_MESSAGE);
				if (exitAfterInstall == 0) {
					return;
				}
				else {
					System.exit(0);
				}
			}			

			// The GUI can only be built here because jbInit reads every label text from the
			// context created in setContext.
			jbInit();
			pack();
			//Center the window
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The size is clamped to the screen so the centred position never goes negative; e.g.
			// a 500x400 dialog on a 1280x1024 screen lands at (390, 312).
			Dimension frameSize = this.getSize();
			if (frameSize.height > screenSize.height) {
				frameSize.height = screenSize.height;
			}
			if (frameSize.width > screenSize.width) {
				frameSize.width = screenSize.width;
			}
			setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
			
			// Runs before showing so the radio buttons, directory field and Autoline panel already
			// match the detected install state.
			guiUpdate(context);
			// Blocks here until the dialog is hidden by the install thread or the exit handler,
			// because the dialog is modal.
			setVisible(true);
							
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Updates the controls according to the current installation state.
	 */
	public void guiUpdate(SetupContext setupContext) {
		// Two layouts are possible. An existing install allows only update or uninstall and locks
		// the directory; a fresh install allows only install and lets the directory be browsed.
		// The matching mode is written into the context as well.
		if (isUpdate) {
			rbtnInstall.setEnabled(false);
			rbtnInstall.setSelected(false);
			rbtnUpdate.setEnabled(true);
			rbtnUpdate.setSelected(true);
			rbtnUninstall.setEnabled(true);
			rbtnUninstall.setSelected(false);
			txtInstallDir.setEnabled(false);
			btnInstallDirBrowse.setEnabled(false);
			context.setInstallationMode(SetupContext.INSTALLMODE_MAINTENANCE);
			txtInstallDir.setText(context.getTargetDirectory());
		} else {
			rbtnInstall.setEnabled(true);
			rbtnInstall.setSelected(true);
			rbtnUpdate.setEnabled(false);
			rbtnUpdate.setSelected(false);
			rbtnUninstall.setEnabled(false);
			rbtnUninstall.setSelected(false);
			txtInstallDir.setEnabled(true);
			btnInstallDirBrowse.setEnabled(true);
			context.setInstallationMode(SetupContext.INSTALLMODE_INSTALL);
			txtInstallDir.setText(context.getTargetDirectory());
		}
		// Update Autoline control
		if (rbtnInstall.isSelected() && rbtnInstall.isEnabled())
		{
			// The Autoline checkbox is offered only for a fresh install, and its server fields
			// only while the box is ticked and the context allows it.
			chcAutolineMode.setVisible(context.isAutoline82Allowed());
			pnlAutolineProps.setVisible(context.isAutoline82Allowed());
			if (chcAutolineMode.isSelected())
			{
				pnlAutolineProps.setVisible(context.isAutoline82Allowed());
			}
			else
			{
				pnlAutolineProps.setVisible(false);
			}
		} 
		else
		{
			chcAutolineMode.setVisible(false);
			pnlAutolineProps.setVisible(false);
		}
		// Applied last so enforced mode overrides both layouts above, leaving only the automatic
		// Next press to drive the installation.
		if (isEnforcedUpdate) {
			rbtnInstall.setEnabled(false);
			rbtnUpdate.setEnabled(false);
			rbtnUninstall.setEnabled(false);
			txtInstallDir.setEnabled(false);
			btnInstallDirBrowse.setEnabled(false);
			btnExit.setEnabled(false);
		}
		// Re-pack because the visibility changes above alter the dialog's preferred size.
		pack();			
	}

	/**
	 * Creates the controls and their layout without choosing a state; guiUpdate must run
	 * afterwards to set enablement and visibility.
	 */
	private void jbInit() throws Exception {
		strutVSpacer = Box.createHorizontalStrut(8);
		getContentPane().setLayout(grdToplevel);
		// Closing is routed through btnExitSelected via the window listener below, so the
		// confirmation and enforced-mode rules also apply to the title-bar close button.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);		
		this.setResizable(false);
		this.setTitle(context.getResourceString("installer.ewanapi.title"));
		Container parent = this.getParent();
		// The parent frame also gets the localized title, but only when it is the setup launcher
		// frame.
		if (parent instanceof EWANAPISetup) {
			((EWANAPISetup) parent).setTitle(context.getResourceString("installer.ewanapi.title"));
		}

		pnlVSpacer.setLayout(grdVSpacer);
		pnlButtonBar.setLayout(grdButtonBar);
		btnExit.setText(context.getResourceString("installer.ewanapi.exit"));
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnExitSelected(e);
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				btnExitSelected(null);
			}
			// The open event is what starts the automatic Next press in enforced mode, so it
			// happens only after the dialog is on screen.
			public void windowOpened(WindowEvent e) {
				wndOpened(null);
			}
		});
		btnNext.setText(context.getResourceString("installer.ewanapi.go"));
		btnNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnNextSelected(e);
			}
		});
		pnlVSpacerButtons.setLayout(grdVSpacerButtons);
		pnlButtons.setLayout(grdButtons);
		grdButtons.setHgap(5);
		lblGeneralText.setText(context.getResourceString("installer.ewanapi.shortname"));
		pnlLeft.setLayout(grdLeft);
		pnlLeft.setBackground(Color.white);
		pnlLeft.setBorder(BorderFactory.createEtchedBorder());
		// Fixes the left column, which holds the short name and the image, at 100 pixels wide; the
		// right column takes the remaining space.
		pnlLeft.setPreferredSize(new Dimension(100, 21));
		pnlRight.setBorder(BorderFactory.createEtchedBorder());
		pnlRight.setLayout(grdRight);
		lblWelcomeTitle.setFont(new Font("Dialog", Font.BOLD, 16));
		lblWelcomeTitle.setText(context.getResourceString("installer.ewanapi.welcome"));
		lblWelcomeDescription.setText(context.getResourceString("installer.ewanapi.description"));
		rbtnInstall.setSelected(true);
		rbtnInstall.setText(context.getResourceString("installer.ewanapi.action.install"));
		rbtnInstall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rbtnInstallSelected(e);
			}
		});
		rbtnUpdate.setText(context.getResourceString("installer.ewanapi.action.update"));
		rbtnUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rbtnUpdateSelected(e);
			}
		});
		rbtnUninstall.setText(context.getResourceString("installer.ewanapi.action.uninstall"));
		rbtnUninstall.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rbtnUninstallSelected(e);
			}
		});
		pnlProgress.setLayout(grdProgress);
		lblCurrentStep.setText(context.getResourceString("installer.ewanapi.current_step"));

		// Minimum, preferred and maximum sizes are all pinned to 300x17, so step texts of
		// different lengths do not resize the dialog while installing.
		lblOperation.setMaximumSize(new Dimension(300, 17));
		lblOperation.setMinimumSize(new Dimension(300, 17));		
		lblOperation.setPreferredSize(new Dimension(300, 17));		
		lblInstallImage.setIcon(icon);		
		pnlInstallDir.setLayout(grdInstallDir);
		// The directory field is read-only and coloured like a label; the browse button and the
		// fallback logic are the only ways the target changes.
		txtInstallDir.setBackground(lblInstallDirText.getBackground());
		txtInstallDir.setEditable(false);
		txtInstallDir.setHorizontalAlignment(SwingConstants.LEFT);
		txtInstallDir.setText(context.getTargetDirectory());
		btnInstallDirBrowse.setText(context.getResourceString("installer.ewanapi.installdir.browse"));
		btnInstallDirBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnInstallDirBrowse_actionPerformed(e);
			}
		});
		lblInstallDirText.setText(context.getResourceString("installer.ewanapi.installdir.title"));
		pnlAutolineProps.setLayout(grdAutolineProps);
		chcAutolineMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chcAutolineMode_actionPerformed(e);
			}
		});
		chcAutolineMode.setText(context.getResourceString("installer.ewanapi.option.installAutoline82Emulation"));
		lblAutolineServerEPC.setText(context.getResourceString("installer.ewanapi.option.autoline82.epcServer"));
		lblAutolineServerWIS.setText(context.getResourceString("installer.ewanapi.option.autoline82.wisServer"));
		txtAutolineServerEPC.setToolTipText(context.getResourceString("installer.ewanapi.option.autoline82.epcServer.tooltip"));
		txtAutolineServerWIS.setToolTipText(context.getResourceString("installer.ewanapi.option.autoline82.wisServer.tooltip"));
		// Top-level grid: left image panel at column 1 and the right content panel at column 2 in
		// row 0, a spacer across both in row 1, and the button bar in row 2.
		getContentPane().add(
			pnlLeft,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		getContentPane().add(
			pnlRight,
			new GridBagConstraints(
				2,
				0,
				1,
				1,
				0.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				10,
				10));
		getContentPane().add(
			pnlVSpacer,
			new GridBagConstraints(
				1,
				1,
				2,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		getContentPane().add(
			pnlButtonBar,
			new GridBagConstraints(
				1,
				2,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// Width and height 0 equal GridBagConstraints.REMAINDER, so the 8-pixel strut spans the
		// whole spacer panel.
		pnlVSpacer.add(
			strutVSpacer,
			new GridBagConstraints(
				0,
				0,
				0,
				0,
				1.0,
				1.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlButtonBar.add(
			pnlVSpacerButtons,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlButtonBar.add(
			pnlButtons,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(5, 0, 5, 0),
				0,
				0));
		pnlButtons.add(btnNext, null);
		pnlButtons.add(btnExit, null);
		// The Autoline panel is a two-by-two grid: labels indented 20 pixels in column 0 and
		// stretchable text fields in column 1 for the EPC and WIS servers.
		pnlAutolineProps.add(
			lblAutolineServerEPC,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 0, 0),
				0,
				0));
		pnlAutolineProps.add(
			lblAutolineServerWIS,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 0, 0),
				0,
				0));
		pnlAutolineProps.add(
			txtAutolineServerEPC,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 0, 0),
				0,
				0));
		pnlAutolineProps.add(
			txtAutolineServerWIS,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 10, 0, 0),
				0,
				0));	
		pnlInstallDir.add(lblInstallDirText, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pnlInstallDir.add(txtInstallDir, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		pnlInstallDir.add(btnInstallDirBrowse, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
		pnlLeft.add(
			lblGeneralText,
			new GridBagConstraints(
				0,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		// The right panel stacks its rows 0 to 8 in this order: title, description, directory,
		// three mode radios, Autoline checkbox, Autoline fields, progress area.
		pnlRight.add(
			lblWelcomeTitle,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			lblWelcomeDescription,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			pnlInstallDir,
			new GridBagConstraints(
				1,
				2,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(10, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			rbtnInstall,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(10, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			rbtnUpdate,
			new GridBagConstraints(
				1,
				4,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			rbtnUninstall,
			new GridBagConstraints(
				1,
				5,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));												
		pnlRight.add(
			chcAutolineMode,
			new GridBagConstraints(
				1,
				6,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlRight.add(
			pnlAutolineProps,
			new GridBagConstraints(
				1,
				7,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));				
		pnlRight.add(
			pnlProgress,
			new GridBagConstraints(
				1,
				8,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlLeft.add(
			lblInstallImage,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlProgress.add(
			prgProgress,
			new GridBagConstraints(
				0,
				0,
				2,
				1,
				1.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(10, 0, 0, 0),
				0,
				0));
		pnlProgress.add(
			lblCurrentStep,
			new GridBagConstraints(
				0,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0),
				0,
				0));
		pnlProgress.add(
			lblOperation,
			new GridBagConstraints(
				1,
				1,
				1,
				1,
				0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL,
				new Insets(0, 10, 0, 0),
				0,
				0));
		// Grouping makes a user click on one mode radio deselect the other two.
		grpInstallMode.add(rbtnInstall);
		grpInstallMode.add(rbtnUpdate);
		grpInstallMode.add(rbtnUninstall);
	}
	
	/**
	 * Posting the press with invokeLater lets the window-open event finish first, so the
	 * installation starts from a fully shown dialog.
	 */
	void wndOpened(WindowEvent e) {
		// If we are in enforced mode we automatically need to 
		// call the nextSelected() method.
		if (isEnforcedUpdate) {
			logger.debug("We are in enforced mode and need to 'auto-press' the next button.");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					btnNextSelected(null);
				}
			});
		}
	}

	/**
	 * These three handlers only record the clicked mode; the install thread reads the radio
	 * buttons again before starting, so the field and the radios cannot disagree there.
	 */
	void rbtnInstallSelected(ActionEvent e) {
		installMode = SetupContext.INSTALLMODE_INSTALL;
	}

	void rbtnUpdateSelected(ActionEvent e) {
		installMode = SetupContext.INSTALLMODE_MAINTENANCE;		
	}

	void rbtnUninstallSelected(ActionEvent e) {
		installMode = SetupContext.INSTALLMODE_UNINSTALL;
	}

	/**
	 * Returns false when the chosen target is writable, true when it fell back to the user home
	 * (already set as the target and shown), and throws AccessDeniedException when neither place
	 * accepts a file.
	 */
	protected boolean checkTargetDirPermission() throws AccessDeniedException {
		boolean bDirChanged = false;
		boolean bRetVal = false;
		// Now check if we have sufficient priviliges, if not switch to user home
		try {
			// Probing the target happens first; any exception in this block falls through to the
			// home directory attempt instead of failing.
			File fileDir = new File(context.getTargetDirectory());
			logger.debug("Pre-Checking target directory permissions in: " + fileDir.getAbsolutePath());
			logger.debug("Directory exists? " + fileDir.exists());
			// First check if directory already exists, if not try create directory
			if (!fileDir.exists()) {
				// mkdir creates only the last path element, so a target whose parent is missing
				// fails this probe.
				bRetVal = fileDir.mkdir();
				logger.debug("Directory did not exist. Successfully created directory? " + bRetVal);
			} else {
				// mkdir will fail if directory exists -> force true
				bRetVal = fileDir.mkdir();
				// The result of mkdir on an existing directory is discarded; existence alone
				// counts as success.
				bRetVal = true;
				logger.debug("Directory did already exist. Successfully created directory? " + bRetVal);
			}			
			
			// Now it should exist, try to write some odd file
			if (bRetVal) {
				logger.debug("Trying to create temporary file into target directory");				
				// createNewFile returns false if this probe name already exists, so a leftover
				// probe file also sends the check on to the home directory fallback.
				String newName = StringUtil.cleanPath(fileDir.getAbsolutePath() + File.separator + "___ewanapi_.exe");
				File tmpFile = new File(newName);
				bRetVal = tmpFile.createNewFile();
				if (bRetVal) {
					logger.debug("Temporary file created: " + tmpFile.exists());
					bRetVal = tmpFile.delete();
					logger.debug("Deleted temporary file again. Success? " + bRetVal);
					if (bRetVal) {
						return bDirChanged;
					}
				}
			}
		} catch (Exception ex) {
			;
		}

		// If we reach this point, we couldn't write there
		// So try to switch to user home directory
		try {
			// Second chance: the user home is tested with a uniquely named temporary file, so
			// leftovers cannot collide here.
			String strUserHome = System.getProperty("user.home");
			logger.debug("Trying to write into user home directory: " + strUserHome);

			File fileDir = new File(strUserHome);
			// First check if directory already exists, if not try create directory
			if (!fileDir.exists()) {
				bRetVal = fileDir.mkdir();
				logger.debug("Directory did not exist. Successfully created directory? " + bRetVal);
			} else {
				// mkdir will fail if directory exists -> force true
				bRetVal = true;
				logger.debug("Directory did already exist. Successfully created directory? " + bRetVal);
			}			
			
			// Now it should exist, try to write some odd file
			if (bRetVal) {
				logger.debug("Trying to create temporary file into target directory");			
				// create new file with suffix .exe (will not exactly be a simmilar file
				// but it shouldn't matter)
				File tmpFile = File.createTempFile("___ewanapi_",".exe", fileDir);
				// Only a successful delete of the temporary file counts as proof of write access
				// to the home directory.
				bRetVal = tmpFile.delete();
				logger.debug("Deleted temporary file again. Success? " + bRetVal);
				if (bRetVal) {
					// If we reach this point, we can installto user home, change everything				
					context.setTargetDirectory(strUserHome);
					// The GUI is refreshed so the directory field shows the new target before the
					// fallback warning appears.
					guiUpdate(context);
					bDirChanged = true;
				}
			}
		} catch (Exception ex) {
			// we have user home but no write rights - PANIC
			logger.debug("Cannot create file in directory '" + context.getTargetDirectory() + "'");
			// The message names the current target, which is still the original directory because
			// the switch to home did not happen.
			throw new AccessDeniedException(
				"Cannot create file in directory '" + context.getTargetDirectory() + "'");
		}

		// False here means the home directory was missing and could not be created, or its
		// temporary file could not be deleted.
		if (bRetVal) {
			// Finally we have finished the last chance to write.
			logger.debug("Returning 'dirChanged' property: " + bDirChanged);
			return bDirChanged;
		} else {
			logger.debug("Cannot create file in directory '" + context.getTargetDirectory() + "' or user home! PANIC!");
			throw new AccessDeniedException(
				"Cannot create file in directory '" + context.getTargetDirectory() + "' or user home! PANIC!");
		}
	}
	
	/**
	 * Runs on the event thread: validation and warnings happen here, then the actual steps run on
	 * a new thread so the progress bar and operation label can repaint.
	 */
	void btnNextSelected(ActionEvent e) {

		// Handle Autoline 82 check box values
		// That is only active and checked, if the control is visibly
		context.setAutoline82Install(
			chcAutolineMode.isSelected() && 
			chcAutolineMode.isVisible());
		// The Autoline flag is stored only when the checkbox is both ticked and visible, and
		// visibility is limited to fresh installs; the server texts are stored regardless.
		context.setAutoline82EPCServer(txtAutolineServerEPC.getText());
		context.setAutoline82WISServer(txtAutolineServerWIS.getText());

		try {
			// A home-directory fallback stops here so the user sees the new target; pressing Next
			// again then passes the check with false. In enforced mode the fallback is accepted
			// without stopping.
			boolean dirWasChanged = checkTargetDirPermission();
			if (dirWasChanged && !isEnforcedUpdate) {
				JOptionPane.showMessageDialog(
					this,
					context.getResourceString("installer.ewanapi.error.fallbackhome"),
					context.getResourceString("installer.ewanapi.dialog.title.warning"),
					JOptionPane.WARNING_MESSAGE,
					null);
				// Do not continue because the user should be asked, before the installation
				// begings if he wants to continue with user home.
				return;
			}
		} catch (AccessDeniedException ex) {
			JOptionPane.showMessageDialog(
				this,
				context.getResourceString("installer.ewanapi.error.notsufficientrights"),
				context.getResourceString("installer.ewanapi.dialog.title.error"),
				JOptionPane.ERROR_MESSAGE,
				null);
			// Don't go on if we cannot write here.
			return;
		}

		// Check if target is locked and warn the user
		if (checkTargetLocked()) {
			// A locked executable only produces a warning; installation continues, with the stage
			// directory already set by checkTargetLocked.
			JOptionPane.showMessageDialog(
				this,
				context.getResourceString("installer.ewanapi.error.targetlocked"),
				context.getResourceString("installer.ewanapi.dialog.title.warning"),
				JOptionPane.WARNING_MESSAGE,
				null);
		}

		// The worker thread disables Next and Browse first, so a second press cannot start another
		// run while steps are executing.
		Runnable runner = new Runnable() {
			public void run() {
				btnNext.setEnabled(false);
				btnInstallDirBrowse.setEnabled(false);

				// The mode comes from whichever radio is selected at this moment, overriding any
				// value the radio handlers left in installMode.
				if (rbtnInstall.isSelected()) {
					installMode = SetupContext.INSTALLMODE_INSTALL;
				}
				if (rbtnUninstall.isSelected()) {
					installMode = SetupContext.INSTALLMODE_UNINSTALL;
				}
				if (rbtnUpdate.isSelected()) {
					installMode = SetupContext.INSTALLMODE_MAINTENANCE;
				}
				context.setInstallationMode(installMode);
				// The controller receives the operation label and progress bar to report on; steps
				// run in the order added: files, server configuration from host, port and
				// isSecure, path, then Autoline.
				controller = new SetupController(context, lblOperation, prgProgress);
                controller.addStep(new FileInstallStep());
				controller.addStep(new ConfigFileInstallStep(host, port, isSecure));
                controller.addStep(new PathInstallStep());
                controller.addStep(new Autoline8_2InstallStep());
         		ISetupOperationStep step = null;
		        
				// Each step runs through the method matching the context mode; every mode other
				// than install or maintenance is handled as uninstall.
				while (controller.hasNext() && success) {
					step = controller.next();
					if (context.getInstallationMode() == SetupContext.INSTALLMODE_INSTALL) {
						success = step.performInstallationStep(context, controller);

					} else if (context.getInstallationMode() == SetupContext.INSTALLMODE_MAINTENANCE) {
						success = step.performMaintenanceStep(context, controller);
                        
					} else {
						success = step.performUninstallationStep(context, controller);
					}
					// The first failing step shows its own error text and ends the loop, so later
					// steps are skipped.
					if (!success) {
						JOptionPane.showMessageDialog(
							EWANAPISetupDialog.this,
							step.getErrorMessage(),
							context.getResourceString("installer.ewanapi.dialog.title.error"),
							JOptionPane.ERROR_MESSAGE);
						break;
					}
				}
				btnNext.setEnabled(false);
				btnInstallDirBrowse.setEnabled(false);
				
				// notify env changes (as this won't work in install thread) - only
				// if we don't have to stage everything 
				if (!context.isStage()) {
					// Environment change notification is sent from this thread only when nothing
					// was staged.
					Environment.broadcastUpdate();
				}

				// Stage mode
				BackgroundInstallThread backgroundInstallThread = null;
				// After success a staged run starts a BackgroundInstallThread with the stage and
				// target directories and shows no success message; otherwise the uninstall or
				// install success message is shown.
				if (success) {
					if (context.isStage()) {
						backgroundInstallThread = new BackgroundInstallThread(
							context.getStageDirectory(), context.getTargetDirectory(), context);
						backgroundInstallThread.start();
					} else if (context.getInstallationMode() == SetupContext.INSTALLMODE_UNINSTALL) {
						JOptionPane.showMessageDialog(
							EWANAPISetupDialog.this,
							context.getResourceString("installer.ewanapi.dialog.uninstall.success"),
							context.getResourceString("installer.ewanapi.dialog.title.success"),
							JOptionPane.INFORMATION_MESSAGE);
					} else {
						// Normal (non stage) mode
						JOptionPane.showMessageDialog(
							EWANAPISetupDialog.this,
							context.getResourceString("installer.ewanapi.dialog.install.success"),
							context.getResourceString("installer.ewanapi.dialog.title.success"),
							JOptionPane.INFORMATION_MESSAGE);
					}
				}
				// Hiding the dialog releases the modal wait in the constructor; this happens after
				// failures too.
				EWANAPISetupDialog.this.setVisible(false);
				// With exitAfterInstall 0 the method returns without waiting for a started
				// background thread; otherwise the JVM exits only after that thread has finished.
				if (exitAfterInstall == 0) {
					return;
				}
				else {
					if (backgroundInstallThread != null) {
						try {
							backgroundInstallThread.join();
						} catch (InterruptedException ex1) {
						}
						logger.debug("BackgroundInstallThread Finished. Success = " + backgroundInstallThread.isSuccess());
					}
					System.exit(0);						
				}
			}
		};
		try {
			Thread thread = new Thread(runner);
			thread.start();
		} catch (Exception ignore) {
			;
		}
	}



	/**
	 * The chooser opens in the current target and accepts only directories; on approval the new
	 * absolute path becomes the target, and cancelling changes nothing.
	 */
	void btnInstallDirBrowse_actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (context.getTargetDirectory() != null) {
			chooser.setCurrentDirectory(new File(context.getTargetDirectory())); 
		}
		int result = chooser.showOpenDialog(this);
		
		if (result == JFileChooser.APPROVE_OPTION) {
			if (chooser.getSelectedFile() != null) {
				context.setTargetDirectory(chooser.getSelectedFile().getAbsolutePath());
				txtInstallDir.setText(chooser.getSelectedFile().getAbsolutePath());				
			}
			guiUpdate(context);			
		}
	}
	
	/**
	 * Toggling the checkbox only re-runs guiUpdate, which shows or hides the Autoline server
	 * fields.
	 */
	void chcAutolineMode_actionPerformed(ActionEvent e) {
		guiUpdate(context);
	}
	
	/**
	 * Enforced mode ignores exit requests, so neither the button nor the close box can stop it.
	 */
	void btnExitSelected(ActionEvent e) {
		if(isEnforcedUpdate) {
				return;
		}
		else {
			int result = JOptionPane.showOptionDialog(
				this,
				context.getResourceString("installer.ewanapi.dialog.reallyexit"),
				context.getResourceString("installer.ewanapi.dialog.title.confirmation"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new String[] { context.getResourceString("detailsdialog.button.yes"), context.getResourceString("detailsdialog.button.no") },
				context.getResourceString("detailsdialog.button.yes"));
			// showOptionDialog returns the index of the chosen button, and the localized "yes"
			// label sits at index 0, which equals YES_OPTION; closing the prompt returns -1 and
			// keeps the dialog open.
			if (result == JOptionPane.YES_OPTION) {
				this.setVisible(false);
				if (exitAfterInstall == 0) {
					return;
				} else {
					System.exit(0);
				}
			}
		}
	}
	
	/**
	 * Returns false when no installed ewanapi.exe exists in the target. When the file exists but
	 * cannot be opened for writing, it sets the stage directory to the target plus "temp" and
	 * returns true.
	 */
	private boolean checkTargetLocked() {
		// Open a stream on ewanapi.exe or ewanapi-setup.exe will probably
		// cause an exception if the client is running
		// If the target dir does not yet exist, no processes will be runnning
		// in that directory at all
		File file = new File(FileDownloader.getTarget(this.context.getTargetDirectory(), "ewanapi.exe"));
		if (!file.exists()) {
			return false;
		}

		// File exists, lets try using it
		FileOutputStream fos = null;
		// Opening in append mode leaves the file's contents untouched; only the failure to open is
		// used as the lock signal.
		try {
			// Only at one point - if ewanapi or ewaninstaller is still running
			// Exception fill be thrown, when trying to open
			fos = new FileOutputStream(file, true);
		} catch (IOException ioe) {
			// Set stage directory
			context.setStageDirectory(context.getTargetDirectory() + File.separator + "temp");

			// return true, cause we have cause stream
			return true;
		} finally {
			// The stream exists only to test access, so it is closed right away and any error on
			// close is ignored.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					;
				}
				fos = null;
			}
		}

		return false;
	}
}
