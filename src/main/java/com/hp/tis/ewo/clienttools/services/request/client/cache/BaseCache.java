package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.io.Serializable;

public interface BaseCache {
    /**
     * Return the cached response for the given request, or null if no response is cached.
     * @param request the request used as the cache key
     * @return the cached response
     */
    public Serializable get(Serializable request);

    /**
     *  Store a response in the cache.  It will only be accessible using the
     *  request that was passed as the key.
     *
     * @param request the request, used as the cache key
     * @param ttlInMs the amount of time (in milliseconds) that the given response is
     *    guaranteed to be valid for
     * @param response the response to cache
     */
    public void store(Serializable request, long ttlInMs, Serializable response);

    public void close();

    public void erase();

    public boolean isInCache(Serializable request);

    /**
     * Removes the entry for this request and returns the response it held, or null if none was
     * held.
     */
    public Serializable remove(Serializable request);

    /**
     * Size limit in serialized bytes that this level tries to stay within.
     */
    public int getMaxBytes();

    public void setMaxBytes(int in_cacheSizeInBytes);
}
