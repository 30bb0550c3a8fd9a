/*
 * Registers the install directory in the Windows Path registry value and in an EWANAPI_DIR
 * environment variable. Installation first strips the target directory from both the per-user and
 * the machine-wide Path. It then prepends the directory to the machine-wide Path, falling back to
 * the per-user Path if that write fails, and sets EWANAPI_DIR the same way, system scope first.
 * Uninstallation strips the directory from both Paths and then removes the variable from both
 * scopes. Path values are read through RegistryKey and written back as REG_EXPAND_SZ strings split
 * on the platform path separator.
 */
package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.common.win32.RegistryException;
import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.common.win32.ValueType;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class PathInstallStep implements ISetupOperationStep
{
	// member variables
	private String errorMessage = "";
	
    // constants
    protected static final RegistryKey userPath =
    	new RegistryKey(RootHive.HKEY_CURRENT_USER, "Environment");
    /**
     * Writing under HKEY_LOCAL_MACHINE normally needs administrator rights. When that write fails,
     * installation falls back to userPath.
     */
    protected static final RegistryKey systemPath =
    	new RegistryKey(RootHive.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment");
    /**
     * Windows registry value names are case-insensitive, so this name also matches a value stored
     * as "PATH".
     */
    protected static final String PATH = "Path";
    protected static final String ENV_VARIABLE_EWANAPI_INSTALL_DIR = "EWANAPI_DIR";

    // methods from ISetupOperationStep
    public int getWeight()
    {
        return 100;
    }
    
	public boolean performInstallationStep(SetupContext aContext, SetupController aController)
    {
        boolean success = true;
        aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.changepath"));
        // Removing the directory before adding it keeps it from appearing twice when installation
        // or maintenance runs again.
        success = cleanPath(userPath, aContext.getTargetDirectory());
        success = cleanPath(systemPath, aContext.getTargetDirectory());
        
        if(!success)
        {            
            setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.noremovepath"));
            return success;
        }
        else
        {
            // The system Path is tried first. The user Path is written only when addPath on the
            // system key reports a RegistryException.
            success = addPath(systemPath, aContext.getTargetDirectory());
            if(!success)
            {
                success = addPath(userPath, aContext.getTargetDirectory());
                if(!success)
                {
                    setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.noaddpath"));
                }
            }
        }
        
        if(success)
        {
            // set EWANAPI_DIR environment variable in scope 2
            success = Environment.setVariable(ENV_VARIABLE_EWANAPI_INSTALL_DIR,
            		aContext.getTargetDirectory(), Environment.SYSTEM_ENVIRONMENT, false);
            
            if(!success)
            {
                // fall back to scope 1
                success = Environment.setVariable(ENV_VARIABLE_EWANAPI_INSTALL_DIR,
                		aContext.getTargetDirectory(), Environment.USER_ENVIRONMENT, false);
            }
        }

        // Progress always reaches 100 here, whatever the outcome.
        aController.progress(100, aContext.getResourceString("installer.ewanapi.error.step.changedpath"));
        
        return success;
    }
    
    //-- ISetupOperationStep
    public boolean performMaintenanceStep(SetupContext aContext, SetupController aController)
    {
        return performInstallationStep(aContext, aController);
    }
    
    public boolean performUninstallationStep(SetupContext aContext, SetupController aController)
    {
        boolean success = true;
        
        // remove or clean Path variable
        success = cleanPath(userPath, aContext.getTargetDirectory());
        
        if(success)
        {
	        success = cleanPath(systemPath, aContext.getTargetDirectory());
        }

        // The results of removeVariable are ignored, so a variable that is already gone does not
        // fail uninstall. Both scopes are tried only after both Paths were cleaned.
        if(success)
        {
            // try to remove environment variable in scope 2
            Environment.removeVariable(ENV_VARIABLE_EWANAPI_INSTALL_DIR, Environment.SYSTEM_ENVIRONMENT, false);
        }

        if(success)
        {
            // try to remove environment variable in scope 1
            Environment.removeVariable(ENV_VARIABLE_EWANAPI_INSTALL_DIR, Environment.USER_ENVIRONMENT, false);
        }

        if(!success)
        {
        	// didn't work. Be sure to inform user properly
            setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.noremovepath"));
        }
        
        return success;
    }

    protected boolean cleanPath(RegistryKey aKey, String aPath)
    {
    	// Splits the value on File.pathSeparator and drops every element equal to aPath, ignoring
    	// case, then joins the rest back together. For example, "C:\a;C:\EWAN;C:\b" with aPath
    	// "c:\ewan" becomes "C:\a;C:\b". Apart from case the match is exact, so "C:\EWAN\" with a
    	// trailing backslash is kept. StringTokenizer skips empty tokens, so ";;" collapses to one
    	// separator.
    	ArrayList<String> newPathElements = new ArrayList<String>();
    	String currentElement = null;
    	boolean success = true;
    	boolean changeNeeded = false;
    	
    	try
    	{
    		// only clean up if it exists
    		if(aKey.exists() && aKey.hasValue(PATH))
    		{
    			// go through every value and check if it belongs
    			StringTokenizer st = new StringTokenizer((String)aKey.getValue(PATH), File.pathSeparator);
    			while(st.hasMoreTokens())
    			{
    				currentElement = st.nextToken();
    				
    				if(currentElement.equalsIgnoreCase(aPath))
    				{
    					// same path? ignore
    					changeNeeded = true;
    				}
    				else
    				{
    					// save path
    					newPathElements.add(currentElement);
    				}
    			}
    			
    			// write new path from scratch
    			String newPath = "";
    			
    			Iterator<String> it = newPathElements.iterator();
    			while(it.hasNext())
    			{
    				newPath += it.next();
    				if(it.hasNext())
    				{
    					newPath += File.pathSeparator;
    				}
    			}
    			
    			// create or set path value
    			aKey.setValue(PATH, ValueType.REG_EXPAND_SZ, newPath, true);
    		}
    	}
    	catch(RegistryException ex)
    	{
    		// So a RegistryException raised before any match, such as one from reading the machine
    		// key without rights, still returns true and lets installation go on.
    		if(changeNeeded)
    		{
	    		// only collect exception if we did find and remove an entry
    			success = false;
    		}
    	}
		
		return success;
    }
    
    /**
     * Creates the key if needed and puts aPath ahead of every existing element. For example,
     * "C:\a" with aPath "D:\e" becomes "D:\e;C:\a", and an empty or missing value becomes just
     * "D:\e" with no separator. Any RegistryException, including one from create, returns false.
     */
    protected boolean addPath(RegistryKey aKey, String aPath)
    {
        String oldPath = null;
        boolean success = true;

        try
        {
            // create key if it doesn't exist, yet
            if(!aKey.exists())
            {
                aKey.create();
            }
            
            // check for path value
            if(aKey.hasValue(PATH))
            {
            	oldPath = (String)aKey.getValue(PATH);
            }
            else
            {
            	oldPath = "";
            }
            
            if(oldPath.length() > 0)
            {
                // only add path separator if existing path nonempty
            	oldPath = File.pathSeparator + oldPath; 
            }
            
            // prepend the given path
            oldPath = aPath + oldPath;
            
            // create or set path value
        	aKey.setValue(PATH, ValueType.REG_EXPAND_SZ, oldPath, false);
        }
        catch(RegistryException ex)
        {
            success = false;
        }
        return success;
    }

    // getters & setters
    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String aMessage)
    {
        errorMessage = aMessage;
    }
    
    /**
     * Creates an instance and calls the inherited Object.equals with a String. The result is false
     * and is discarded.
     */
    public static void main(String[] args)
    {
    	PathInstallStep pathInstaller = new PathInstallStep();
    	pathInstaller.equals("0");
    }
}
