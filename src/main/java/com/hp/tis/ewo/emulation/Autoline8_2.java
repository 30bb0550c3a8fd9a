/*
 * Sets up and removes an emulation of EPC and WIS installs on Windows, and can raise short-lived
 * hidden windows that look like those programs. install writes the registry keys, a shortcut to
 * ewanapi.exe in the Windows directory and several environment variables, then sets the flag that
 * isActive reads; uninstall undoes these steps one by one and throws at the first step that fails.
 * getEPCShoppingListFile and getEPCVIN read values back from the registry. createFakeWindow stores
 * its window in frm, dlg or windowHandle, and closeFakeWindow must be called afterwards to dispose
 * of it.
 */
package com.hp.tis.ewo.emulation;

import com.hp.tis.ewo.common.win32.AccessDeniedException;
import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.common.win32.RegistryKey;
import com.hp.tis.ewo.common.win32.RootHive;
import com.hp.tis.ewo.common.win32.ValueType;
import com.hp.tis.ewo.common.win32.Win32File;
import com.hp.tis.ewo.common.win32.Window;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;

/**
 * Simulation of EPC/WIS application types for autoline 8.2
 */
public class Autoline8_2
{

	/**
	 * install writes "1" here, and isActive treats any value other than null or "0" as active.
	 */
	protected static final String AUTOLINE_ENV_VARIABLE = "EWANAPI_AUTOLINE_8.2";
	
	// EPC specific constants
	protected final static String EPC_FP_LINK = "dbepc.lnk";
	/**
	 * installEPC writes the server share path under InstallLocation, getEPCShoppingListFile reads
	 * it back, and uninstall deletes only that value and keeps the key.
	 */
	protected final static RegistryKey EPC_FP_INSTALL_REG   = new RegistryKey (RootHive.HKEY_LOCAL_MACHINE,"SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\winmbww.exe");
	protected final static String EPC_FP_INSTALL_VALUE = "InstallLocation";
	/**
	 * Unlike the key above, uninstall deletes this key and the BHROOT key completely.
	 */
	protected final static RegistryKey EPC_FP_INSTALL_REG_2 = new RegistryKey (RootHive.HKEY_LOCAL_MACHINE,"SOFTWARE\\Bell & Howell\\EPC FP\\11.4.3");
	protected final static String EPC_FP_INSTALL_VALUE_2 = "";
	protected final static RegistryKey EPC_FP_INSTALL_REG_3   = new RegistryKey (RootHive.HKEY_LOCAL_MACHINE,"SOFTWARE\\BellHowellApps\\DEFAULT\\BHROOT");
	protected final static String EPC_FP_INSTALL_VALUE_3 = "";
	
	/**
	 * Goes after the server name, so server "srv1" gives \\srv1\MBXX-mbxx.
	 */
	protected final static String EPC_FP_SHARE_NAME     = "MBXX-mbxx";
	protected final static String EPC_FP_FOLDER_NAME = "System\\Mbxfer";
	protected final static String EPC_FP_WINDOW_TITLE   = "EPC Flexible Publishing";
	/**
	 * Only read, by getEPCVIN; nothing in this class writes it.
	 */
	protected final static RegistryKey EPC_FP_VIN_REG   = new RegistryKey (RootHive.HKEY_LOCAL_MACHINE,"SOFTWARE\\Daimler-Benz\\DB PM\\FIN");
	protected final static String EPC_FP_VIN_VALUE = "0";

	// WIS specific constants
	protected final static String WIS_WINDOW_TITLE = "wis";
	/**
	 * The EPC fake window uses its title as its class name as well.
	 */
	protected final static String WIS_WINDOW_CLASS = "RootScrWin0";
	
	protected final static String WIS_MBCASE_SERVER_NAME   = "MBCASE_SERVER_NAME";
	protected final static String WIS_NLSPATH   = "NLSPATH";

	/**
	 * Static, so all instances share it; createFakeWindow sets it to true for both channels before
	 * it is tested.
	 */
	protected static boolean doWindowsNativeWindowing = true;
	
	/**
	 * frm, dlg and windowHandle hold the current fake window until closeFakeWindow; calling create
	 * twice without closing overwrites them.
	 */
	protected Frame frm  = null;
	protected Dialog dlg = null;
	protected int windowHandle = 0;

	public boolean isActive()
	{
		String envValue = Environment.getEnvironmentVariableFromRegistry(AUTOLINE_ENV_VARIABLE);
		
		if (envValue!=null && !envValue.equals("0"))
			return true;

		return false;
	}
	
