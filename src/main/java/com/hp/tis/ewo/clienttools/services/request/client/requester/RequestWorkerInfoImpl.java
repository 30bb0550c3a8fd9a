/*
 * Bundles the list of requests being processed and the list of requests waiting as one debug
 * snapshot for subscribers, which read both lists through the getters.
 */
package com.hp.tis.ewo.clienttools.services.request.client.requester;

import java.io.Serializable;
import java.util.List;

/**
 * RequestWorkerInfo reference implementation
 * 
 */
public class RequestWorkerInfoImpl implements RequestServiceDebugInfoSnapshot {
  private final List<Serializable> activeRequests;
  private final List<Serializable> pendingRequests;

  /**
   * Constructor
   * 
   * @param activeRequests
   *          requests currently being processed
   * @param pendingRequests
   *          requests waiting to be processed
   */
  public RequestWorkerInfoImpl(List<Serializable> activeRequests, List<Serializable> pendingRequests) {
    // Both lists are kept as the same references that were passed in, with no copy, so later
    // changes the caller makes to them show through the getters.
    this.activeRequests = activeRequests;
    this.pendingRequests = pendingRequests;
  }

  /**
   * @see com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSnapshot#getActiveRequests()
   */
  public final List<Serializable> getActiveRequests() {
    return activeRequests;
  }

  /**
   * @see com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSnapshot#getPendingRequests()
   */
  public final List<Serializable> getPendingRequests() {
    return pendingRequests;
  }
}
