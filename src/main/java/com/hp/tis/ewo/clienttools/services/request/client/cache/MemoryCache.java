package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.io.Serializable;

/**
 * Level that keeps the response object itself; the pointer is the response.
 */
public class MemoryCache extends LevelCacheImpl<Serializable> {
    public MemoryCache(String name, boolean isfirstLevelCache,
            LevelCacheImpl<?> nextLevelCache) {
        super(name, isfirstLevelCache, nextLevelCache);
        init();
    }

    @Override
    protected Serializable storeMe(Serializable request, Serializable response) {
        // Never null, so every store that fits is recorded.
        return response;
    }

    @Override
    protected void deleteMe(Serializable request, CacheEntry<Serializable> cacheEntry) {
        // Nothing required to be done here.
    }

    @Override
    protected void clearMe() {
        // nothing to do here
    }

    @Override
    protected Serializable getMe(Serializable pointer) {
        return pointer; // this is all that memory cache needs to do
    }
}
