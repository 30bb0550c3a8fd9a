/*
 * Installs and removes a fixed set of program files as one setup step. Installation makes sure the
 * stage directory exists, then downloads each file from the context's download URL base and stores
 * it there, stopping at the first file that fails. The executable is stored under three names.
 * Maintenance simply repeats installation. Uninstallation deletes the files from the target
 * directory one at a time and then removes the directory itself. Every failure writes a localized
 * message into one shared errorMessage field, which keeps only the latest failure.
 */
package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.FileDownloader;
import com.hp.tis.ewo.setup.ISetupOperationStep;
import com.hp.tis.ewo.setup.SetupContext;
import com.hp.tis.ewo.setup.SetupController;
import com.hp.tis.ewo.setup.StringUtil;

import java.io.File;
import java.io.IOException;

public class FileInstallStep implements ISetupOperationStep
{
    // member variables
    private String errorMessage = "";

    // constants
    private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(FileInstallStep.class);

    // methods from ISetupOperationStep
    public int getWeight()
    {
        return 100;
    }

    protected boolean copyFile(SetupContext aContext, SetupController aController, String aFilename)
    {
        // Single-target form: the file is stored under its own name, so "ewanapi.jar" is saved as
        // "ewanapi.jar".
        return copyFile(aContext, aController, aFilename, new String[] { aFilename });
    }

    protected boolean copyFile(SetupContext aContext, SetupController aController,
            String aSourceFilename, String[] targetFilenames)
    {
        boolean success = true;
        // One downloader is used per source file. Its download runs once and store is then called
        // for each target name, so every name receives the same downloaded content.
        FileDownloader downloader = new FileDownloader(aContext.getDownloadUrlBase(), aSourceFilename);
        try
        {
        	logger.debug("Downloading from: " + aContext.getDownloadUrlBase() + ", " + aSourceFilename);
            downloader.download();
            logger.debug("Downloaded.");
        }
        catch(Exception ex)
        {
            // Any exception from download counts as failure, not only IOException. The message
            // quotes the downloader's full source URL, and no target is written.
            success = false;
            setErrorMessage(aContext.getResourceString("installer.ewanapi.error.nosourcefile",
                    new String[]{ downloader.getSourceUrl() })); 
        }
        
        if(success)
        {
            int mirrorIndex = 0;
            // The loop keeps going after a failed store, so later targets are still tried. Once
            // success is false it stays false, and the error message names the last target that
            // failed.
            for (mirrorIndex = 0; mirrorIndex < targetFilenames.length; mirrorIndex++)
            {
                try
                {
                	logger.debug("Storing as: " + aContext.getStageDirectory() + ", " + targetFilenames[mirrorIndex]);
                    downloader.store(aContext.getStageDirectory(), targetFilenames[mirrorIndex], true);
		            logger.debug("Stored.");
                }
                catch(IOException ex)
                {
                    success = false;
                    setErrorMessage(aContext.getResourceString("installer.ewanapi.error.nowritetargetfile",
                            new String[] { FileDownloader.getTarget(aContext.getStageDirectory(), targetFilenames[mirrorIndex]) }));
                }
            }
        }
        return success;
    }
    
    //-- ISetupOperationStep
    public boolean performMaintenanceStep(SetupContext aContext, SetupController aController)
    {
        return performInstallationStep(aContext, aController);
    }
    
