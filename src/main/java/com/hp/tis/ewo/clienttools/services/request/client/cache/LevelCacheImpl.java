package com.hp.tis.ewo.clienttools.services.request.client.cache;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This abstract class defines the CacheLevel for a single level, defining the
 * methods by which a CacheLevel operates. It is designed to assure that
 * multiple CacheLevels will internally operate in the same manner.
 * <P>
 * 
 * The caching system works off of java.io.Serializable objects, caching them at
 * various levels and if not found at a level, the request is passed on to the
 * next CacheLevel. Each level decides where the object is actually written to
 * (memory or disk).
 * <P>
 * 
 * Because this software is designed to be as abstract as possible, all of the
 * abstract methods in this class end with "Me". They are storeMe (storage),
 * deleteMe (deletion), clearMe (reset e.g., erase the entire cache) and getMe
 * (retrieve a serialized object from the cache).
 * <P>
 * 
 * Then a CacheLevel has exclusive methods, that are only locally in scope for a
 * level, to maintain the cache (e.g., objects size, number of objects, and keep
 * track of objects contained within the level). There is also static
 * maintenance thread used to periodically walk each CacheLevel to clean up
 * entries in the Cache.
 * <P>
 * 
 * The third level of exclusive methods are used to propagate storage of objects
 * from one CacheLevel to the next CacheLevel (e.g., memory to disk) either in
 * the store, get or run-time maintenance methods.
 * 
 */

