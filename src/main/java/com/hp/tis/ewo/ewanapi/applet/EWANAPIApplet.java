package com.hp.tis.ewo.ewanapi.applet;

import com.hp.tis.ewo.common.win32.Hpwin32DllLoader;
import com.hp.tis.ewo.ewanapi.api.EnvironmentInfo;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.JApplet;
import javax.swing.UIManager;

/**
 * Applet extension for the EWANAPI. Tries to load an embedded library for the API.
 */
public class EWANAPIApplet extends JApplet implements IAppletProxy {

	/* +++ STATIC PROPERTIES +++ */
	
	/** The logger instance used for logging to any output device. */
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(EWANAPIApplet.class);
	
	/** Size of the chunks that are read from the native JAR file in order to copy the hpwin32.dll library. */
	private static final int CHUNK_SIZE = 4 * 1024;
	
	
	/* +++ PROPERTIES +++ */
	
	/** The applet delegate. This instance plays the role of the real applet. But as in some cases the applet shall also be used 'locally', it may not have the functionality to use any normal applet-related methods. This is why we use the delegate here to switch between the standard environment and this special applet. */
	protected EWANAPIAppletDelegate appletDelegate = null;
	
	/** The name of the library in use. */
	protected String tmpDLLName = null;
	
	/* +++ STATIC INITIALIZERS +++ */
	
