/*
 * Reloads the java.util.logging configuration from a logging.properties file in a background
 * thread. The constructor loads it once, and run(), once the caller starts the thread, checks
 * every 10 seconds. Reading is skipped while the file's modification time equals lastUpdate.
 */
package com.hp.tis.ewo.global.logging;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * A harsh implementation of just reconfiguring the logging
 * regularly.
 */
public class SimpleLogFileConfigWatcher extends Thread
{
    /**
     * -1 differs from any time lastModified reports, so the first readable file is always loaded.
     */
    long lastUpdate = -1;

    protected SimpleLogFileConfigWatcher()
    {
        setName("Log file configuration change watcher");
        // Daemon, so this endless loop never keeps the JVM alive.
        setDaemon(true);
        try
        {
            readConfig();
        }
        catch (Exception e)
        {
            System.err.println("Problem in parsing logger configuration");
            e.printStackTrace();
        }
    }

    public void run()
    {
        try
        {
            while (true)
            {
                sleep(10 * 1000);
                readConfig();
            }
        }
        catch (InterruptedException e)
        {
            // ok, just terminate
        }
        catch (Exception e)
        {
            // Any failure other than an interrupt ends the loop, so no further refreshes happen.
            LogManager.getLogManager().getLogger(getClass().getName()).log(Level.SEVERE, "Unable to refresh logging configuration.", e);
        }

    }

    private void readConfig() throws Exception
    {
        File configFile = new File(System.getProperty("user.dir"), "logging.properties");
        // The working-directory file takes precedence; the fixed path is consulted only when that
        // file is missing or unreadable.
        if (!configFile.exists() || !configFile.canRead())
        {
            // hard coded path
            configFile = new File("C:\\logging.properties");
            if (configFile.exists() && configFile.canRead() && configFile.lastModified() != lastUpdate)
            {
                try (FileInputStream in = new FileInputStream(configFile))
                {
                    LogManager.getLogManager().readConfiguration(in);
                }
                // Recorded only after readConfiguration succeeds.
                lastUpdate = configFile.lastModified();
            }
        }
        else if (configFile.lastModified() != lastUpdate)
        {
            try (FileInputStream in = new FileInputStream(configFile))
            {
                LogManager.getLogManager().readConfiguration(in);
            }
            lastUpdate = configFile.lastModified();
        }
    }

}
