package com.hp.tis.ewo.setup.ewanapi;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Main containter object for the setup dialog of the EWANAPI component.
 */
public class EWANAPISetup extends JFrame {
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Create a new instance of a setup dialog for the EWANAPI component.
   * @param args The command line arguments passed to the program, handed on to the setup dialog.
   */
  public EWANAPISetup(String[] args) {
    // Places an invisible frame off screen so that the dialog has an owner and a taskbar entry.
    setBounds(
      -10000,-10000,
      0, 0
      );
    setTitle("EWANAPI Installation");
    show();
    
    // The frame is disposed right after the dialog constructor returns, which assumes the dialog
    // blocks until the user has finished with it.
    new EWANAPISetupDialog(this, args);
    
    dispose();
    }

  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Create a new instance of a setup dialog for the EWANAPI component.
   * @param frame The owner frame of the setup dialog.
   * @param args The command line arguments passed to the program, handed on to the setup dialog.
   */
  public EWANAPISetup(JFrame frame, String[] args) {
    new EWANAPISetupDialog(frame, args);
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Application entry point.
   * @param args The command line arguments passed to the program.
   */
  public static void main(String[] args) {
    // set some gui defaults
    try {
      // Falls back to the default look and feel if the system one cannot be set.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
    catch(Exception ex) {
      }
    
    new EWANAPISetup(args);
    }
  }
  //-------------------------------------------------------------------------------------------------------------------
