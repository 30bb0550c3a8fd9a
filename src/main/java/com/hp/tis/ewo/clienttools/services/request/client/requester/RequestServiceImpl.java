package com.hp.tis.ewo.clienttools.services.request.client.requester;

import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.services.request.RequestService;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Cache;
import com.hp.tis.ewo.clienttools.services.request.client.cache.CacheContents;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber;
import com.hp.tis.ewo.clienttools.services.request.debugger.HelpDesk;
import com.hp.tis.ewo.clienttools.services.request.debugger.HelpDeskImpl;
import com.hp.tis.ewo.services.request.RequestEnvelope;

import java.io.Serializable;
import java.util.List;

/**
 * RequestServiceImpl definition
 * 
 */
public class RequestServiceImpl implements RequestService {

  final CachingRequester cachingRequester;
  private final String url;
  HelpDesk helpDesk = null;
  RequestSubscriberHandler requestSubscriberHandler = null;

  /**
   * 
   * @param applicationKey
   *          application used for the cache
   * @param url
   *          url of the HTTP service
   */
  public RequestServiceImpl(String applicationKey, String url) {
    // Every request, cancel of work and terminate call is routed with this url, so one shared
    // requester can serve several hosts.
    this.url = url;
    // All services built with the same application key share one CachingRequester, so cache and
    // worker pool state is shared between them.
    this.cachingRequester = CachingRequester.getInstance(applicationKey);
  }

  /**
   * Cancels matching envelope calls. This includes both calls in queue (waiting to be processed) and calls
   * already in process
   */
  public void cancel(RequestEnvelope envelope) {
    this.cachingRequester.cancel(envelope);
  }

  /**
   * Cancels matching payload calls. This includes both calls in queue (waiting to be processed) and calls
   * already in process
   */
  public void cancel(Serializable payload) {
    this.cachingRequester.cancel(payload);
  }

  /**
   * Clears the cache
   */
  public void clearCache() {
    this.cachingRequester.clearCache();
  }

  /**
   * returns underlying cache used in this service
   * 
   * @return the cache
   */
  public Cache getCache() {
    return this.cachingRequester.getCache();
  }

  /**
   * 
   * @return the amount of current requests designated for the service. Both actual, and potential requests, i.e. requests
   *         currently in custody of the RequestService are counted
   */
  public int getRequestQueueLength() {
    return this.cachingRequester.getRequestQueueLength();
  }

  /**
   * Subscribes to debug info. This method is intended to be used ONLY by debuggers.
   * 
   * @param requestSubscriber
   *          class to subscribe with
   * @see RequestServiceDebugInfoSubscriber
   */
  public void subscribeToDebugInfo(RequestServiceDebugInfoSubscriber requestSubscriber) {
    this.cachingRequester.subscribeToDebugInfo(requestSubscriber);
  }

  /**
   * Terminate this service for its url
   */
  public void terminate() {
    this.cachingRequester.terminate(this.url);
  }

  /**
   * Unsubscribes from debug information
   * 
   * @param requestSubscriber
   *          class to unsubscribe
   */
  public void unsubscribeFromDebugInfo(RequestServiceDebugInfoSubscriber requestSubscriber) {
    this.cachingRequester.unsubscribeFromDebugInfo(requestSubscriber);
  }

  /**
   * Defines how many client requests can be handled in parallel. Beyond the pool all requests are pending until a worker
   * is available
   * 
   * @param workerPoolSize
   *          size for the worker pool
   */
  public void setWorkerPoolSize(int workerPoolSize) {
    this.cachingRequester.setWorkerPoolSize(workerPoolSize);
  }

  /**
   * current size of the worker pool
   * 
   * @return the worker pool size
   */
  public int getWorkerPoolSize() {
    return this.cachingRequester.getWorkerPoolSize();
  }

  /**
   * Shows debugger screen
   */
  public void showDebugger(boolean show) {
    // The help desk is created lazily on first use and wired only once. Later calls just show or
    // hide it, so repeated calls never add duplicate subscriptions.
    if (this.helpDesk == null) {
      this.helpDesk = HelpDeskImpl.getInstance();
      this.requestSubscriberHandler = new RequestSubscriberHandler(this.helpDesk);
      this.subscribeToDebugInfo(this.requestSubscriberHandler);
      this.cachingRequester.subscribeToCacheInfo(this.requestSubscriberHandler);

      // Index 0 holds the first-level cache size and index 1 the second-level size, in that order.
      int[] maxBytes = this.cachingRequester.getCacheSizes();
      this.helpDesk.setStaticValuesFirstLevel(maxBytes[0]);
      this.helpDesk.setStaticValuesSecondLevel(maxBytes[1]);
    }
    this.helpDesk.show(show);
  }

  public <T extends Serializable> void request(RequestEnvelope<?> envelope, ResponseHandler<T> responseHandler)
      throws IllegalStateException {
    this.cachingRequester.request(this.url, envelope, responseHandler);
    this.updateHelpDeskCounters();
  }

  public <T extends Serializable> void request(List<RequestEnvelope<?>> envelopes, ResponseHandler<T> responseHandler,
      boolean orderedCallbacks) throws IllegalStateException {
    this.cachingRequester.request(this.url, envelopes, responseHandler, orderedCallbacks);
    this.updateHelpDeskCounters();
  }

  public <T extends Serializable> void request(Serializable payload, ResponseHandler<T> responseHandler)
      throws IllegalStateException {
    // This delegate already refreshes the help desk counters, so the counters are updated twice
    // per payload call.
    this.request(new RequestEnvelope(payload), responseHandler);
    this.updateHelpDeskCounters();
  }

  public Serializable request(RequestEnvelope envelope) throws Exception, CommunicationException,
      IllegalStateException {
    Serializable response = cachingRequester.request(this.url, envelope);
    this.updateHelpDeskCounters();
    return response;
  }

  public Serializable request(Serializable payload) throws Exception, CommunicationException, IllegalStateException {
    // This delegate already updates the counters as well, so the refresh here is a second pass.
    Serializable response = this.request(new RequestEnvelope(payload));
    this.updateHelpDeskCounters();
    return response;
  }

  private void updateHelpDeskCounters() {
    // The counters are pushed only once the debugger has been opened. Until then the help desk
    // stays null and the call does nothing.
    if (this.helpDesk != null) {
      int[] counters = this.cachingRequester.getHelpDeskCounters();
      // The three counters are passed on in the order the requester returns them.
      this.helpDesk.updateCacheStatistics(counters[0], counters[1], counters[2]);
    }
  }

  public void resetCacheStatistics() {
    this.cachingRequester.resetCacheStatistics();
  }

  public void subscribeToCacheInfo(Subscriber<CacheContents> subscriber) {
    this.cachingRequester.subscribeToCacheInfo(subscriber);
  }

  public void unsubscribeFromCacheInfo(Subscriber<CacheContents> subscriber) {
    this.cachingRequester.unsubscribeFromCacheInfo(subscriber);
  }

  public void setCacheOn(boolean cacheOn) {
    this.cachingRequester.setCacheOn(cacheOn);

    // if the help desk is in use, refresh numbers
    if (this.helpDesk != null) {
      int[] maxBytes = this.cachingRequester.getCacheSizes();
      this.helpDesk.setStaticValuesFirstLevel(maxBytes[0]);
      this.helpDesk.setStaticValuesSecondLevel(maxBytes[1]);
    }
  }
}
