package com.hp.tis.ewo.clienttools.services.request.client.cache;

import com.hp.tis.ewo.clienttools.services.request.debugger.utils.DebuggerCacheEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of cache entries grouped by level, one inner list per level in top-down order.
 */
public class CacheContents
{
    /**
     * Returned directly by getEntries(), so callers can change it.
     */
    final List<List<DebuggerCacheEntry>> levelEntries = new ArrayList<List<DebuggerCacheEntry>>();
    /**
     * Shared instance: adding to it changes it for every user.
     */
    public static final CacheContents emptyCacheContents = new CacheContents();

    /**
     * Add a collection of DebuggerCacheEntry objects that compose this
     * level
     */
    public void add(List<DebuggerCacheEntry> entries)
    {
        levelEntries.add(entries);
    }

    /**
     * Return a List of List of DebuggerCacheEntry objects, which
     * represent all levels of the Cache.
     */
    public List<List<DebuggerCacheEntry>> getEntries()
    {
        return levelEntries;
    }

    /**
     * Return a List of DebuggerCacheEntry object contained within the
     * given cacheLevel.
     * 
     * @param cacheLevel
     *            a number between 1 .. N (where the top level cache is 1)
     */
    public List<DebuggerCacheEntry> getEntries(final int cacheLevel)
    {
        // Levels are 1-based: 1 maps to index 0; 0, negatives or a level past the last one throw.
        if ((cacheLevel > 0) && (levelEntries.size() >= cacheLevel))
        {
            return levelEntries.get(cacheLevel - 1);
        }
        else
        {
            throw new IllegalArgumentException(
                    "There is no Cache Level " + cacheLevel);
        }
    }

    /**
     * Flattens all levels into one new list, top level first.
     */
    public List<DebuggerCacheEntry> getDebuggerCacheEntries()
    {
        List<DebuggerCacheEntry> all = new ArrayList<DebuggerCacheEntry>();
        for (List<DebuggerCacheEntry> levelEntry : levelEntries)
        {
            all.addAll(levelEntry);
        }
        return all;
    }

    public int size()
    {
        int size = 0;
        for (List<DebuggerCacheEntry> levelEntry : levelEntries)
        {
            size += levelEntry.size();
        }
        return size;
    }

    /**
     * Same 1-based level rule as getEntries(int).
     */
    public int size(final int cacheLevel)
    {
        if ((cacheLevel > 0) && (levelEntries.size() >= cacheLevel))
        {
            return levelEntries.get(cacheLevel - 1).size();
        }
        else
        {
            throw new IllegalArgumentException(
                    "There is no Cache Level " + cacheLevel);
        }
    }
}