	/**
	 * Runs EPC first, then WIS, then the flag variable, so isActive only turns true after both
	 * succeed; installEPC and installWIS either return true or throw.
	 */
	public boolean install(String epcserver, String wisserver, String ewanapiInstallDir) throws AccessDeniedException
	{
		boolean success = true;
		
		// make EPC
		success = installEPC(epcserver, ewanapiInstallDir);
		
		// make WIS
		if(success)
			success = installWIS(wisserver, ewanapiInstallDir);
		
		// make environment entry (system context) only in case of success!
		if(success)
			success = Environment.setVariable(AUTOLINE_ENV_VARIABLE,"1",Environment.SYSTEM_ENVIRONMENT,false);
						
		// fall back to the user context
		if (!success)
			success = Environment.setVariable(AUTOLINE_ENV_VARIABLE,"1",Environment.USER_ENVIRONMENT,false);

		// success is false here only if the flag could be set in neither the system nor the user
		// context.
		if (!success)
			throw new AccessDeniedException("Cannot create environment variable - even not in user context. Not enough rights?");
		else
			return true;
	}
	
	/**
	 * Each variable is tried in the system context first and falls back to the user context; if
	 * both fail it throws.
	 */
	public boolean installWIS(String wisserver, String ewanapiInstallDir) throws AccessDeniedException
	{
		boolean success = true;
		
		// ENV (SYSTEM): MBCASE_SERVER_NAME=[ServerName]
		
		success = Environment.setVariable(WIS_MBCASE_SERVER_NAME,wisserver,Environment.SYSTEM_ENVIRONMENT,false);
						
		// fall back to the user context
		if (!success)
			success = Environment.setVariable(WIS_MBCASE_SERVER_NAME,wisserver,Environment.USER_ENVIRONMENT,false);

		if (!success)
			throw new AccessDeniedException("Cannot create environment variable - even not in user context. Not enough rights?");
		
		
		// REMOVE OLD VALUES (SYSTEM AND USER): NLSPATH=[ServerNamePath]\wis\nls
		// ENV (SYSTEM): NLSPATH=[ServerNamePath]\wis\nls
		
		Environment.removeVariable(WIS_NLSPATH,Environment.SYSTEM_ENVIRONMENT,false);
		// Old NLSPATH values are removed from both contexts first, and failures are ignored, so a
		// stale user value cannot shadow the new one.
		Environment.removeVariable(WIS_NLSPATH,Environment.USER_ENVIRONMENT,false);
		
		
		// For wisserver "X:" this gives "X:\wis\nls".
		success = Environment.setVariable(WIS_NLSPATH,wisserver+"\\wis\\nls",Environment.SYSTEM_ENVIRONMENT,false);
						
		// fall back to the user context
		if (!success)
			success = Environment.setVariable(WIS_NLSPATH,wisserver+"\\wis\\nls",Environment.USER_ENVIRONMENT,false);

		if (!success)
			throw new AccessDeniedException("Cannot create environment variable - even not in user context. Not enough rights?");
		else
		return true;
	}
	
	
	public boolean installEPC(String epcserver, String ewanapiInstallDir) throws AccessDeniedException
	{
		boolean success = true;
		
		// install shortcut dbepc.lnk for EWANAPI.exe
		String winDir = Environment.getEnvironmentVariable("windir");
		// With windir C:\Windows this gives C:\Windows\dbepc.lnk.
		String epcLinkName = winDir+File.separator+EPC_FP_LINK;

		try
		{
			File epcLink = new File(epcLinkName);
			// Any old link is removed first; the result is ignored, so a missing link is fine.
			epcLink.delete();

			Environment.broadcastUpdate();

			// The target is ewanapi.exe in the install directory, run with the EPC-Net arguments
			// and a hidden show state.
			Win32File.createShortcut(ewanapiInstallDir+File.separator+"ewanapi.exe",
					"-application EPC-Net -c -V [registry] -S [registry]",
					epcLinkName,
					"EPC FP Emulator for Autoline",
					"",Win32File.SW_HIDE);
			
			// setting :  InstallLocation REG_SZ \\[epcserver]\MBXX-mbxx
			if (!EPC_FP_INSTALL_REG.exists())
				EPC_FP_INSTALL_REG.create();
			
			// With epcserver "srv1" the value becomes \\srv1\MBXX-mbxx; the same path goes into
			// the BHROOT key below.
			EPC_FP_INSTALL_REG.setValue(EPC_FP_INSTALL_VALUE, ValueType.REG_SZ, "\\\\"+epcserver+"\\"+EPC_FP_SHARE_NAME,false);
			
			// setting :  (default) REG_SZ \\[epcserver]\MBXX-mbxx
			if (!EPC_FP_INSTALL_REG_3.exists())
				EPC_FP_INSTALL_REG_3.create();
			
			EPC_FP_INSTALL_REG_3.setValue(EPC_FP_INSTALL_VALUE_3, ValueType.REG_SZ, "\\\\"+epcserver+"\\"+EPC_FP_SHARE_NAME,false);

			if (!EPC_FP_INSTALL_REG_2.exists())
				EPC_FP_INSTALL_REG_2.create();

			EPC_FP_INSTALL_REG_2.setValue(EPC_FP_INSTALL_VALUE_2, ValueType.REG_SZ, "Installed by EWANAPI Installer",false);
			
			// Always true; failure is reported only by the exception below.
			return success;
		}
		catch (Exception ex)
		{
			// Any failure, in the shortcut or the registry, becomes this exception, and the caught
			// exception is not attached.
			throw new AccessDeniedException("Cannot install simulation for EPC FP!");
		}
	}
	
