package com.hp.tis.ewo.global.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Polls a properties file every SLEEP_TIME ms and copies its entries into the system properties,
 * notifying listeners after each copy. Lookup order is user.dir, then user.home, then the C: drive
 * root.
 */
public class SystemPropertiesFileWatcher extends Thread
{
   
	/**
	 * remember last timestamp for comparison
	 */
	long lastUpdate = -1;
	
	/**
	 * filename of the configuration file
	 */
	public final static String RUNTIME_CONFIG_FILE = "ewa_client.properties";
	
	/**
	 * sleep time between refresh operations
	 * in milliseconds
	 */
	protected static final int SLEEP_TIME = 10000;
	
	/**
	 * singleton instance of this class
	 */
	private static SystemPropertiesFileWatcher instance = null;
	
   /**
    * list of registered listeners
    */
	private List<SystemPropertyChangeListener> listeners = null;
	
	/**
	 * private - so no one can use the constructor outside
	 */
	private SystemPropertiesFileWatcher()
	{
		setName("EWA net - SystemPropertiesFileWatcher");
		// Daemon so the endless polling loop never keeps the JVM alive on its own.
		this.setDaemon(true);

		listeners = new ArrayList<SystemPropertyChangeListener>();
		
		try
		{
			//call this the first time by hand
			readConfig();
		}
		catch (Exception e) 
		{
			System.err.println("Problem in reading the configuration");
			e.printStackTrace();
		}
	}
	
	/**
	 * singleton access method
	 * @return instance to the properties watching object
	 */
	public final static synchronized SystemPropertiesFileWatcher getInstance()
	{
		if (instance == null)
		{
			instance = new SystemPropertiesFileWatcher();
			// Started only once, inside the synchronized null check, so at most one poller thread
			// exists.
			instance.start();
		}
		return instance;
	}
	
	/**
	 * regularly refresh properties
	 */
	public void run()
	{
		try
		{
			// Any exception other than an interruption ends this loop for good, and polling stops.
			while (true)
			{
				Thread.sleep(SLEEP_TIME);
				readConfig();
			}
		}
		catch (InterruptedException ie)
		{
			//do nothing
		}
		catch (Exception e)
		{
			System.err.println("Unable to refresh runtime configuration." + e);
		}
	}

	/**
	 * reads the properties files, once
	 * @see #run()
	 * @throws Exception
	 */
	private void readConfig() throws Exception
	{		
		File configFile = new File(System.getProperty("user.dir"), RUNTIME_CONFIG_FILE);
		// The first location holding a readable file wins and the rest are skipped; that file is
		// read only when its timestamp differs from lastUpdate.
		if (configFile.exists() && configFile.canRead())
		{			
			if (configFile.lastModified() == lastUpdate)
				return;
			lastUpdate = configFile.lastModified();			
			copyPropsIntoSystemProperties(configFile);
			firePropertiesChanged();
			return;
		}
		
		configFile = new File(System.getProperty("user.home"), RUNTIME_CONFIG_FILE);
		if (configFile.exists() && configFile.canRead())
		{			
			if (configFile.lastModified() == lastUpdate)
				return;
			lastUpdate = configFile.lastModified();				 
			copyPropsIntoSystemProperties(configFile);
			firePropertiesChanged();
			return;
		}

		configFile = new File("C:\\" + RUNTIME_CONFIG_FILE);
		if (configFile.exists() && configFile.canRead() &&
			configFile.lastModified() != lastUpdate)
		{			
			lastUpdate = configFile.lastModified();				 
			copyPropsIntoSystemProperties(configFile);
			firePropertiesChanged();
		}
	}
	
    /**
     * This methods copies all entries of a properties file into the
     * system properties.
     * @param aConfigFile
     * @throws Exception
     */
    public void copyPropsIntoSystemProperties(File aConfigFile) throws Exception
    {
        if (aConfigFile == null)
        {
            return;
        }

        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(aConfigFile))
        {
            props.load(in);
        }
        // Entries are only added or overwritten; keys removed from the file keep their old system
        // property value.
        Enumeration propNames = props.propertyNames();
        String propName = null;
        while (propNames.hasMoreElements())
        {
            propName = (String) propNames.nextElement();
            System.setProperty(propName, props.getProperty(propName));
        }
    }
	   
    
    /**
     * add a listener to the polling class
     * @param aListener
     */
	public void addListener(SystemPropertyChangeListener aListener)
	{
		if (aListener != null)
		{
			listeners.add(aListener);
		}
	}
	
	/**
	 * removes a listener from the polling class
	 * @param aListener listener instance
	 */
	public void removeListener(SystemPropertyChangeListener aListener)
	{
		if (aListener != null)
		{
			listeners.remove(aListener);
		}
	}
	
	/**
	 * calls the listeners to notify about changed system properties
	 */
	protected void firePropertiesChanged()
	{
		// Listeners run on the poller thread, and the list is not synchronized, so adding or
		// removing during a notification can throw from the iterator.
		Iterator<SystemPropertyChangeListener> it = listeners.iterator();
		SystemPropertyChangeListener listener = null; 
		while (it.hasNext())
		{
			listener = it.next();
			listener.propertiesChanged();
		}
	}

} //SystemPropertiesFileWatcher
