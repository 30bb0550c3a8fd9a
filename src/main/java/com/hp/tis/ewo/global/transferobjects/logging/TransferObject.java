/*
 * Serializable log record that turns a message, a throwable and sender details into strings when
 * it is built. A receiver therefore needs none of the original objects, only strings and an int.
 * logSelf prints every field to a given stream.
 */
package com.hp.tis.ewo.global.transferobjects.logging;

import java.io.PrintStream;
import java.io.Serializable;

public class TransferObject implements Serializable
{
	private int severity = 0;

	private String logMessage = null;

	private String exception = null;

	private String senderID = null;

	private String applicationName = null;

	private String userName = null;
	
	private String localIPAdress = null;

	public TransferObject(String localIPAdress, int severity, Object logMessage, Throwable exception, String senderID,
			String applicationName, String userName)
	{
		this.localIPAdress = localIPAdress;
		// Severities from 0 to 50000 inclusive are kept; anything outside, such as -1 or 60000, is
		// stored as Integer.MAX_VALUE.
		if (0 <= severity && 50000 >= severity)
		{
			this.severity = severity;
		}
		else
		{
			this.severity = Integer.MAX_VALUE;
		}

		// Null arguments become the literal "NULL", so these getters do not return null unless a
		// setter changes that later; localIPAdress is stored as given.
		if (logMessage == null)
		{
			this.logMessage = "NULL";
		}
		else
		{
			this.logMessage = logMessage.toString();
		}

		if (exception == null)
		{
			this.exception = "NULL";
		}
		else
		{
			// Message, newline, then toString; a throwable with no message gives text starting
			// with "null" followed by a newline.
			this.exception = exception.getMessage() + "\n" + exception.toString();
		}

		if (senderID == null)
		{
			this.senderID = "NULL";
		}
		else
		{
			this.senderID = senderID;
		}

		if (applicationName == null)
		{
			this.applicationName = "NULL";
		}
		else
		{
			this.applicationName = applicationName.toString();
		}

		if (userName == null)
		{
			this.userName = "NULL";
		}
		else
		{
			this.userName = userName.toString();
		}
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public String getException()
	{
		return exception;
	}

	public String getLogMessage()
	{
		return logMessage;
	}

	public String getSenderID()
	{
		return senderID;
	}

	public int getSeverity()
	{
		return severity;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public void logSelf(PrintStream out)
	{
		out.println("ApplicationName: " + getApplicationName());
		out.println("Exception: " + getException());
		out.println("LogMessage: " + getLogMessage());
		out.println("SenderID: " + getSenderID());
		out.println("Severity: " + getSeverity());
		out.println("UserName: " + getUserName());
		out.println("Local Adress: " + getLocalIPAdress());
		// Flushing makes the lines appear on buffered streams right away.
		out.flush();
	}

	/**
	 * @return Returns the localIPAdress.
	 */
	public String getLocalIPAdress() {
		return localIPAdress;
	}
}