	/**
	 * Removes the flag, then the registry entries, the shortcut and the WIS server variable, in
	 * that order; each step throws on failure, so later steps are skipped.
	 */
	public boolean uninstall() throws AccessDeniedException
	{
		boolean success = true;
		
		// SYSTEM
		if (success)
			success = Environment.removeVariable(AUTOLINE_ENV_VARIABLE,Environment.SYSTEM_ENVIRONMENT,false);

		// USER
		if (success)
			success = Environment.removeVariable(AUTOLINE_ENV_VARIABLE,Environment.USER_ENVIRONMENT,false);

		// The user-context removal is only tried if the system-context removal succeeded.
		if (!success)
			throw new AccessDeniedException("Cannot remove environment variable. Not enough rights?");
		
		// DELETE SOME EPC FP INSTALL REGISTRY VALUE
		if (EPC_FP_INSTALL_REG.exists())
		{
			try
			{
				if (EPC_FP_INSTALL_REG.hasValue(EPC_FP_INSTALL_VALUE))
					EPC_FP_INSTALL_REG.deleteValue(EPC_FP_INSTALL_VALUE, false); // only delete the values we care about
			}
			catch (Exception ex)
			{
				success = false;
			}
		}
		if (!success)
			throw new AccessDeniedException("Cannot remove EPC FP install value. Not enough rights?");
		
		// DELETE SOME EPC FP INSTALL REGISTRY VALUE
		if (EPC_FP_INSTALL_REG_2.exists())
		{
			try
			{
				// Deletes the whole key, not a single value.
				EPC_FP_INSTALL_REG_2.delete(false); // a complete key here!
			}
			catch (Exception ex)
			{
				success = false;
			}
		}
		
		if (!success)
			throw new AccessDeniedException("Cannot remove EPC FP install value 2. Not enough rights?");
		
		// DELETE SOME EPC FP INSTALL REGISTRY VALUE
		if (EPC_FP_INSTALL_REG_3.exists())
		{
			try
			{
				EPC_FP_INSTALL_REG_3.delete(false); // a complete key here!
			}
			catch (Exception ex)
			{
				success = false;
			}
		}
		
		if (!success)
			throw new AccessDeniedException("Cannot remove EPC FP install value 3. Not enough rights?");

		// DELETE SHORTCUTS
		String winDir = Environment.getEnvironmentVariable("windir");
		// Same path as installEPC builds.
		String epcLinkName = winDir+File.separator+EPC_FP_LINK;

		try
		{
			File epcLink = new File(epcLinkName);
			// Deletes the link now, and deleteOnExit tries again at JVM exit if the file is still
			// in use.
			epcLink.delete();
			
			// delete on exit in case the file is still in use
			epcLink.deleteOnExit();
		}
		catch (Exception ex)
		{
			throw new AccessDeniedException("Cannot remove shortcut for simulation of EPC FP!");
		}
		
		// REMOVE WIS SERVER NAME IN SYSTEM AND USER CONTEXT
		success = Environment.removeVariable(WIS_MBCASE_SERVER_NAME,Environment.SYSTEM_ENVIRONMENT,false);
		// The user context is cleared only after the system removal succeeds.
		if(success)
			success = Environment.removeVariable(WIS_MBCASE_SERVER_NAME,Environment.USER_ENVIRONMENT,false);
		
		if (!success)
			throw new AccessDeniedException("Cannot remove environment variable - even not in user context. Not enough rights?");
		
		// Always true here, since every failure above has already thrown.
		return success;
	}
	
	
	/**
	 * Builds <InstallLocation>\System\Mbxfer\<computer name>.XFR, e.g.
	 * \\srv1\MBXX-mbxx\System\Mbxfer\PC01.XFR; any exception while reading yields "".
	 */
	public String getEPCShoppingListFile()
	{
		String shopListFile = "";
		
		try
		{
			shopListFile = (String)EPC_FP_INSTALL_REG.getValue(EPC_FP_INSTALL_VALUE) + File.separator + EPC_FP_FOLDER_NAME + File.separator + Environment.getComputerName() + ".XFR";
		}
		catch (Exception ex)
		{
			shopListFile = "";
		}
		
		return shopListFile;
	}
	
