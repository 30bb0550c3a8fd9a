/*
 * Receives snapshots of pending and active requests from CachingRequester, plus each finished
 * request's result.
 */
package com.hp.tis.ewo.clienttools.services.request.client.requester;

import java.io.Serializable;

public interface RequestServiceDebugInfoSubscriber {

	void onChange(RequestServiceDebugInfoSnapshot requestServiceDebugInfo);

	/**
	 * The response is the returned data, or the Exception when the request failed.
	 */
	void onComplete(Serializable request, Serializable response);
}
