/*
 * Runs a list of weighted setup steps and maps each step's own 0–100 progress onto one Swing
 * progress bar. Steps are added first, then walked with hasNext and next: forwards normally,
 * backwards in uninstall mode.
 */
package com.hp.tis.ewo.setup;

import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class SetupController {

  
  private int totalWeight = 0; 
  private ArrayList<ISetupOperationStep> steps = new ArrayList<ISetupOperationStep>();
  private int currentStep = -1;
  private int currentWeight = 0;
  private SetupContext context = null;

	private javax.swing.JLabel label;
	private javax.swing.JProgressBar progressBar;

  public SetupController(SetupContext aContext, javax.swing.JLabel aControllerLabel, javax.swing.JProgressBar aProgressBar) {
  	context = aContext;
  	label = aControllerLabel;
  	progressBar = aProgressBar;
  }
  
  /**
   * Each add resets the cursor, so all steps must be added before iteration starts.
   */
  public void addStep(ISetupOperationStep aStep) {
    if(aStep != null) {
      steps.add(aStep);
      totalWeight += aStep.getWeight();
    }
    if(context.getInstallationMode() == SetupContext.INSTALLMODE_UNINSTALL) {
    	// start past the last step so next() walks the steps backwards.
    	currentStep = steps.size();
    }
    else {
  		currentStep = -1;
    }
  }
  
  public boolean hasNext() {
  	if(context.getInstallationMode() == SetupContext.INSTALLMODE_UNINSTALL) {
  		return (currentStep - 1) >= 0;
  	}
  	else {
  		return (currentStep + 1) < steps.size();
  	}
  }

  /**
   * Before moving, adds the finished step's weight to currentWeight; the first call starts out of
   * range and adds nothing.
   */
  public ISetupOperationStep next() {
  	if(currentStep >= 0 && currentStep < steps.size()) {
  		currentWeight += steps.get(currentStep).getWeight();
  	}
  	if(context.getInstallationMode() == SetupContext.INSTALLMODE_UNINSTALL) {
  		currentStep--;
  	}
  	else {
  		currentStep++;
  	}
  	return steps.get(currentStep);
  }
  
  /**
   * Needs next() to have run and a non-zero total weight. Example: with weights 10, 30, 60, the
   * second step current and 50% reported, delta is 50*30/100 = 15 and the bar shows 10+15 = 25.
   */
  public void progress(int aPercentage, final String aText) {
  	if(aPercentage > 100)
  		aPercentage = 100;
  	if(aPercentage < 0)
  		aPercentage = 0;
  	
  	final int delta = aPercentage * steps.get(currentStep).getWeight() / totalWeight; 

    Runnable r = new Runnable() {
    	public void run() {
    		label.setText(aText);
    		progressBar.setValue(currentWeight * 100 / totalWeight + delta);
    	}
    };
    
    SwingUtilities.invokeLater(r);
  	
  	try {Thread.sleep(200);} catch(InterruptedException e) {}
  }
  
}