	/**
	 * Returns "" if reading the registry value throws.
	 */
	public String getEPCVIN()
	{
		String vin = "";
		
		try
		{
			vin = (String)EPC_FP_VIN_REG.getValue(EPC_FP_VIN_VALUE);
		}
		catch (Exception ex)
		{
			vin = "";
		}
		
		return vin;
	}
	
	
	/**
	 * Does nothing unless isActive. "wis" is checked before "epc", so a name containing both gets
	 * the WIS window. Every Throwable is swallowed, including the one from a null channelName.
	 */
	public void createFakeWindow(String channelName)
	{
		// do it only in case of autoline
		try {
		
		if (!isActive())
			return;
		
		
		// Lowercasing makes the match ignore case, so "EPC-Net" matches "epc".
		channelName = channelName.toLowerCase();
		
		String windowTitle = "";
		String windowClass = "";
		
		
		if (channelName.indexOf("wis") >= 0)
		{
			windowTitle = WIS_WINDOW_TITLE;
			windowClass = WIS_WINDOW_CLASS;
			doWindowsNativeWindowing = true;
		}	
		else if (channelName.indexOf("epc") >= 0)
		{
			windowTitle = EPC_FP_WINDOW_TITLE;
			windowClass = EPC_FP_WINDOW_TITLE;
			doWindowsNativeWindowing = true;
		}	
		else
			return; // for tcp and http
		
		
		
		if (doWindowsNativeWindowing)
		{
			// simulate the window on OS level
			windowHandle = Window.createWindow(windowTitle, windowClass, 0,0,10,10,100,100);

			// show command 0: keep the window hidden
			if (windowHandle > 0)
				Window.showWindow(windowHandle, Win32File.SW_HIDE);
		}
		else
		{
			// simulate the window with AWT
			frm = new Frame();
	        // The dialog is owned by the hidden frame; only the dialog is made visible, so it
	        // carries the title.
	        dlg = new Dialog(frm);
	        
	        frm.setSize(0,0);
	        frm.setFocusable(false);
	        frm.setState(Frame.ICONIFIED);
	        frm.setUndecorated(true);
						
	        dlg.setTitle(windowTitle);
	        dlg.setModal(false);
	        dlg.setSize(0,0);
	        dlg.setUndecorated(true);
	        dlg.setEnabled(false);
	        dlg.setResizable(false);
	        
	        frm.setVisible(false);
	        dlg.setVisible(true);
		}
		
		} catch (Throwable ex) {}
	}
	
	
	/**
	 * Each field is reset after it is released, so a second call does nothing.
	 */
	public void closeFakeWindow()
	{
		if (dlg!=null)
		{
			dlg.dispose();
			dlg = null;
		}
		
		if (frm!=null)
		{
			frm.dispose();
			frm = null;
		}
			
		if (windowHandle!=0)
		{
			Window.destroyWindow(windowHandle);
			windowHandle = 0;
		}
	}

	/**
	 * Blocks the calling thread for timeout milliseconds; if the sleep is interrupted, the window
	 * closes early. A null channelName does nothing.
	 */
	public void simulateFakeWindow(String channelName, long timeout)
	{
		if (channelName!=null)
		{
			createFakeWindow(channelName);
			
			try
			{ Thread.sleep(timeout); } catch (Exception ex) {}
			
			closeFakeWindow();
		}
	}
	
	/**
	 * Manual check: shows an EPC window for five seconds, but only when isActive is true.
	 */
	public static void main(String[] args)
	{
	    Autoline8_2 al = new Autoline8_2();
	    
	    al.createFakeWindow("EPC-Net");
	    
	    try
	    { Thread.sleep(5000); } catch (Exception ex) {}
	    
	    al.closeFakeWindow();
	}
}
