/*
 * Static debug logger. Each _debug variant puts a timestamp before the text, prints it to stdout
 * and appends it to a log file once _setLogfile has opened one. While debug is false nothing is
 * written anywhere. A failed file write drops the file stream and logging goes on to stdout only.
 */
package com.hp.tis.ewo.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This is a very simple debugging facility. Turn it on and off with
 * the static field "debug".
 *
 */
public class Debug
{
    /**
     * Must be true before any output appears, including the message that _setLogfile writes after
     * it opens the file.
     */
    public static boolean debug = false;
    public static File logfile = null;
    public static FileOutputStream logStream = null;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
    
    public static void _setLogfile(String aLogfile)
    {
    	File file = new File(aLogfile);
        try
        {
        	if (! file.exists())
        	{
        		file.createNewFile();
        	}
        }
        catch (Exception ex)
        {
        	// A creation failure is only reported; the canWrite check below decides whether the
        	// file is used.
        	_debug(ex);
        }
        // If the file cannot be written, logfile and logStream keep their earlier values.
        if (file.canWrite())
        {
        	logfile = file;
        	try
        	{
        		// Opened in append mode, so earlier entries in the file are kept.
        		logStream = new FileOutputStream(logfile, true);
        		_debug("Start logging to: '" + aLogfile + "'");
        	}
        	catch (Throwable ex)
        	{
        		_debug("Cannot open logfile at: '" + aLogfile + "'");
        	}
        }
    }
    
    /**
     * Prints the text to stdout
     * @param aText
     */
    public static void _debug(String aText)
    {
    	// The timestamp is built even when debug is false.
    	aText = getTimeStamp() + ": " + aText;
        if (debug)
        {
            System.out.println(aText);
            if (logStream != null)
            {
            	try
            	{
            		logStream.write((aText + "\n").getBytes());
            	}
            	catch (Throwable ex)
            	{
            		// The stream is set to null before the recursive call, so the nested call
            		// prints only to stdout and cannot fail on the file again.
            		logStream = null;
            		_debug("Cannot write to log file. Stopping debug into log file.");
            	}
            }
        }
    }
    
    public static void _debug(String aText, Throwable t)
    {
        aText = getTimeStamp() + ": " + aText;
        if (debug)
        {
            System.out.println(aText);
            t.printStackTrace(System.out);
            if (logStream != null)
            {
            	try
            	{
            		logStream.write((aText + "\n").getBytes());
            		// The writer is flushed but not closed, so logStream stays open for later
            		// writes.
            		PrintWriter writer = new PrintWriter(logStream);
            		t.printStackTrace(writer);
            		writer.flush();
            	}
            	catch (Throwable ex)
            	{
            		logStream = null;
            		_debug("Cannot write to log file. Stopping debug into log file.");
            	}
            }
        }
    }
    
    public static void _debug(Throwable ex)
    {
        _debug("EXCEPTION: " + ex.toString());
    }
    
    private static String getTimeStamp()
    {
    	return dateFormat.format(new Date());
    }
} // Debug
