package com.hp.tis.ewo.clienttools;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The CommonDialog defines a number of static methods, which you can use to
 * pop-up different types of dialogs.
 * 
 * <code>showDetailsDialog</code> is for popping up a dialog with
 * detailed information about a situation.
 * 
 * <CODE>showLoginDialog</CODE> Shows a login dialog asking for
 * new credentials.
 * 
 */
public class CommonDialog extends JOptionPane {

	/**
	 * Special return value for dialogs of type <CODE>WARNING</CODE>,
	 * if the user did not choose the first button.
	 *
	 */
	public final static int IGNORE_OPTION = 23;
	
	/**
	 * Special return value for dialogs of type <CODE>RETRY</CODE>,
	 * if the user clicked "Retry".
	 *
	 */
	public final static int RETRY_OPTION = 24;

	/**
	 * the name of the translation property file for the client
	 */
	private static final String CLIENT_RESOURCE_BUNDLE_NAME = "coreClient_Res";
    
    /**
     * Title marker of console frames, which are never used as dialog parent.
     */
    public final static String JAVA_CONSOLE = "console";
    
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(CommonDialog.class);


	//------------------------------------------------------------------------
	// Methods for using the standard localizable dialogs based 
	// on resource bundles.
	//------------------------------------------------------------------------

	/**
	 * Opens a details dialog that contains information specific to the given
	 * HTTP return value.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param errorcode The error code to display message details about.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		int errorcode)
		throws IllegalArgumentException {
	    
	    // Error code 999 has its own key set under "io" with no details key and no format
	    // parameters, so its texts are fixed.
	    if (errorcode == 999) {
	    	return showDetailsDialogInternal(
			    parentComp,
			    "common.http.error.io.title", 
			    "common.http.error.io.message", 
			    null,
			    null,
			    "common.http.error.io.action", 
			    "common.http.error.io.type",
				null,
				null,
				null);
		} else {
		    // The keys are built from the number, e.g. 404 gives "common.http.error.404.title"; a
		    // code with no such keys in either bundle makes getResourceText throw
		    // IllegalArgumentException.
		    try {
		    	return showDetailsDialogInternal(
				    parentComp,
				    "common.http.error." + errorcode + ".title", 
				    "common.http.error." + errorcode + ".message", 
				    "common.http.error." + errorcode + ".details", 
				    null,
				    "common.http.error." + errorcode + ".action", 
				    "common.http.error." + errorcode + ".type",
					null,
					null,
					null);
			} catch (IllegalArgumentException iae) {
			    // Fallback for codes without their own keys: the "other" texts get the code as
			    // format argument {0}, so 418 becomes the string "418". If the "other" keys are
			    // missing too, the exception reaches the caller.
			    return showDetailsDialogInternal(
				    parentComp,
				    "common.http.error." + "other" + ".title", 
				    "common.http.error." + "other" + ".message", 
				    "common.http.error." + "other" + ".details", 
				    null,
				    "common.http.error." + "other" + ".action", 
				    "common.http.error." + "other" + ".type",
					null,
					null,
					new Object[]{"" + errorcode});
			}
		}
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key)
		throws IllegalArgumentException {
		
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			null,
			null,
			null
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param params the parameters, which create the dialog text from the
	 *      templates in the resource bundle.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key,
		Object[] params)
		throws IllegalArgumentException {

		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			null,
			null,
			params
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key,
		ResourceBundle bundle)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			null,
			bundle,
			null
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @param params the parameters, which create the dialog text from the
	 *      templates in the resource bundle.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key,
		ResourceBundle bundle,
		Object[] params)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			null,
			bundle,
			params
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param buttonLabelKeys the keys for the labels of the buttons to display.
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key,
		String[] buttonLabelKeys,
		ResourceBundle bundle)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			buttonLabelKeys,
			bundle,
			null
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param details_key the details of the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param buttonLabelKeys the keys for the labels of the buttons to display.
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @param params the parameters, which create the dialog text from the
	 *      templates in the resource bundle.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		String details_key,
		String action_key,
		String type_key,
		String[] buttonLabelKeys,
		ResourceBundle bundle,
		Object[] params)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			details_key,
			null,
			action_key,
			type_key,
			buttonLabelKeys,
			bundle,
			params
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param exception the exception to the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param buttonLabelKeys the keys for the labels of the buttons to display.
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		Throwable exception,
		String action_key,
		String type_key,
		String[] buttonLabelKeys,
		ResourceBundle bundle)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			null,
			exception,
			action_key,
			type_key,
			buttonLabelKeys,
			bundle,
			null
		);
	}


	/**
	 * Opens a details dialog that contains information given for the labels.
	 * 
	 * @param parentComp the ancestor component over which this dialog will be
	 *      shown, or null.
	 * @param title_key the title of the dialog.
	 * @param message_key the key for the message of the problem.
	 * @param exception the exception to the problem, or null.
	 * @param action_key the text giving hints about possible steps to take,
	 *      or null.
	 * @param type_key the type of dialog. Must be one of the
	 *      following: "DEAD_END", "RETRY", "INFO", "WARNING", or "CONFIRM".
	 * @param buttonLabelKeys the keys for the labels of the buttons to display.
	 * @param bundle the resource bundle to use, or null to use the default.
	 * @param params the parameters, which create the dialog text from the
	 *      templates in the resource bundle.
	 * @return The JOptionPane constant value for the option the user clicked.
	 */
	public static int showDetailsDialog(
		Component parentComp,
		String title_key,
		String message_key,
		Exception exception,
		String action_key,
		String type_key,
		String[] buttonLabelKeys,
		ResourceBundle bundle,
		Object[] params)
		throws IllegalArgumentException {
	    
		return showDetailsDialogInternal(
			parentComp,
			title_key,
			message_key,
			null,
			exception,
			action_key,
			type_key,
			buttonLabelKeys,
			bundle,
			params
		);
	}


