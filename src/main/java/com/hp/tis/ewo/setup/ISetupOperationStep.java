package com.hp.tis.ewo.setup;

/**
 * One unit of the setup process. It can run in installation, maintenance or uninstallation mode. A
 * false result from any perform method means the step failed, and getErrorMessage then gives the
 * reason. getWeight is the number of steps the unit counts for.
 */
public interface ISetupOperationStep
{
    /**
     * Returns a weight value according to the stepscount it represents.
     *
     * @return the steps count
     */
    public int getWeight();


    /**
     * Do the installation step
     *
     * @param setupContext the setupContext to read related information
     * @param setupController the controller of the setup process
     *
     * @return true, if the installation step has been successfully fulfilled.
     */
    public boolean performInstallationStep(final SetupContext setupContext, final SetupController setupController);


    /**
     * Do the maintenance step
     *
     * @param setupContext the setupContext to read related information
     * @param setupController the controller of the setup process
     *
     * @return true, if the maintenance step has been successfully fulfilled.
     */
    public boolean performMaintenanceStep(final SetupContext setupContext, final SetupController setupController);


    /**
     * Do the uninstallation step
     *
     * @param setupContext the setupContext to read related information
     * @param setupController the controller of the setup process
     *
     * @return true, if the uninstallation step has been successfully fulfilled.
     */
    public boolean performUninstallationStep(final SetupContext setupContext, final SetupController setupController);


    /**
     * Retrieves an error message, if the last step has not been fulfilled successfully.
     *
     * @return an error message
     */
    public String getErrorMessage();
}
