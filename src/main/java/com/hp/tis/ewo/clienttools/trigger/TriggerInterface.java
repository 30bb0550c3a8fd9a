/*
 * Implementations receive context through set before execute does their work.
 */
package com.hp.tis.ewo.clienttools.trigger;

import com.hp.tis.ewo.clienttools.services.UrlHelper;

public interface TriggerInterface {

	public void set(UrlHelper urlInfo, String workshopId);
	public void execute();
        
}