	//------ Submethods ----------------------------------------------------------

	/**
	 * Retrieves the default ResourceBundle for the various labels
	 * 
	 * @throws	IllegalArgumentException if a ResourceBundle could not be found!
	 */
	private static synchronized ResourceBundle getResources() throws IllegalArgumentException {
	    
	    // Lazily loaded once and then cached for the life of the class; later changes to the
	    // default locale do not reload it. The method is synchronized so that two threads cannot
	    // both load it.
	    if (defaultResourceBundle == null) {
		    try {
		        Locale locale = JComponent.getDefaultLocale();
			    defaultResourceBundle = ResourceBundle.getBundle(CLIENT_RESOURCE_BUNDLE_NAME, locale);
			} catch (MissingResourceException mre) {
			    // The stack trace is printed here because only the message text of the cause goes
			    // into the new exception.
			    mre.printStackTrace();
			    throw new IllegalArgumentException(
					"Default resource bundle could not be loaded, therefore a default resource bundle needs to be specified. (" + mre + ")"
				);
			}
		}
		return defaultResourceBundle;
	}
	
	/**
	 * the default resource bundle to be used
	 */
	private static ResourceBundle defaultResourceBundle = null;


	/**
	 * Gets the text of a label from the corresponding Resource Bundle, using
	 * the given key, or the default key if the given key is null.
	 *
	 * @param	bundle	The ResourceBundle to find the display text in.
	 * @param	keyPossiblyNull	The first key of the resource
	 *			that holds and formats the value.
	 * @param	defaultNeverNull	The key used when the first key is null.
	 * @param	params	The format parameters, or null.
	 * @return	The formatted text.
	 * @throws	IllegalArgumentException	if the key could not be located
	 *			in the given bundle or the default one.
	 */
	private static String getResourceText(
		final ResourceBundle bundle,
		final String keyPossiblyNull,
		final String defaultNeverNull,
		final Object[] params
	)
		throws IllegalArgumentException {
		    
		// Null selects the default key, but an empty key is passed on and yields null text rather
		// than the default.
		final String key = 
			(keyPossiblyNull != null) ? keyPossiblyNull : defaultNeverNull;
		return getResourceText(bundle, key, params);
	}


