package com.hp.tis.ewo.clienttools.services.request.client.requester;

import java.io.Serializable;
import java.util.List;

/**
 * A fixed view of the request queue handed to debug subscribers.
 */
public interface RequestServiceDebugInfoSnapshot {

	/**
	 * 
	 * @return the requests waiting to be processed.
	 */
	public List<Serializable> getPendingRequests();

	/**
	 * 
	 * @return the requests currently being processed.
	 */
	public List<Serializable> getActiveRequests();

}