	static {		
		// SWING: Try to use the system look and feel.
		logger.debug("Calling the UI Manager from 'static initializer'");
		// Runs once when the class is loaded, before any instance exists; any failure keeps the
		// default look and feel.
		try {    		
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());			
		} catch (Exception e) {
			// Keep the default look and feel.
		}
	}
	
	/**
	 * Constructor. 
	 */
	public EWANAPIApplet() {
        // Create normal instance (delegation).
        this.appletDelegate = new EWANAPIAppletDelegate(this);

        // Create a new application identifier for the universal logging service.
        UniversalLoggerFactory.setAppName("EWANAPI_Applet");

        // Set the default log level to forward everything to the standard output and standard error.
        UniversalLoggerFactory.setLogLevel(Level.ALL);
        
	}
	
	/**
	 * Delegation method for applet life cycle.
	 */
	public void init() {
		// The library is loaded before the delegate's init, so the delegate starts with whatever
		// state this step leaves.
		super.init();
		
		// Dynamically loads DLL from JAR (if hpwin32 not locally installed).
		loadAndInstallDll();
		
		// Delegate to normal 'real' Applet init().
		appletDelegate.init();
	}
	
	/**
	 * Delegation method for applet life cycle.
	 */
	public void start() {
		super.start();
		
		// Delegate to normal 'real' Applet start().
		appletDelegate.start();
	}
	
	/**
	 * Delegation method for applet life cycle.
	 */
	public void stop() {
		super.stop();
		
		// No delegation needed here.
	}
	
	/**
	 * Delegation method for applet life cycle.
	 */
	public void destroy() {
		super.destroy();
		
		// Remove temporary cached DLLs (only on 1.4 JVMs), silently dropping any exceptions.
		unloadAndRemoveDll();
		
		// No delegation needed here.
	}
	
	
	
	/**
	 * Loads and installs the DLL via a class loader (if supplied via the PARAM tag).
	 * One <PARAM> tag is checked:
	 * 	"archive_native"	the name of the JAR, relative to the code base, that contains hpwin32.dll.
	 * 						If this value exists, the DLL is copied from that JAR to a 
	 * 						temporary file and loaded from there.
	 */
	protected void loadAndInstallDll() {
        // Use a temporary file with the original filename where the hpwin32 DLL can be copied to.
        String dllName = EnvironmentInfo.getTempDllFile("hpwin32");

        InputStream is = null;
		FileOutputStream os = null;
		File out = null;
		byte[] fileData = new byte[CHUNK_SIZE];
		int size = 0;
		
        // Fetch a URL-class loader that points to the JAR where hpwin32 DLL is located in and load it from there.
		try {
			
			// Get library from class loader.
			String nativeJar = this.getParameter("archive_native");
	        // Returning here skips the copy and the final load; the finally block still runs, but
	        // both streams are still null.
	        if (Hpwin32DllLoader.isLibraryLoaded()) {
	        	logger.debug("Dynamic library is already loaded. Skipping this step.");
	        	return;
	        } else if (nativeJar != null) {

	        	logger.debug("Dynamic library still unloaded and a JAR reference for the native library 'hpwin32.dll' was given: "+nativeJar);
	        	
	        	// Make sure the code base ends with a slash before appending the JAR name.
	        	String codeBase = this.getCodeBase().toExternalForm(); // The location where the applet code can be found.
	        	// A code base ending in "app" would otherwise become "appnative.jar" instead of
	        	// "app/native.jar".
	        	if (!codeBase.endsWith("/")) {
	        		codeBase += "/";	        		
	        	}
	        	codeBase += nativeJar;
	        	// This loader's parent is the system class loader, which is asked first, so a
	        	// hpwin32.dll on that path wins over the JAR's copy.
	        	URLClassLoader cl = new URLClassLoader(new URL[]{new URL(codeBase)});

	        	is = cl.getResourceAsStream("hpwin32.dll");
	        	if (is != null) {
	        		
	        		// Read the DLL from the JAR.
	        		ByteArrayOutputStream jarData = new ByteArrayOutputStream();
	        		// read returns -1 at end of stream and, with a non-empty buffer, never 0, so
	        		// the loop ends only at end of data or on an exception.
	        		do {
	        			size = is.read(fileData, 0, fileData.length);
	        			if (size > 0) {
	        				jarData.write(fileData, 0, size);
	        			}
	        		} while (size > 0);
	        		byte[] dllData = jarData.toByteArray();
	        		
	        		// Try the cached DLL first if it matches the DLL in the JAR; copy it from the JAR if it is missing, differs or could not be loaded.
	        		out = new File(dllName);
	        		// The cached file is reused only if it is byte-for-byte equal to the JAR
	        		// entry.
	        		if (out.exists() && hasContent(out, dllData)) {
	        			try {
	        				logger.debug("Cached 'hpwin32.dll' found at: "+dllName);
	        				Hpwin32DllLoader.setLibraryPath(dllName);
	        				Hpwin32DllLoader.loadLibrary();
	        				Hpwin32DllLoader.setLibraryPath(null); // Reset the library path again.
	        				logger.debug("Cached 'hpwin32.dll' loaded from: "+dllName);
	        				this.tmpDLLName = dllName;
		        	        logger.debug("Dynamic library still unloaded and a JAR reference for the native library 'hpwin32.dll' was given: "+nativeJar);
		        			
	        			} catch (Throwable ex) {
	        				// Throwable is caught so a link error leaves tmpDLLName null, and the
	        				// file is written again below.
	        				logger.fatal("Could not load library from: "+dllName+". Exception: ", ex);
	        			}
	        		}
	        		if (this.tmpDLLName == null) {
		        		// Copy the DLL from the JAR to the temporary file.
						out.createNewFile();
						os = new FileOutputStream(out);
						os.write(dllData, 0, dllData.length);

						logger.debug("Library successfully copied.");
						os.flush();
						// Set only after the write succeeded; an exception in between leaves it
						// null and no load is attempted below.
						this.tmpDLLName = dllName;
	        		}
	        	} else {
		        	logger.warn("No library on the classpath.");
	        	}
		    }
		} catch (Exception ex) {
			logger.fatal("Exception occured loading the DLL: ", ex);
		} finally {
			try {
				if (os != null) {
					os.close();
				}				
			} catch (Exception ex) { /* Ignored. */ }
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ex) { /* Ignored. */ }
		}

		// Now, if the temporary name is set, load the requested library...
		if (this.tmpDLLName != null) {
			logger.debug("Found a hpwin32.dll in the JARs and copied it temporarily to: "+this.tmpDLLName);
			Hpwin32DllLoader.setLibraryPath(dllName);
			Hpwin32DllLoader.loadLibrary();
			logger.debug("Loaded the DLL and changed the location in the Hpwin32DllLoader class.");

		// Otherwise the DLL must be installed locally.
		} else {
			logger.info("No hpwin32.dll in the JARs so we expect to find it locally installed - needs a locally installed EWANAPI then!");
		}

    }
	
	/**
	 * Checks whether the given file has exactly the given content.
	 * @param file		The file to compare.
	 * @param content	The expected content.
	 * @return			True if the file content equals the given content.
	 */
	private static boolean hasContent(File file, byte[] content) {
		// A size mismatch answers without reading, and keeps the buffer below at the expected
		// size.
		if (file.length() != content.length) {
			return false;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] fileContent = new byte[content.length];
			int offset = 0;
			while (offset < fileContent.length) {
				// A single read may return fewer bytes than asked, so the loop keeps reading; an
				// early end of file means the content differs.
				int read = in.read(fileContent, offset, fileContent.length - offset);
				if (read < 0) {
					return false;
				}
				offset += read;
			}
			// An extra byte after the full buffer means the file grew after the length check, so
			// it counts as different.
			return in.read() < 0 && Arrays.equals(fileContent, content);
		} catch (IOException ex) {
			// Any read error counts as a mismatch, so the caller writes the file afresh.
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) { /* Ignored. */ }
		}
	}
	
	/**
	 * Tries to get rid of any temporary DLLs in the folder of the temporary DLL.
	 * It will silently ignore any exceptions. As all temporary DLL's start with the same
	 * name, they can easily be erased all at once.
	 * <strong>Note: </strong>Will only be executed on 1.4 JVMs.
	 */
	protected void unloadAndRemoveDll() {
		
		if (this.tmpDLLName != null) {
			try {
				// Without the property the default "1.5" applies, so no cleanup happens.
				String javaVersion = System.getProperty("java.version","1.5");
				if (javaVersion.startsWith("1.4")) {
					logger.debug("Cleaning out temporary cached hpwin32 DLLs.");							
							
					// Get path and file name of temporary DLL. Get directory from that and
					// check for any elements starting with 'hpwin32_'. Then delete them.
					File out = new File(this.tmpDLLName);
					String path = out.getParent();
					// getParent is null for a bare file name; new File(null) then throws
					// NullPointerException, which is caught below.
					File dir = new File(path);
					FilenameFilter filter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							// Matches case-insensitively and deletes every such file in the
							// directory, not just this instance's; a failed delete is only logged.
							return name.toLowerCase().startsWith("hpwin32_");
						}
					};
					File[] files = dir.listFiles(filter);
					
					// Loop over all relevant files and try to delete them.
					if (files != null && files.length > 0) {
						for (int i = 0; i < files.length; i++) {							
							boolean deleted = files[i].delete();
							logger.debug("Cleaned dll with name: "+files[i].getName()+". Success: "+deleted);
						}
						
					}
				}
			} catch (Throwable ex) {
				// Ignore any exceptions and silently go on.
			}
		}
		
	}
	
	
	/**
	 * Main method.
	 * @param args		Arguments: None in here.
	 */
	public static void main(String[] args) {
		EWANAPIApplet applet = new EWANAPIApplet();
		applet.tmpDLLName = "D:\\temp\\hpwin32_1.5.419.0.dll";
		applet.unloadAndRemoveDll();
	}
}