	/**
	 * Gets the text of a label from the corresponding Resource Bundle, using a
	 * given key. If the key is not found in the bundle, the default bundle
	 * is tried.
	 *
	 * @param	bundle	The ResourceBundle to find the display text in.
	 * @param	key	The key of the resource that holds and formats the value.
	 * @param	params	The format parameters, or null.
	 * @return	The formatted text, or null for a null or empty key.
	 * @throws	IllegalArgumentException	if the key could not be located
	 *			in the given bundle or the default one.
	 */
	private static String getResourceText(
		final ResourceBundle bundle,
		final String key,
		final Object[] params
	)
		throws IllegalArgumentException {
	    		
		// A null or empty key means "no text"; callers use this for optional parts such as details
		// and action.
		if (key == null || key.length() == 0) {
			return null;
		}
		
		String result;
		try {
			result = bundle.getString(key);
		} catch (MissingResourceException mre1) {
			// Lookup order is the given bundle first, then the shared default bundle; when the
			// given bundle is the default one this repeats the same lookup.
			try {
			    final ResourceBundle defaultBundle = getResources();
				result = defaultBundle.getString(key);
			} catch (MissingResourceException mre) {
				// The first failure, from the given bundle, is the one reported, not the second.
				mre1.printStackTrace();
			    throw new IllegalArgumentException(
				    "Resource label for key " + key +
					" could not be located in " +
					"resource bundle and default resources. (" + mre1 + ")"
				);
			}
		}
				
		// Formatting runs only when params are given, so a template with "{0}" and no params is
		// shown as written.
		if (params != null) {
		    try {
				result = MessageFormat.format(result, params);
			} catch (Throwable t) {
			    logger.error("A problem occurred when trying to apply formatting to key: " + key);
			    t.printStackTrace();
			}
		}
		return result;
	}
	
