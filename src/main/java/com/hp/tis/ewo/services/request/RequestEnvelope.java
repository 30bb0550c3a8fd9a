package com.hp.tis.ewo.services.request;

import java.io.Serializable;

/**
 * Contains all the data to send to the server.
 * 
 * @param <T>
 *            payload type
 */
public class RequestEnvelope<T extends Serializable> {

    private final T payload;
    private boolean compressible = false;
    private boolean cacheable = false;
    private String cacheKey = null;
    /**
     * A value of -1 together with cacheable false means the result is not cached; the key may then
     * stay null.
     */
    private long cacheTTL = -1; // no cache

    /**
     * Leaves compression and caching off.
     */
    public RequestEnvelope(T payload) {
        this.payload = payload;
    }

    /**
     * Simple constructor
     * @param payload request
     * @param compressible true if the data shall be sent compressed
     */
    public RequestEnvelope(T payload, boolean compressible) {
        // Caching stays off with this constructor.
        this.payload = payload;
        this.compressible = compressible;
    }

    /**
     * To be used by clients
     * 
     * @param payload request
     * @param compressible true if the data shall be sent compressed
     * @param cacheable
     *            is the serverside result cacheable ?
     * @param cacheKey
     *            cache key for this entry
     * @param cacheTTL
     *            time to live in the serverside cache of this entry
     */
    public RequestEnvelope(T payload, boolean compressible, boolean cacheable, String cacheKey, long cacheTTL) {
        // No check ties cacheable to a non-null key or a positive TTL; callers must supply a
        // consistent set.
        this.payload = payload;
        this.compressible = compressible;
        this.cacheable = cacheable;
        this.cacheKey = cacheKey;
        this.cacheTTL = cacheTTL;
    }

    /**
     * @return data contained within this instance
     */
    public T getPayload() {
        // The payload is fixed at construction; only the flags and cache settings can change.
        return payload;
    }

    /**
     * @return optional cache key for this entry
     */
    public String getCacheKey() {
        return cacheKey;
    }

    /**
     * @param cacheKey
     */
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
    
    /**
     * @return time to live in the serverside cache
     */
    public long getCacheTTL() {
        return cacheTTL;
    }
    
    /**
     * @param cacheTTL
     */
    public void setCacheTTL(long cacheTTL) {
        this.cacheTTL = cacheTTL;
    }

    /**
     * true if result is cacheable
     */
    public boolean isCacheable() {
        return cacheable;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * true if the data should be compressed while sending
     */
    public boolean isCompressible() {
        return compressible;
    }

    /**
     * set to true if the data should be compressed while sending
     * @param compressible
     */
    public void setCompressible(boolean compressible) {
        this.compressible = compressible;
    }

}
