package com.hp.tis.ewo.clienttools.services.request.client.requester;

import java.io.Serializable;

/**
 * Receives the result of each request of a unit of work.
 * 
 */
public interface CommResponseHandler {

	/**
	 * The index refers to the position of the envelope in the unit of work.
	 */
	void onResponse(int requestEnvelopeIndex, Serializable request, Serializable data);
	
	void onException(int requestEnvelopeIndex, Serializable request, Exception exception);
}
