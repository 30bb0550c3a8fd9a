package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.emulation.Autoline8_2;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;

/**
 * Installation step to install/uninstall the Autoline 8.2 emulation.
 */
public class Autoline8_2InstallStep implements ISetupOperationStep {
  //-------------------------------------------------------------------------------------------------------------------
  private String errorMessage = "";
  
  //-------------------------------------------------------------------------------------------------------------------
  /** Creates a new instance. */
  public Autoline8_2InstallStep() {
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Obtain the weight of this step - the number of unit of work it represents.
   * @return A relative value indicating the weight of this step, larger numbers mean more.
   */
  public int getWeight() {
    // this task should be pretty fast, but even so it is registered rather heavily
    return 100;
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Perform the maintenance operation (re-) associated with this step.
   * @param aContext The context to operate in.
   * @param aController The controller object to update the progress on.
   * @return True on success, false on failure. 
   */
  public boolean performMaintenanceStep(SetupContext aContext, SetupController aController) {
    // Maintenance does no work here; it only reports that the step is complete.
    boolean success = true;

    // done
    aController.progress(100, "");
    return success;
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Perform the installation operation associated with this step.
   * @param aContext The context to operate in.
   * @param aController The controller object to update the progress on.
   * @return True on success, false on failure. 
   */
  public boolean performInstallationStep(SetupContext aContext, SetupController aController) {
    boolean success = true;
    
    // perform the installation step
    aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.installAutoline82Emulation"));
    // The install runs only when the context requests Autoline 8.2. Otherwise the step still
    // succeeds, and progress always reaches 100 even after a failure.
    Autoline8_2 emulation = new Autoline8_2();

    try {
      // process if needed
      if (aContext.isAutoline82Install()) {
        success = emulation.install(aContext.getAutoline82EPCServer(), aContext.getAutoline82WISServer(), aContext.getTargetDirectory());
        }
      }
    catch(Exception ex) {
      // Any exception from the emulation counts as failure and is not rethrown; it becomes the
      // error message.
      success = false;
      setErrorMessage(ex.toString());
      }

    // done
    aController.progress(100, "");
    return success;
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * Perform the uninstallation operation associated with this step.
   * @param aContext The context to operate in.
   * @param aController The controller object to update the progress on.
   * @return True on success, false on failure. 
   */
  public boolean performUninstallationStep(SetupContext aContext, SetupController aController) {
    boolean success = true;
    
    // perform the uninstall step
    aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.uninstallAutoline82Emulation"));
    Autoline8_2 emulation = new Autoline8_2();

    try {
      // An emulation that is not active is treated as already uninstalled, so the step succeeds.
      if (emulation.isActive()) {
        success = emulation.uninstall();
        }
      }
    catch(Exception ex) {
      success = false;
      setErrorMessage(ex.toString());
      }

    // done
    aController.progress(100, "");
    return success;
    }

  //-------------------------------------------------------------------------------------------------------------------
  /**
   * This method can be used to obtain the last error message provided by this operation step.
   * @return A string.
   */
  public String getErrorMessage() {
    return errorMessage;
    }
    
  //-------------------------------------------------------------------------------------------------------------------
  /**
   * This method can be used to update the error message of this operation step.
   * @param aMessage The new message.
   */
  public void setErrorMessage(String aMessage) {
    this.errorMessage = aMessage;
    }
  }
  //-------------------------------------------------------------------------------------------------------------------
