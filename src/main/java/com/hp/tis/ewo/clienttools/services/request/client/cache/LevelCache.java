/*
 * Adds to BaseCache the links between cache levels, promotion of an entry to an earlier level, and
 * maintenance, publishing CacheContents to subscribers.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

import java.io.Serializable;

public interface LevelCache<D> extends BaseCache, Subscription<CacheContents> {
    public LevelCache<D> getNextLevelCache();

    public void setNextLevelCache(LevelCache<D> in_cache);

    public LevelCache<D> getPrevLevelCache();

    public void setPrevLevelCache(LevelCache<D> in_cache);

    public boolean promote(Serializable request, CacheEntryBase cacheEntryBase,
            Serializable response);

    public void runCacheMaintenance();
}
