/*
 * Serializable holder for a severity and a sending sleep time, plus a state value that counts how
 * often it has been set; reset puts the state and the counter back to their starting values.
 */
package com.hp.tis.ewo.global.transferobjects.logging;

import java.io.Serializable;

public class RemoteLoggingConfigData implements Serializable
{

	private int serverity;

	private long sleepTimeSending;

	/**
	 * Integer.MAX_VALUE marks that no state has been set yet, and reset restores it.
	 */
	private int state = Integer.MAX_VALUE;

	private int nbChanges = 0;

	public RemoteLoggingConfigData(int serverity, long sleepTimeSending)
	{
		setServerity(serverity);
		setSleepTimeSending(sleepTimeSending);
	}

	public int getServerity()
	{
		return serverity;
	}

	public long getSleepTimeSending()
	{
		return sleepTimeSending;
	}

	public void setServerity(int serverity)
	{
		this.serverity = serverity;
	}

	public void setSleepTimeSending(long sleepTime)
	{
		this.sleepTimeSending = sleepTime;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
		// Every setState call adds one, even when the value is unchanged, so two calls with the
		// same state give 2.
		nbChanges++;
	}

	public int getNbChanges()
	{
		return nbChanges;
	}

	public void reset()
	{
		nbChanges = 0;
		state = Integer.MAX_VALUE;
	}

	public int retrieveState()
	{
		return getState();
	}

	public String toString()
	{
		return "Bean";
	}
}