	public boolean performInstallationStep(SetupContext aContext, SetupController aController)
    {
        boolean success = false;
        aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.creatingdirectory",
                aContext.getStageDirectory()));
        // If the stage directory cannot be created, nothing is downloaded and progress jumps
        // straight to 100.
        success = selectAndCreateTargetDirectory(aContext, aContext.getStageDirectory());
        
        if(success)
        {
            aController.progress(15, aContext.getResourceString("installer.ewanapi.error.step.copyfile", "ewanapi.exe"));
            // The executable is downloaded once and stored three times, as ewanapi.exe, wisapi.exe
            // and wis.exe.
            success = copyFile(aContext, aController, "ewanapi.exe", new String[] { "ewanapi.exe", "wisapi.exe", "wis.exe"});
            logger.debug("Copied: ewanapi.exe. Success: "+success);
        }

        if(success)
        {
            // The DLL name follows the running JVM. On a 64-bit JVM this installs hpwin64.dll; any
            // other value, including an absent property, installs hpwin32.dll.
            String hpwinDLLName = getHPWinDllName();
            aController.progress(65, aContext.getResourceString("installer.ewanapi.error.step.copyfile", hpwinDLLName));
            success = copyFile(aContext, aController, hpwinDLLName);
            logger.debug("Copied: "+hpwinDLLName+". Success: "+success);
        }

        if(success)
        {
            aController.progress(80, aContext.getResourceString("installer.ewanapi.error.step.copyfile", "ewanapi.jar"));
            success = copyFile(aContext, aController, "ewanapi.jar");
            logger.debug("Copied: ewanapi.jar. Success: "+success);
        }

        // Progress always ends at 100, whatever the outcome; only the return value reports
        // success.
        aController.progress(100, "");
        return success;
    }

    public boolean performUninstallationStep(SetupContext aContext, SetupController aController)
    {
        boolean success = false;
        // Uninstall deletes both DLL variants, not just the one getHPWinDllName would pick. Files
        // are removed before the directory because File.delete on a directory only succeeds when
        // it is empty.
        aController.progress(0, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "hpwin32.dll"));
        success = deleteFile(aContext, "hpwin32.dll");

        if(success)
        {
            aController.progress(7, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "hpwin64.dll"));
            success = deleteFile(aContext, "hpwin64.dll");
        }

        if(success)
        {
            aController.progress(15, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "ewanapi.jar"));
            success = deleteFile(aContext, "ewanapi.jar");
        }

        if(success)
        {
            aController.progress(35, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "wis.exe"));
            success = deleteFile(aContext, "wis.exe");
        }

        if(success)
        {
            aController.progress(50, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "wisapi.exe"));
            success = deleteFile(aContext, "wisapi.exe");
        }
        
        if(success)
        {
            aController.progress(65, aContext.getResourceString("installer.ewanapi.error.step.deletefile", "ewanapi.exe"));
            success = deleteFile(aContext, "ewanapi.exe");
        }

        if(success)
        {
            aController.progress(80, aContext.getResourceString("installer.ewanapi.error.step.deletedirectory", aContext.getTargetDirectory()));
            // File.delete removes only an empty directory. Any file still left inside makes this
            // return false and records the nodeletedirectory message.
            success = (new File(aContext.getTargetDirectory())).delete();
            if(!success)
            {            
                setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.nodeletedirectory",
                        aContext.getTargetDirectory()));
            }
        }

        aController.progress(100, "");
        return success;
    }
    
    protected boolean deleteFile(SetupContext aContext, String aFilename)
    {
        String fileToDelete = null;
        boolean success = true;
        // The target directory and the file name are joined and passed through
        // StringUtil.cleanPath. The error message shows this cleaned path.
        fileToDelete = StringUtil.cleanPath(aContext.getTargetDirectory() + File.separator + aFilename);
        File file = new File(fileToDelete);
        // A file that does not exist counts as deleted, so uninstall still succeeds after a
        // partial install or when run a second time.
        if(file.exists())
        {
            success = file.delete();
        }
        if(!success)
        {            
            setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.nodeletefile", fileToDelete));
        }
        return success;
    }

    protected boolean selectAndCreateTargetDirectory(SetupContext aContext, String aTargetDirectory)
    {
        boolean success = true;
        try
        {
            File targetDir = new File(aTargetDirectory);
            // An existing directory is accepted as it is. Otherwise mkdirs also creates any
            // missing parents. A false result from mkdirs, or any exception, becomes a failure
            // with the nocreatedirectory message.
            if(!targetDir.isDirectory())
            {
                success = targetDir.mkdirs();
            }
        }
        catch(Exception ex)
        {
            success = false;
        }
        
        if(!success)
        {
            setErrorMessage(aContext.getResourceString("installer.ewanapi.error.step.nocreatedirectory",
                    aTargetDirectory));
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

    // get bitness of library
    public static String getHPWinLibraryName()
    {
        // JVMs that set sun.arch.data.model report their bitness in it. The "?" default means a
        // JVM without the property falls through to the 32-bit name.
        if(System.getProperty("sun.arch.data.model", "?").equals("64"))
        {
            return HPWIN64_LIBRARY_NAME;
        }
        else
        {
            return HPWIN32_LIBRARY_NAME;
        }
    }
    
    public static String getHPWinDllName()
    {
        return getHPWinLibraryName() + ".dll";
    }

    /**
     * These are base names without an extension; getHPWinDllName appends ".dll".
     */
    public static final String HPWIN32_LIBRARY_NAME = "hpwin32";
    public static final String HPWIN64_LIBRARY_NAME = "hpwin64";
}
