package com.hp.tis.ewo.clienttools.services.request.client.cache;

/**
 * The main Cache level object. The top level of the cache is defined as an
 * interface to ensure that only the proper methods can be called.
 */
public interface Cache extends LevelCache<CacheContents>
{
}