public abstract class LevelCacheImpl<T> extends SubscriptionImpl<CacheContents>
        implements
            Cache, Subscriber<CacheContents> {
    /**
     * One maintainer thread for all instances; only the first level starts it, and it walks the
     * whole chain from there.
     */
    private static CacheMaintainer maintainer;
    protected LevelCache<CacheContents> nextLevelCache = null;
    private LevelCache<CacheContents> prevLevelCache = null;
    private final boolean isFirstLevelCache;
    private final String name; // that will be used by the Debugger
    /**
     * Insertion order is kept: the first entry is the oldest, and shrinking evicts from the front.
     */
    private final LinkedHashMap<Serializable, CacheEntry<T>> cacheEntries = new LinkedHashMap<Serializable, CacheEntry<T>>();
    /**
     * Example: 1024 * 512 = 524288 bytes per level by default.
     */
    private int maxCacheSize = 1024 * 512; // a default of 512K bytes
    /**
     * Sum of entry sizes, kept in step with objectCount in every path that adds or removes an
     * entry.
     */
    private int cacheSize;
    private int objectCount;

    public LevelCacheImpl(final String name, final boolean isFirstLevelCache,
            final Cache nextLevelCache) {
        this.name = name;
        this.isFirstLevelCache = isFirstLevelCache;
        this.nextLevelCache = nextLevelCache;
        if (nextLevelCache != null) {
            // Links the chain both ways and subscribes, so changes in lower levels reach this
            // level's subscribers.
            nextLevelCache.setPrevLevelCache(this);
            nextLevelCache.subscribe(this);
        }
    }

    /**
     * Clear the contents of this cache level and, for the first level cache,
     * start the maintainer thread if it is not running.
     */
    protected synchronized void init() {
        clearMe();
        cacheEntries.clear();
        cacheSize = 0;
        objectCount = 0;
        // A dead or missing maintainer is replaced, so a close() followed by init() restarts
        // maintenance.
        if (isFirstLevelCache
                && ((maintainer == null) || !maintainer.isAlive())) {
            maintainer = new CacheMaintainer(this);
            maintainer.start();
        }
    }

    public synchronized void close() {
        // close() assumes a maintainer exists; it is only set up by a first-level cache.
        init();
        // stop the maintainer daemon thread
        maintainer.stopMaintenance();
        maintainer.interrupt();
        maintainer = null;
    }

    /**
     * Clears this level and then each level below it in turn.
     */
    public void erase() {
        init();
        informSubscribers();
        if (nextLevelCache != null) {
            nextLevelCache.erase();
        }
    }

    public synchronized Serializable get(final Serializable request) {
        // Removing first and re-inserting on a hit moves the entry to the newest position of this
        // level.
        CacheEntry<T> entry = cacheEntries.remove(request);
        if (entry != null) {
            if (entry.hasExpired()) {
                objectCount--;
                cacheSize -= entry.size;
                // Expired entries return null without looking at lower levels.
                deleteMe(request, entry);
                return null;
            }

            objectCount--;
            cacheSize -= entry.size; // the sizes should always be > 0, as we
            // won't store empty objects
            Serializable data = getMe(entry.pointer);
            // If the data can't be read, the entry stays removed from this level.
            if (data != null) {
                if ((prevLevelCache != null) && prevLevelCache
                        .promote(request, entry, data)) {
                    deleteMe(request, entry);
                } else {
                    cacheEntries.put(request, entry);
                    objectCount++;
                    cacheSize += entry.size;
                    // Re-inserting moves the entry to the newest position
                    // of this level
                }
            }
            informSubscribers();
            return data;
        } else if (nextLevelCache == null) {
            return null;
        }
        // A miss here falls through to the next level, which may promote the hit upward.
        return nextLevelCache.get(request);
    }

    public synchronized boolean isInCache(final Serializable request) {
        CacheEntry<T> entry = cacheEntries.get(request);
        if (entry != null) {
            // An expired entry counts as absent, but isInCache() does not remove it.
            return !entry.hasExpired();
        } else if (nextLevelCache != null) {
            return nextLevelCache.isInCache(request);
        } else {
            return false;
        }
    }

    public synchronized void store(final Serializable request, final long ttl,
            final Serializable response) {
        // A new response replaces the one this level holds for the request, with its size and
        // storage.
        remove(request);

        // Measure the size of the response to ensure it can be cached
        long size = countBytes(response);
        // Objects larger than this whole level go straight to the next level, or are dropped at
        // the last level.
        if (size > maxCacheSize) {
            // This current cache is not large enough to hold this object,
            // do we have another level of cache available?
            if (nextLevelCache != null) {
                nextLevelCache.store(request, ttl, response);
            }
            return;
        }

        T pointer = storeMe(request, response);
        if (pointer != null) {
            cacheEntries.put(request, new CacheEntry<T>(pointer, ttl, size));
            objectCount++;
            cacheSize += size;
            // Going over the limit wakes the maintainer to shrink the cache instead of evicting
            // here.
            if (cacheSize > maxCacheSize) {
                maintainer.runNow();
            } else {
                informSubscribers();
            }
        }
    }

    public int getMaxBytes() {
        return maxCacheSize;
    }

    /**
     * Not synchronized; lowering the limit below the current size wakes the maintainer.
     */
    public void setMaxBytes(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
        if (cacheSize > maxCacheSize) {
            maintainer.runNow();
        }
    }

    public synchronized void runCacheMaintenance() {
        // Subscribers are told only if the entry count changed.
        long initialObjectCount = objectCount;

        maintenanceRemoveExpiredObjects();
        maintenanceShrinkCache();
        if (initialObjectCount != objectCount) {
            informSubscribers();
        }
        if (nextLevelCache != null) {
            nextLevelCache.runCacheMaintenance();
        }
    }

    private synchronized void maintenanceRemoveExpiredObjects() {
        CacheEntry<T> entry = null;
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<Serializable, CacheEntry<T>>> mapEntries = cacheEntries
                .entrySet().iterator();

        while (mapEntries.hasNext()) { // remove all the expired entries
            Map.Entry<Serializable, CacheEntry<T>> mapEntry = mapEntries.next();
            entry = mapEntry.getValue();
            if (entry.hasExpired(currentTime)) {
                deleteMe(mapEntry.getKey(), mapEntry.getValue());
                mapEntries.remove();
                objectCount--;
                cacheSize -= entry.size;
            }
        }
    }

    /**
     * Evicts from the front of the map until the size is at or under the limit.
     */
    private synchronized void maintenanceShrinkCache() {
        if (cacheSize > maxCacheSize) {
            // shrink the cache by evicting the oldest entries until it
            // fits again, handing them down to the next level
            Serializable oldestObjectKey = null;
            CacheEntry<T> entry = null;
            Iterator<Map.Entry<Serializable, CacheEntry<T>>> mapEntries = cacheEntries
                    .entrySet().iterator();
            while (mapEntries.hasNext()) {
                Map.Entry<Serializable, CacheEntry<T>> mapEntry = mapEntries.next();
                oldestObjectKey = mapEntry.getKey();
                entry = mapEntry.getValue();
                mapEntries.remove();
                // read the data before the entry is deleted from this level
                Serializable data = null;
                if (nextLevelCache != null) {
                    // Data is read only when a next level exists, and before deleteMe(), which may
                    // remove the backing file.
                    data = getMe(entry.pointer);
                }
                deleteMe(oldestObjectKey, entry);
                objectCount--;
                cacheSize -= entry.size;
                // pass the evicted object on to the next level
                if (data != null) {
                    // The evicted entry keeps its ttl, but at the next level its clock starts
                    // again.
                    nextLevelCache.store(oldestObjectKey, entry.ttl, data);
                }

                if (cacheSize <= maxCacheSize) {
                    break; // get out of the loop as the cache is back in spec
                }
            }
        }
    }

    /**
     * Affects this level only; it does not look at lower levels.
     */
    public synchronized Serializable remove(final Serializable request) {
        CacheEntry<T> entry = cacheEntries.remove(request);
        if (entry == null) {
            // not in this cacheLevel
            return null;
        }

        Serializable data = getMe(entry.pointer);
        // remove the object from the Cache
        deleteMe(request, entry);

        objectCount--;
        cacheSize -= entry.size;
        informSubscribers();
        return data;
    }

    public synchronized CacheContents getSubscriptionData() {
        CacheContents cacheContents = new CacheContents();
        addSubscriptionData(cacheContents);
        return cacheContents;
    }

    /**
     * add(0, ...) reverses the order, so the newest entries come first in the debugger list; lower
     * levels are added after this one.
     */
    public void addSubscriptionData(CacheContents subscriptionData) {
        List<DebuggerCacheEntry> entries = new ArrayList<DebuggerCacheEntry>();

        for (Map.Entry<Serializable, CacheEntry<T>> entry : cacheEntries
                .entrySet()) {
            entries.add(0, new DebuggerCacheEntry(this.name,
                    entry.getKey().toString(), entry.getValue().getExpiration(),
                    entry.getValue().size));
        }

        // Add this levels entries to the collection of Debug Cache Entries
        // to send back to the Debugger client
        subscriptionData.add(entries);
        if (nextLevelCache != null) {
            nextLevelCache.addSubscriptionData(subscriptionData);
        }
    }

    public void updated(Subscription<CacheContents> subscription) {
        informSubscribers();
    }

    /**
     * This inner class runs continuously and wakes every minute to clean up
     * the cache (it removes entries based on expiration and size overage).
     * 
     */
    private static class CacheMaintainer extends Thread {
        private static final long INTERVAL = (long) 60 * 1000; // one minute
        private boolean letsRun = true;
        private final LevelCacheImpl<?> topLevelCache;

        private CacheMaintainer(LevelCacheImpl<?> topLevelCache) {
            setDaemon(true);
            setName("EWA net - ClientCacheMaintainerThread");
            this.topLevelCache = topLevelCache;
        }

        /**
         * Sleeps one minute per cycle; runNow() interrupts the sleep so maintenance runs at once.
         */
        public void run() {
            while (true) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // someone interrupted us while we were sleeping.
                }
                // Checked after every wake-up, so interrupting after stopMaintenance() ends the
                // thread.
                if (!letsRun) {
                    break; // cache maintenance interrupted
                }
                topLevelCache.runCacheMaintenance();
            }
        }

        private void stopMaintenance() {
            letsRun = false;
        }

        private void runNow() {
            this.interrupt();
        }
    }

    @Override
    public LevelCache<CacheContents> getNextLevelCache() {
        return nextLevelCache;
    }

    @Override
    public void setNextLevelCache(LevelCache<CacheContents> in_cache) {
        nextLevelCache = in_cache;
    }

    @Override
    public LevelCache<CacheContents> getPrevLevelCache() {
        return prevLevelCache;
    }

    @Override
    public void setPrevLevelCache(LevelCache<CacheContents> in_cache) {
        prevLevelCache = in_cache;
    }

    /**
     * Offer an entry from a lower level to the highest level able to hold it.
     * Returns true if the entry was stored at this or a higher level.
     */
    public synchronized boolean promote(final Serializable request,
            final CacheEntryBase cacheEntryBase, final Serializable response) {
        // Tries the highest level first, so an entry goes up as far as possible.
        if ((prevLevelCache != null)
                && prevLevelCache.promote(request, cacheEntryBase, response)) {
            return true;
        }

        if (cacheEntryBase.size > maxCacheSize) {
            // This cache is not large enough to hold this object
            return false;
        }

        T pointer = storeMe(request, response);
        if (pointer == null) {
            return false;
        }

        // Keeps the original creation time and ttl.
        CacheEntry<T> cacheEntry = new CacheEntry<T>(pointer, cacheEntryBase);
        cacheEntries.put(request, cacheEntry);
        objectCount++;
        cacheSize += cacheEntry.size;
        if (cacheSize > maxCacheSize) {
            maintainer.runNow();
        } else {
            informSubscribers();
        }

        return true;
    }

    abstract T storeMe(final Serializable request, final Serializable response);

    abstract void deleteMe(final Serializable request,
            final CacheEntry<T> cacheEntry);

    abstract void clearMe();

    abstract Serializable getMe(final T pointer);

    /**
     * Utility method to quickly count the number of bytes in an object by
     * serializing it and counting bytes during the serialization
     * 
     * @param obj the object to measure
     * @return the number of serialized bytes, or 1 if serialization fails.
     */
    private static long countBytes(final Serializable obj) {
        ObjectOutputStream oos;

        try {
            ByteCountOutputStream bcos = new ByteCountOutputStream();
            oos = new ObjectOutputStream(bcos);
            oos.writeObject(obj);
            oos.close();

            return bcos.getByteCount();
        } catch (IOException e) {
            return 1;
        }
    }

}
