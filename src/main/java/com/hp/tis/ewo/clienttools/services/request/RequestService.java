/*
 * Declares the client request service: synchronous requests that return the response, asynchronous
 * requests whose responses go to a ResponseHandler, cancellation, the response Cache and its
 * settings, and subscriptions to cache contents and debug information.
 */
package com.hp.tis.ewo.clienttools.services.request;

import com.hp.tis.ewo.clienttools.connectivity.CommunicationException;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Cache;
import com.hp.tis.ewo.clienttools.services.request.client.cache.CacheContents;
import com.hp.tis.ewo.clienttools.services.request.client.cache.Subscriber;
import com.hp.tis.ewo.clienttools.services.request.client.requester.RequestServiceDebugInfoSubscriber;
import com.hp.tis.ewo.clienttools.services.request.client.requester.ResponseHandler;
import com.hp.tis.ewo.services.request.RequestEnvelope;

import java.io.Serializable;
import java.util.List;

public interface RequestService {

    public void terminate();

    /**
     * Requests and cancellations come in pairs, taking either a RequestEnvelope or a bare
     * Serializable request.
     */
    public Serializable request(RequestEnvelope<?> re)
        throws Exception, CommunicationException, IllegalStateException;

    public Serializable request(Serializable request)
        throws Exception, CommunicationException, IllegalStateException;

    public <T extends Serializable> void request(RequestEnvelope<?> re,
            ResponseHandler<T> responseHandler)
        throws IllegalStateException;

    public <T extends Serializable> void request(Serializable request,
            ResponseHandler<T> responseHandler)
        throws IllegalStateException;

    /**
     * Batch form, with a list of envelopes sharing one ResponseHandler.
     */
    public <T extends Serializable> void request(List<RequestEnvelope<?>> requests,
            ResponseHandler<T> responseHandler, boolean independantRequests)
        throws IllegalStateException;

    public void cancel(RequestEnvelope<?> re);

    public void cancel(Serializable request);

    public int getRequestQueueLength();

    public void clearCache();

    public Cache getCache();

    /**
     * Subscribers are called through updated with a Subscription whose data is CacheContents, a
     * list of entries for each cache level.
     */
    public void subscribeToCacheInfo(Subscriber<CacheContents> subscriber);

    public void unsubscribeFromCacheInfo(Subscriber<CacheContents> subscriber);

    public void subscribeToDebugInfo(RequestServiceDebugInfoSubscriber subscriber);

    public void unsubscribeFromDebugInfo(RequestServiceDebugInfoSubscriber subscriber);

    public void resetCacheStatistics();

    public void showDebugger(boolean b);

    public void setCacheOn(boolean b);
}
