package com.hp.tis.ewo.clienttools.services.request.client.cache;

/**
 * Cache bookkeeping plus a pointer whose type depends on the level: the object itself in memory, a
 * file name on disk.
 */
public class CacheEntry<T> extends CacheEntryBase
{
    // The 'pointer' to where the actual data is being stored (either in memory,
    // disk or where ever)
    T pointer;

    public CacheEntry(T pointer, long ttl, long size)
    {
        super(ttl, size);
        this.pointer = pointer;
    }

    public CacheEntry(T pointer, CacheEntryBase cacheEntryBase)
    {
        super(cacheEntryBase);
        this.pointer = pointer;
    }

    /**
     * Return true if this entry has expired, false if not
     */
    public boolean hasExpired(long atTimeMs)
    {
        // An entry is still valid at exactly creationTime + ttl and expires only after that.
        if ((creationTime + ttl) < atTimeMs)
        {
            return true;
        }

        return false;
    }

    /**
     * Return true if this entry has expired, false if not
     */
    public boolean hasExpired()
    {
        return hasExpired(System.currentTimeMillis());
    }
}
