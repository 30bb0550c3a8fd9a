/*
 * Serializable interface for reading, setting, resetting and retrieving an int state, plus
 * getNbChanges.
 */
package com.hp.tis.ewo.services.management;

import java.io.Serializable;

public interface MBean extends Serializable{
	public int getState() ;
	public void setState(int i) ;
	public int getNbChanges() ;
	public void reset() ;
	public int retrieveState() ;
}
