package com.hp.tis.ewo.global.runtime;

/**
 * the listener users must implement, to be notified about
 * the changed properties
 * @see SystemPropertiesFileWatcher
 */
public interface SystemPropertyChangeListener
{
	
	/**
	 * this is called by the configuration class, to notify
	 * thr listeners
	 *
	 */
	public void propertiesChanged();

} // SystemPropertyChangeListener
