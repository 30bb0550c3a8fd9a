package com.hp.tis.ewo.services.request;

import java.io.Serializable;

public class ResponseEnvelope {

    /**
     * The server-side counterpart of RequestEnvelope, without a cache key; the payload cannot be
     * replaced.
     */
    private final Serializable payload;
    private boolean compressible = false;
    private boolean cacheable = false;
    /**
     * -1 means no cache time is set.
     */
    private long cacheTTL = -1; 
        
    /**
     * Leaves compression and caching off.
     */
    public ResponseEnvelope(Serializable payload) {
        this.payload = payload;
    }

    /**
     * Simple constructor
     * @param payload response
     * @param compressible true if the data shall be sent compressed
     */
    public ResponseEnvelope(Serializable payload, boolean compressible) {
        this.payload = payload;
        this.compressible = compressible;
    }

    /**
     * To be used by server
     * 
     * @param payload response
     * @param compressible true if the data shall be sent compressed
     * @param cacheable is the result cacheable ?
     * @param cacheTTL time to live in the cache or -1
     */
    public ResponseEnvelope(Serializable payload, boolean compressible, boolean cacheable, long cacheTTL) {
        // Nothing checks that cacheable and cacheTTL agree.
        this.payload = payload;
        this.compressible = compressible;
        this.cacheable = cacheable;
        this.cacheTTL = cacheTTL;
    }

    /**
     * @return data contained within this instance
     */
    public Serializable getPayload() {
        return payload;
    }
    
    /**
     * @return time to live in the cache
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
