/*
 * Selects and holds the process-wide Cache named by the ewa.client.cache system property, and
 * rebuilds it whenever the watched system properties file reports a change. The constructor
 * registers with SystemPropertiesFileWatcher and then initializes. activateCache loads the class
 * of that simple name from this package by reflection, calls its static no-argument create(), and
 * closes the cache it replaces.
 */
package com.hp.tis.ewo.clienttools.services.request.client.cache;

import com.hp.tis.ewo.global.runtime.SystemPropertiesFileWatcher;
import com.hp.tis.ewo.global.runtime.SystemPropertyChangeListener;

import java.lang.reflect.Method;

public class CacheFactory implements SystemPropertyChangeListener {
    public static final String CACHE_SELECTION_PROPERTY = "ewa.client.cache";
    public static final String CACHE_SELECTION_DEFAULT = "NullCache";
    /**
     * Each option is the simple name of a Cache class in this package.
     */
    private static final String[] CACHE_OPTIONS = { "NullCache", "SimpleMemoryCache" };

    private static Cache currentCache = null;
    private static String currentCacheName = null;

    private CacheFactory() {
        SystemPropertiesFileWatcher.getInstance().addListener(this);
        initialize();
    }

    protected void initialize() {
        try {
            currentCache = activateCache(
                    System.getProperty(CACHE_SELECTION_PROPERTY, CACHE_SELECTION_DEFAULT));
        } catch (IllegalArgumentException e) {
            // Invalid property found, use the default cache
            currentCache = activateCache(CACHE_SELECTION_DEFAULT);
        }
    }

    /**
     * Rebuild the cache
     */
    public void propertiesChanged() {
        initialize();
    }

    /**
     * Returns null until a cache has been activated.
     */
    public static Cache getCache() {
        return currentCache;
    }

    public static String[] getCacheOptions() {
        return CACHE_OPTIONS;
    }

    public static synchronized Cache activateCache(String cacheName)
            throws IllegalArgumentException {
        Cache oldCache = currentCache;

        currentCache = makeCache(cacheName);

        // Asking for the current name returns the same instance, so nothing is closed.
        if (oldCache != null && oldCache != currentCache) {
            oldCache.close();
        }

        return currentCache;
    }

    @SuppressWarnings("unchecked")
    private static synchronized Cache makeCache(final String cacheName)
            throws IllegalArgumentException {
        // currentCacheName is set only after create() succeeded, so a failed create is tried again.
        if ((cacheName != null) && (currentCacheName != null)
                && cacheName.equals(currentCacheName)) {
            return currentCache;
        }

        try {
            // For example, "SimpleMemoryCache" resolves to
            // com.hp.tis.ewo.clienttools.services.request.client.cache.SimpleMemoryCache.
            String cacheClassName = CacheFactory.class.getPackage().getName() + "." + cacheName;
            Class<Cache> cacheImpl = (Class<Cache>) Class.forName(cacheClassName);

            Method createMethod = cacheImpl.getMethod("create");
            Cache cache = (Cache) createMethod.invoke(null);
            currentCacheName = cacheName;

            return cache;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Invalid cache option \"" + cacheName + "\" specified", e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create cache \"" + cacheName + "\", invalid option.", e);
        }
    }
}
