package com.hp.tis.ewo.clienttools.services.configuration;

import com.hp.tis.ewo.clienttools.CommonDialog;
import com.hp.tis.ewo.clienttools.services.ConfigAnalyzer;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;

/**
 * Shows the configuration details of the client to the user.
 */
public class ClientConfigurationDialog extends JDialog implements
		ActionListener {

	private ConfigAnalyzer configAnalyzer;

	/**
	 * Both names point to the same bundle; only the private one is loaded.
	 */
	protected static final String RESOURCE_BUNDLE_NAME = "coreClient_Res";
	private static final String CLIENT_RESOURCE_BUNDLE_NAME = "coreClient_Res";

	private static ResourceBundle defaultResourceBundle = null;

	private static final UniversalLogService logger = UniversalLoggerFactory
			.getLogger(CommonDialog.class);

	/**
	 * Constructor for ClientConfigurationDialog.
	 * 
	 * @param frame
	 *            The parent frame
	 */
	public ClientConfigurationDialog(JFrame frame) {
		super(frame, true);
		KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke('\u001b');
		Keymap map = JTextComponent.getKeymap(JTextComponent.DEFAULT_KEYMAP);
		// This adds Escape to the keymap shared by every text component, and it does so again for
		// each dialog that is built.
		map.addActionForKeyStroke(cancelKeyStroke, cancelKeyAction);
		setup();
	}

	/**
	 * Constructor for ClientConfigurationDialog.
	 * 
	 * @param dialog
	 *            The parent dialog
	 */
	public ClientConfigurationDialog(Dialog dialog) {
		super(dialog, true);
		KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke('\u001b');
		Keymap map = JTextComponent.getKeymap(JTextComponent.DEFAULT_KEYMAP);
		map.addActionForKeyStroke(cancelKeyStroke, cancelKeyAction);
		setup();
	}

	private void setup() {
		ResourceBundle rb = getResources();

		String title = getResourceText(rb, "clientconfigurationdialog.title",
				null);
		setTitle(title);

		// Must be created before the details are added, because they read from it.
		configAnalyzer = new ConfigAnalyzer();

		addConfigurationDetailsToDialog();

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Specify that 'escape' keyStroke triggers the cancel action.
		KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke('\u001b');
		InputMap inputMap = getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getRootPane().getActionMap();

		if (inputMap != null && actionMap != null) {
			inputMap.put(cancelKeyStroke, "cancel");

			actionMap.put("cancel", cancelKeyAction);
		}

	}

	private void addConfigurationDetailsToDialog() {
		ResourceBundle rb;
		// getResources() is synchronized and caches the bundle, so this check only skips that
		// call.
		if (defaultResourceBundle == null) {
			rb = getResources();
		} else {
			rb = defaultResourceBundle;
		}

		String os = getResourceText(rb, "clientconfigurationdialog.os", null)
				+ configAnalyzer.getOperatingSystem();
		String servicePack = getResourceText(rb,
				"clientconfigurationdialog.servicePack", null)
				+ configAnalyzer.getOsPatchlevel();
		String architecture = getResourceText(rb,
				"clientconfigurationdialog.architecture", null)
				+ configAnalyzer.getArchitecture();
		String language = getResourceText(rb,
				"clientconfigurationdialog.language", null)
				+ configAnalyzer.getLanguage();
		String javaVersion = getResourceText(rb,
				"clientconfigurationdialog.javaVersion", null)
				+ configAnalyzer.getJavaVersion();
		// Stays empty when measuring disk space fails, leaving a blank line in the text.
		String freeDiskSpace = "";
		try {
			freeDiskSpace = getResourceText(rb,
					"clientconfigurationdialog.freeDiskSpace", null)
					+ configAnalyzer.getFreeDiskSpace() + " mb";
		} catch (IOException e) {
			e.printStackTrace();
		}
		String currentlyUsedJavaMemory = getResourceText(rb,
				"clientconfigurationdialog.currentlyUsedJavaMemory", null)
				+ (configAnalyzer.getTotalMemory() / 1024 / 1024) + " mb";

		BorderLayout borderLayout = new BorderLayout();
		getContentPane().setLayout(borderLayout);
		getContentPane().add(
				new JLabel(getResourceText(rb,
						"clientconfigurationdialog.heading", null)),
				BorderLayout.PAGE_START);

		TextArea textArea = new TextArea("", 6, 30,
				TextArea.SCROLLBARS_NONE);
		textArea.setEditable(false);
		textArea.append(os);
		textArea.append("\n");
		textArea.append(servicePack);
		textArea.append("\n");
		textArea.append(architecture);
		textArea.append("\n");
		textArea.append(freeDiskSpace);
		textArea.append("\n");
		textArea.append(language);
		textArea.append("\n");
		textArea.append(javaVersion);
		textArea.append("\n");
		textArea.append(currentlyUsedJavaMemory);
		getContentPane().add(textArea);

		JPanel buttonPane = new JPanel();
		JButton button = new JButton("OK");
		buttonPane.add(button);
		button.addActionListener(this);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		pack();

		button.requestFocusInWindow();
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
		dispose();
	}

	/**
	 * Obtains the resource bundle for the default language code. If a problem
	 * occurs, an {@link IllegalArgumentException} will be thrown.
	 * 
	 * @return The default resource bundle.
	 * @throws IllegalArgumentException
	 *             if the resource bundle cannot be obtained.
	 */
	private static synchronized ResourceBundle getResources()
			throws IllegalArgumentException {
		// The bundle is loaded once for the default locale and then kept for all dialogs; later
		// locale changes are not picked up.
		if (defaultResourceBundle == null) {
			// Obtain the resource bundle for the current locale.
			try {
				Locale locale = JComponent.getDefaultLocale();

				defaultResourceBundle = ResourceBundle.getBundle(
						CLIENT_RESOURCE_BUNDLE_NAME, locale);
			} catch (MissingResourceException e) {
				e.printStackTrace();
				throw new IllegalArgumentException(
						"Default resource bundle could not be loaded, therefore a default resource bundle needs to be specified. ("
								+ e + ")");
			}
		}

		return defaultResourceBundle;
	}

	/**
	 * Obtains the text associated with the key given passing through any given
	 * arguments to replace markers in the text.
	 * 
	 * @param bundle
	 *            The resource bundle from which text is found.
	 * @param key
	 *            The key for the text required
	 * @return The text associated with the key
	 * @throws IllegalArgumentException
	 *             if the key is not found in the given resources nor the
	 *             default resources.
	 */
	private static String getResourceText(ResourceBundle bundle, String key,
			Object[] params) throws IllegalArgumentException {
		String result = null;

		// A null or empty key returns null and is never looked up.
		if (key != null && key.length() != 0) {
			// Search the given resource bundle first, and if the key
			// isn't found then search the default resource bundle.
			try {
				result = bundle.getString(key);
			} catch (MissingResourceException e) {
				try {
					// When the given bundle is the cached default, this looks again in the same
					// bundle.
					result = getResources().getString(key);
				} catch (MissingResourceException e2) {
					e.printStackTrace();
					throw new IllegalArgumentException(
							"Resource label for key "
									+ key
									+ " could not be located in "
									+ "resource bundle and default resources. ("
									+ e + ")");
				}
			}

			// Every caller here passes null, so the text is returned without formatting; a failed
			// format keeps the raw text.
			if (params != null) {
				try {
					result = MessageFormat.format(result, params);
				} catch (Throwable e) {
					logger
							.error("A problem occurred when trying to apply formatting to key: "
									+ key);
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/** Cancels the dialog when the cancel action is invoked */
	private static Action cancelKeyAction = new AbstractAction() {
		/** Close the dialog when 'escape' is pressed in the input fields. */
		public void actionPerformed(ActionEvent ae) {
			Component comp = (Component) ae.getSource();
			Window window = SwingUtilities.windowForComponent(comp);
			// Escape closes any dialog that holds the source component; in other windows it only
			// collapses a text selection to its end.
			if (window instanceof Dialog) {
				window.dispose();
			} else if (comp instanceof JTextComponent
					&& !(comp instanceof JFormattedTextField)) {
				JTextComponent tc = (JTextComponent) comp;

				int end = tc.getSelectionEnd();

				if (tc.getSelectionStart() != end) {
					tc.setCaretPosition(end);
				}
			}
		}

	};

}
