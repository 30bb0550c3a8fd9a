/*
 * Holds the creation time, time-to-live and size shared by cache entries. An entry created at 1000
 * ms with ttl 500 expires at 1500.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.util.Date;

public class CacheEntryBase
{
    protected final long creationTime;
    protected final long ttl;
    protected final long size;

    public CacheEntryBase(long ttl, long size)
    {
        creationTime = System.currentTimeMillis();
        this.ttl = ttl;
        this.size = size;
    }

    /**
     * Copies the original creation time, so an entry moved between levels keeps its expiry.
     */
    public CacheEntryBase(CacheEntryBase cacheEntryBase)
    {
        creationTime = cacheEntryBase.creationTime;
        ttl = cacheEntryBase.ttl;
        size = cacheEntryBase.size;
    }

    public Date getExpiration()
    {
        return new Date(creationTime + ttl);
    }
}