	/**
     * Validate passed frame to make sure it is a visible JFrame. If not find
     * another frame that is not a console and return it.
     * @param frame component to be validated.
     * @return JFrame a validated frame, or null.
     */
    public static JFrame validateParent(Component frame) {
        // Returns a visible JFrame, preferring the given component, then an active non-console
        // JFrame, then any visible non-console JFrame; null when none exists.
        JFrame correctedFrame = null;
        
        // Only a JFrame can be used as parent
        if (frame instanceof JFrame) {
            correctedFrame = (JFrame) frame;            
        }

        // Validate passed frame. It must not be null and it must be visible.
        // If not use a default frame.
        if (correctedFrame != null && correctedFrame.isVisible()) {
            return correctedFrame;
        } else {
            // Passed frame is bad so find an active frame in the application 
            // and use that.
            correctedFrame = null;
        }
        
        if (correctedFrame == null) {
            Frame[] frames = Frame.getFrames();
            
            // Loop through all frames that are flagged as active. If the
            // frames title contains "console" then ignore the frame as we don't 
            // want to use the console or log monitor as the parent frame.
            for (int i = 0; i < frames.length; i++) {
                // The "console" match ignores case, so any title containing "Console" is skipped
                // as well.
                if (frames[i] instanceof JFrame 
                    && frames[i].isActive()
                    && frames[i].getTitle().toLowerCase().indexOf("console")  == -1 ) {
                    return (JFrame) frames[i];
                }
            }
            
            // No frame was found that was flagged as active however find the
            // first frame that is visible and use that one 
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] instanceof JFrame 
                    && frames[i].isVisible()
                    && frames[i].getTitle().toLowerCase().indexOf("console") == -1 ) {
                    return (JFrame) frames[i];
                }
            }                
        }
    
        return correctedFrame;
    }
    

	/**
	 * Opens the details dialog and returns an according integer value.
	 * Prefer not to call this method directly, but use the
	 * showDetailsDialog variants instead.
	 *
	 * @param parentComp The parent component (centers the dialog).
	 * @param titleKey The title of the dialog.
	 * @param messageKey The message to show to the user.
	 * @param detailsKey Optional details for the panel.
	 * @param exception Optional exception appended to the details.
	 * @param actionKey Optional, how to react.
	 * @param typeKey The type of dialog - DEAD_END, RETRY, INFO, WARNING
	 *					or CONFIRM.
	 * @param buttonLabelKeys Optional keys for the button labels.
	 * @param bundleOrNull The resource bundle, or null for the default.
	 * @param params Optional format parameters.
	 *
	 * @return The user's choice, converted to an int.
	 */
	private static int showDetailsDialogInternal(
		final Component parentComp,
		final String titleKey,
		final String messageKey,
		final String detailsKey,
		final Throwable exception,
		final String actionKey,
		final String typeKey,
		final String[] buttonLabelKeys,
		final ResourceBundle bundleOrNull,
		final Object[] params)
		throws IllegalArgumentException {
	    
		//------ Convert keys for standard buttons to i18n string ----------------
		ResourceBundle bundle;
		// Every later lookup in this method goes through this bundle, so a missing default bundle
		// throws here before any window appears.
		if (bundleOrNull == null) {
			bundle = getResources();
		} else {
		    bundle = bundleOrNull;
		}
		
		// These standard labels are looked up even when the type or the custom buttons do not use
		// them, so each key must exist in the given or default bundle or the call throws.
		final String BUTTON_LABEL_DEAD_END_CLOSE = getResourceText(bundle, "detailsdialog.button" + ".dead_end" + ".close", null);
		final String BUTTON_LABEL_RETRY_RETRY = getResourceText(bundle, "detailsdialog.button" + ".retry" + ".retry", null);
		final String BUTTON_LABEL_RETRY_CANCEL = getResourceText(bundle, "detailsdialog.button" + ".retry" + ".cancel", null);
		final String BUTTON_LABEL_WARNING_OK = getResourceText(bundle, "detailsdialog.button" + ".warning" + ".ok", null);
		final String BUTTON_LABEL_INFO_OK = getResourceText(bundle, "detailsdialog.button" + ".info" + ".ok", null);

		//------ Convert keys for standard labels to i18n string -----------------
		final String LABEL_DETAILS = getResourceText(bundle, "detailsdialog.label" + ".details", null);
		final String LABEL_ACTION = getResourceText(bundle, "detailsdialog.label" + ".action", null);
		final String LABEL_MESSAGE = getResourceText(bundle, "detailsdialog.label" + ".message", null);

		//------ Put the strings together into the common dialog  ----------------
		String type = getResourceText(bundle, typeKey, params);
		// The same params array formats type, message, title, details and action, so all their
		// templates share one set of argument positions.
		String message = getResourceText(bundle, messageKey, params);
		String title = getResourceText(bundle, titleKey, params);
		String details = getResourceText(bundle, detailsKey, params);
		String action = getResourceText(bundle, actionKey, params);

		//------ Case: exception as parameter instead of detailsMessageKey -------
		if (exception != null) {
		    // The exception's text is added after any details text, one item per line, as its
		    // localized message and then its toString form.
		    final String exText = exception.getLocalizedMessage() + "\n" + exception;
		    if (details != null) {
		        details += "\n" + exText;
		    } else {
		        details = exText;
		    }
		}

		//------ All the dialogs with their standard texts -----------------------
		if (type == null) {
			// A type key that is null or empty gives no text; this check turns that into
			// IllegalArgumentException before any window is created.
			throw new IllegalArgumentException("Dialog type must not be null!");
		}
		
		// check the parent frame passed in to make sure it is legitimate
		// because when not a JFrame the effects of looping to find an active
		// frame will be bypassed resulting in an unexpected NullPointerException
		final Component parent = validateParent(parentComp);
		
		Object[] buttonLabels = null;
		
		// An empty key array counts as none, so the standard buttons for the type are used.
		if (buttonLabelKeys != null && buttonLabelKeys.length > 0) {
		    buttonLabels = new String[buttonLabelKeys.length];
		    for (int i = 0; i < buttonLabelKeys.length; i++) {
		        buttonLabels[i] = getResourceText(bundle, buttonLabelKeys[i], null);
		    }
		}
		
		//------ Create the components -------------------------------------------
        final JPanel panel = new JPanel();
        final JLabel label1 = new JLabel(LABEL_MESSAGE);
        final JLabel label2 = new JLabel(LABEL_DETAILS);
        final JLabel label3 = new JLabel(LABEL_ACTION);
        final MultiLabel textArea1 = new MultiLabel(message);
        final MultiLabel textArea2 = new MultiLabel(details);
        final MultiLabel textArea3 = new MultiLabel(action);
        final GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        
        // details and action are optional
        if (details == null || details.trim().length() == 0) {
            label2.setVisible(false);
            textArea2.setVisible(false);
        }        
        if (action == null || action.trim().length() == 0) {
            label3.setVisible(false);
            textArea3.setVisible(false);
        }        
        
        //------ Place the components --------------------------------------------
		final java.awt.Insets i = new java.awt.Insets(5, 5, 5, 5);
		final int anchor = GridBagConstraints.NONE;
		final int fill = GridBagConstraints.BOTH;
		final int labelAlignment = GridBagConstraints.NORTHEAST;
		final int textAlignment = GridBagConstraints.NORTHWEST;
		// Labels are in column 0 and texts in column 1, one row each for message, details and
		// action. The argument named anchor is passed in the fill position and fill in the anchor
		// position.
		panel.add(label1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(textArea1, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textArea2, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textArea3, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        
		//------ Create the dialog and add the panel -----------------------------
        int messageIcon = JOptionPane.PLAIN_MESSAGE;
        
		Object defaultButton = null;
		// Only RETRY ignores case here; the other types must match exactly. A type not listed
		// gives a plain dialog and, without custom keys, no custom buttons.
		if (type.equalsIgnoreCase("RETRY")) {
			messageIcon = JOptionPane.QUESTION_MESSAGE;
			if (buttonLabels == null) {
				buttonLabels = new Object[] {
				    BUTTON_LABEL_RETRY_RETRY, BUTTON_LABEL_RETRY_CANCEL
				};
				// This default is replaced further down by the first button, so Retry ends up as
				// the default.
				defaultButton = BUTTON_LABEL_RETRY_CANCEL;
			}
		}
		else if (type.equals("DEAD_END")) {
			messageIcon = JOptionPane.ERROR_MESSAGE;
			if (buttonLabels == null) {
				buttonLabels = new Object[] {BUTTON_LABEL_DEAD_END_CLOSE};
				defaultButton = BUTTON_LABEL_DEAD_END_CLOSE;
			}
		}
		else if (type.equals("WARNING")) {
			messageIcon = JOptionPane.WARNING_MESSAGE;
			if (buttonLabels == null) {
				buttonLabels = new Object[] {BUTTON_LABEL_WARNING_OK};
				defaultButton = BUTTON_LABEL_WARNING_OK;
			}
		}
		else if (type.equals("INFO")) {
			messageIcon = JOptionPane.INFORMATION_MESSAGE;
			if (buttonLabels == null) {
				buttonLabels = new Object[] {BUTTON_LABEL_INFO_OK};
				defaultButton = BUTTON_LABEL_INFO_OK;
			}
		}
		else if (type.equals("CONFIRM")) {
			messageIcon = JOptionPane.WARNING_MESSAGE;
			if (buttonLabels == null) {
				buttonLabels = new Object[] {BUTTON_LABEL_WARNING_OK, BUTTON_LABEL_RETRY_CANCEL};
				defaultButton = BUTTON_LABEL_WARNING_OK;
			}
		}
		else {
		    messageIcon = JOptionPane.PLAIN_MESSAGE;
			
		}
		// Whenever there are buttons the first one becomes the default, whatever was chosen above.
		if (buttonLabels != null) {
			defaultButton = buttonLabels[0];
		}
		final JOptionPane pane = new JOptionPane(
			panel,
			messageIcon,
			JOptionPane.DEFAULT_OPTION,
			null,
			buttonLabels,
			defaultButton
		);

		final JDialog dialog = pane.createDialog(parent, title);
		dialog.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
		dialog.pack();
		// Modal, so this blocks until the dialog is closed and the pane holds the user's choice.
		dialog.show();
		dialog.dispose();
		Object selectedValue = pane.getValue();
		
		int result = JOptionPane.CLOSED_OPTION;
		// With custom button labels the pane returns the chosen label object, which is turned back
		// into its index; an Integer is taken as is; closing the window leaves CLOSED_OPTION.
		if (selectedValue == null || !(selectedValue instanceof Integer)) {
			if (selectedValue != null) {
			    for (int i0 = 0; buttonLabels != null && i0 < buttonLabels.length; i0++) {
			        // When two labels are equal the later index wins, because the loop does not
			        // stop at the first match.
			        if (buttonLabels[i0].equals(selectedValue)) {
			            result = i0;
					}
				}
			}
		} else {
		    result = ((Integer)selectedValue).intValue();
		}
		
		// With custom button keys the caller gets the raw button index and the type mapping below
		// is skipped.
		if (buttonLabelKeys != null) {
	        return result;
		} else {
			// Type is matched case-sensitively here, so "retry" gets the RETRY buttons but returns
			// the raw index, not RETRY_OPTION. DEAD_END always reports CLOSED_OPTION, and INFO
			// always reports OK_OPTION, even when the window was closed.
			if (type.equals("DEAD_END")) {    
				    result = JOptionPane.CLOSED_OPTION;
			} else if (type.equals("WARNING")) {
			        if (result == 0) {
			            result = JOptionPane.OK_OPTION;
			        } else {
			            // Anything other than the first button, including closing the window,
			            // counts as ignore.
			            result = IGNORE_OPTION;
			        }
			} else if (type.equals("RETRY")) {
			        if (result == 0) {
			            result = RETRY_OPTION;
			        } else {
			            result = JOptionPane.CANCEL_OPTION;
			        }
			} else if (type.equals("INFO")) {
			        result = JOptionPane.OK_OPTION;
			}
		}
		return result;		
	}


	/**
	 * Opens the login dialog and returns an according integer value.
	 * On the event dispatch thread of a 1.4 runtime, events are filtered
	 * through a private event queue while the dialog is shown.
	 *
	 * @param parentComp The parent component (centers the dialog).
	 * @param titleKey The title of the login dialog.
	 * @param labelMessageKey The label for the message text field (header).
	 * @param messageKey  The by default prefilled contents of the message text field
	 * @param labelUsernameKey The label for the username text field (header).
	 * @param labelPasswordKey The label for the password text field (header).
	 * @param usernameAndPassword Default username and password, must contain exactly two values.
	 *					Receives the entered values.
	 * @param buttonLabelKeys Optional keys for the button labels.
	 * @param bundleOrNull The resource bundle, or null for the default.
	 * @param params Optional format parameters.
	 *
	 * @return The index of the button the user chose, or -1.
	 */
	public static int showLoginDialogFiltered(
		final Component parentComp,
		final String titleKey,
		String labelMessageKey,
		String messageKey,
		final String labelUsernameKey,
		final String labelPasswordKey,
		final String[] usernameAndPassword,
		final String[] buttonLabelKeys,
		final ResourceBundle bundleOrNull,
		final Object[] params)
		throws IllegalArgumentException {
	    
		//------ Convert keys for standard buttons to i18n string ----------------
		ResourceBundle bundle;
		if (bundleOrNull == null) {
			bundle = getResources();
		} else {
		    bundle = bundleOrNull;
		}
		
		// Keys left null fall back to the login defaults, and title and message get the params.
		final String BUTTON_LABEL_LOGIN = getResourceText(bundle, "logindialog.button.login", null);
		final String BUTTON_LABEL_CANCEL = getResourceText(bundle, "logindialog.button.cancel", null);
		
		//------ Convert keys for standard labels to i18n string -----------------
		final String LABEL_MESSAGE = getResourceText(bundle, labelMessageKey, "logindialog.label.message", null);
		final String LABEL_USERNAME = getResourceText(bundle, labelUsernameKey, "logindialog.label.username", null);
		final String LABEL_PASSWORD = getResourceText(bundle, labelPasswordKey, "logindialog.label.password", null);
		
		//------ Put the strings together into the dialog  -----------------------
		final String title = getResourceText(bundle, titleKey, "logindialog.title", params);
		final String message = getResourceText(bundle, messageKey, "logindialog.message", params);

		//------ All the dialogs with their standard texts -----------------------
		// check the parent frame passed in to make sure it is legitimate
		// because when not a JFrame the effects of looping to find an active
		// frame will be bypassed resulting in an unexpected NullPointerException
		final Component parent = validateParent(parentComp);
		
		Object[] buttonLabels = null;
		
		if (buttonLabelKeys != null && buttonLabelKeys.length > 0) {
		    buttonLabels = new String[buttonLabelKeys.length];
		    for (int i = 0; i < buttonLabelKeys.length; i++) {
		        buttonLabels[i] = getResourceText(bundle, buttonLabelKeys[i], null);
		    }
		}
		
		//------ Create the components -------------------------------------------
        final JPanel panel = new JPanel();
        final JLabel label1 = new JLabel(LABEL_MESSAGE);
        final JLabel label2 = new JLabel(LABEL_USERNAME);
        final JLabel label3 = new JLabel(LABEL_PASSWORD);
        final MultiLabel textMessage = new MultiLabel(message);
        // usernameAndPassword must have at least two elements or this throws
        // ArrayIndexOutOfBoundsException; it is also the output array.
        final JTextField textUsername = new JTextField(usernameAndPassword[0]);
        final JPasswordField textPassword = new JPasswordField(usernameAndPassword[1]);
        final GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        
        //------ Place the components --------------------------------------------
		final java.awt.Insets i = new java.awt.Insets(5, 5, 5, 5);
		final int anchor = GridBagConstraints.NONE;
		final int fill = GridBagConstraints.BOTH;
		final int labelAlignment = GridBagConstraints.NORTHEAST;
		final int textAlignment = GridBagConstraints.NORTHWEST;
		panel.add(label1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(textMessage, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textUsername, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textPassword, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        
		//------ Create the dialog and add the panel -----------------------------
        int messageIcon = JOptionPane.INFORMATION_MESSAGE;
        
		// There is always at least one button from here on, so buttonLabels[0] below is safe to
		// read.
		if (buttonLabels == null) {
			buttonLabels = new Object[] {
			    BUTTON_LABEL_LOGIN, BUTTON_LABEL_CANCEL
			};
		}
		final JOptionPane pane = new JOptionPane(
			panel,
			messageIcon,
			JOptionPane.DEFAULT_OPTION,
			null,		//icons
			buttonLabels,
			buttonLabels[0]
		);
		
		final JDialog dialog = pane.createDialog(parent, title);
		
		PublicEventQueueFiltered publicEventQueue = null;
		try {
			// If the property is absent the runtime is taken as 1.5, which means no filtering.
			final String javaVersion = System.getProperty("java.version", "1.5");
			logger.debug("Found Java Runtime in version: " + javaVersion);
			// check if we're in EDT, because dispatchThread is private
			if (EventQueue.isDispatchThread() && javaVersion.startsWith("1.4")) {
			    // only for Java Version 1.4, we must provide our private Event Queue. we
			    // are at EDT therefore using Toolkit.getSystemEventQueue is safe
			    EventQueue eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
			    // The filtering queue is pushed only on the event dispatch thread of a 1.4
			    // runtime; everywhere else the dialog is shown normally.
			    publicEventQueue = new PublicEventQueueFiltered(dialog);
			    eq.push(publicEventQueue);
			}	
			dialog.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
			dialog.pack();
			// Blocks until the dialog closes; the finally block then pops the filtering queue even
			// if showing the dialog threw.
			dialog.setVisible(true);
		} finally {
			// the dialog has been closed or an exception has been thrown in the try block.
			// cleanup data if neccessary, in detail we've to free the public event queue again
			if (publicEventQueue != null) {
			    // free private Event Queue and dispose it
				publicEventQueue.pop();
			    // free all not proccessed and stored events to the applications event queues
				publicEventQueue.replayRemovedEvents();
			    // for GC, free all references
			    publicEventQueue = null;
			}
		}

		// The fields are copied back into the array whatever button was pressed, including cancel
		// or closing the window.
		final Object selectedValue = pane.getValue();
		
		usernameAndPassword[0] = textUsername.getText();
		usernameAndPassword[1] = textPassword.getText();
		
		int result = JOptionPane.CLOSED_OPTION;
		if (selectedValue == null || !(selectedValue instanceof Integer)) {
			if (selectedValue != null) {
				// The choice becomes the index of the chosen label; closing the window gives -1.
				// No mapping by type is done here.
				for (int i0 = 0; i0 < buttonLabels.length; i0++) {
			        if (buttonLabels[i0].equals(selectedValue)) {
			            result = i0;
					}
				}
			}
		} else {
		    result = ((Integer)selectedValue).intValue();
		}
		
		return result;
	}

	/**
	 * Opens the login dialog and returns an according integer value.
	 *
	 * @param parentComp The parent component (centers the dialog).
	 * @param titleKey The title of the login dialog.
	 * @param labelMessageKey The label for the message text field (header).
	 * @param messageKey  The by default prefilled contents of the message text field
	 * @param labelUsernameKey The label for the username text field (header).
	 * @param labelPasswordKey The label for the password text field (header).
	 * @param usernameAndPassword Default username and password, must contain exactly two values.
	 *					Receives the entered values.
	 * @param buttonLabelKeys Optional keys for the button labels.
	 * @param bundleOrNull The resource bundle, or null for the default.
	 * @param params Optional format parameters.
	 *
	 * @return The index of the button the user chose, or -1.
	 */
	public static int showLoginDialog(
		final Component parentComp,
		final String titleKey,
		String labelMessageKey,
		String messageKey,
		final String labelUsernameKey,
		final String labelPasswordKey,
		final String[] usernameAndPassword,
		final String[] buttonLabelKeys,
		final ResourceBundle bundleOrNull,
		final Object[] params)
		throws IllegalArgumentException {
	    
		//------ Convert keys for standard buttons to i18n string ----------------
		ResourceBundle bundle;
		if (bundleOrNull == null) {
			bundle = getResources();
		} else {
		    bundle = bundleOrNull;
		}
		
		final String BUTTON_LABEL_LOGIN = getResourceText(bundle, "logindialog.button.login", null);
		final String BUTTON_LABEL_CANCEL = getResourceText(bundle, "logindialog.button.cancel", null);
		
		//------ Convert keys for standard labels to i18n string -----------------
		final String LABEL_MESSAGE = getResourceText(bundle, labelMessageKey, "logindialog.label.message", null);
		final String LABEL_USERNAME = getResourceText(bundle, labelUsernameKey, "logindialog.label.username", null);
		final String LABEL_PASSWORD = getResourceText(bundle, labelPasswordKey, "logindialog.label.password", null);
		
		//------ Put the strings together into the dialog  -----------------------
		final String title = getResourceText(bundle, titleKey, "logindialog.title", params);
		final String message = getResourceText(bundle, messageKey, "logindialog.message", params);

		//------ All the dialogs with their standard texts -----------------------
		// check the parent frame passed in to make sure it is legitimate
		// because when not a JFrame the effects of looping to find an active
		// frame will be bypassed resulting in an unexpected NullPointerException
		final Component parent = validateParent(parentComp);
		
		Object[] buttonLabels = null;
		
		if (buttonLabelKeys != null && buttonLabelKeys.length > 0) {
		    buttonLabels = new String[buttonLabelKeys.length];
		    for (int i = 0; i < buttonLabelKeys.length; i++) {
		        buttonLabels[i] = getResourceText(bundle, buttonLabelKeys[i], null);
		    }
		}
		
		//------ Create the components -------------------------------------------
        final JPanel panel = new JPanel();
        final JLabel label1 = new JLabel(LABEL_MESSAGE);
        final JLabel label2 = new JLabel(LABEL_USERNAME);
        final JLabel label3 = new JLabel(LABEL_PASSWORD);
        final MultiLabel textMessage = new MultiLabel(message);
        final JTextField textUsername = new JTextField(usernameAndPassword[0]);
        final JPasswordField textPassword = new JPasswordField(usernameAndPassword[1]);
        final GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        
        //------ Place the components --------------------------------------------
		final java.awt.Insets i = new java.awt.Insets(5, 5, 5, 5);
		final int anchor = GridBagConstraints.NONE;
		final int fill = GridBagConstraints.BOTH;
		final int labelAlignment = GridBagConstraints.NORTHEAST;
		final int textAlignment = GridBagConstraints.NORTHWEST;
		panel.add(label1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label2, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(label3, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, labelAlignment , anchor, i, 5, 0));
        panel.add(textMessage, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textUsername, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        panel.add(textPassword, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, textAlignment , fill, i, 5, 0));
        
		//------ Create the dialog and add the panel -----------------------------
        int messageIcon = JOptionPane.INFORMATION_MESSAGE;
        
		// Same as showLoginDialogFiltered, but without the event queue filtering; the default is
		// always the first button.
		Object defaultButton = null;
		if (buttonLabels == null) {
			buttonLabels = new Object[] {
			    BUTTON_LABEL_LOGIN, BUTTON_LABEL_CANCEL
			};
			defaultButton = BUTTON_LABEL_LOGIN;
		} else {
			defaultButton = buttonLabels[0];
		}
		
		final JOptionPane pane = new JOptionPane(
			panel,
			messageIcon,
			JOptionPane.DEFAULT_OPTION,
			null,		//icons
			buttonLabels,
			defaultButton
		);
		final JDialog dialog = pane.createDialog(parent, title);
		dialog.applyComponentOrientation(ComponentOrientation.getOrientation(JComponent.getDefaultLocale()));
		dialog.pack();
		dialog.setVisible(true);
		
		final Object selectedValue = pane.getValue();
		
		// The array is overwritten on every exit path, so callers must check the result before
		// using the values.
		usernameAndPassword[0] = textUsername.getText();
		usernameAndPassword[1] = textPassword.getText();
		
		int result = JOptionPane.CLOSED_OPTION;
		if (selectedValue == null || !(selectedValue instanceof Integer)) {
			if (selectedValue != null) {
				for (int i0 = 0; i0 < buttonLabels.length; i0++) {
			        if (buttonLabels[i0].equals(selectedValue)) {
			            result = i0;
					}
				}
			}
		} else {
		    result = ((Integer)selectedValue).intValue();
		}
		
		return result;
	}

}
