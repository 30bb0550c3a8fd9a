/*
 * Forwards debug events from the request service and cache-content updates to one HelpDesk,
 * turning each request into a labelled RequestEntry. onChange rebuilds the queue view from a
 * snapshot's active and pending lists, and onComplete adds one log line per finished request with
 * its response. updated pushes the current cache entries to the HelpDesk on the Swing event
 * thread. All three callbacks share the HelpDesk given to the constructor.
 */
package com.hp.tis.ewo.clienttools.services.request.client.requester;

import com.hp.tis.ewo.clienttools.services.request.client.cache.CacheContents;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Subscription;
import com.hp.tis.ewo.clienttools.services.request.debugger.HelpDesk;
import com.hp.tis.ewo.clienttools.services.request.debugger.utils.RequestEntry;

import java.awt.EventQueue;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * RequestSubscriberHandler definition
 * 
 */
class RequestSubscriberHandler implements RequestServiceDebugInfoSubscriber, Subscriber<CacheContents> {
  private final HelpDesk helpDesk;

  public RequestSubscriberHandler(HelpDesk helpDesk) {
    this.helpDesk = helpDesk;
  }

  /**
   * @see com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSubscriber#onChange(com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSnapshot)
   */
  public void onChange(RequestServiceDebugInfoSnapshot requestServiceDebugInfoSnapshot) {
    List<Serializable> activeRequests = requestServiceDebugInfoSnapshot.getActiveRequests();
    List<Serializable> pendingRequests = requestServiceDebugInfoSnapshot.getPendingRequests();

    // add all requests to a list of Debug RequestEntries
    List<RequestEntry> requestList = new ArrayList<RequestEntry>(activeRequests.size() + pendingRequests.size());
    // Active requests go first, then pending ones, each in snapshot order; for example, 2 active
    // and 1 pending give "Active: a", "Active: b", "Pending: c".
    for (Serializable aRequest : activeRequests) {
      requestList.add(new RequestEntry("Active: " + aRequest));
    }
    for (Serializable aRequest : pendingRequests) {
      requestList.add(new RequestEntry("Pending: " + aRequest));
    }
    // The combined list is handed over in a single call, so the HelpDesk gets both groups
    // together.
    this.helpDesk.updateRequestQueue(requestList);
  }

  /**
   * @see com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSubscriber#onComplete(java.io.Serializable,
   *      java.io.Serializable)
   */
  public void onComplete(Serializable request, Serializable response) {
    this.helpDesk.addRequestLogEntry(new RequestEntry("Request: " + request + " Response:" + response));
  }

  /**
   * @see com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber#updated(com.hp.tis.ewo.clienttools.services.request.client.cache.Subscription)
   */
  public synchronized void updated(Subscription<CacheContents> subscription) {
    // The contents are read before any thread hop and held in a final local so the Runnable can
    // capture them.
    final CacheContents cacheContents = subscription.getSubscriptionData();
    // Swing components should be touched only on the event dispatch thread, so calls from other
    // threads are queued with invokeLater; calls already on that thread run at once.
    if (!EventQueue.isDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          RequestSubscriberHandler.this.helpDesk.setCacheEntries(cacheContents.getEntries());
        }
      });
    } else {
      this.helpDesk.setCacheEntries(cacheContents.getEntries());
    }
  }
}
