/*
 * Declares the lookup of cache entries by remote URI and a listener told of state changes, both
 * keyed the same way.
 */
package com.zenmevik.gematakbirremix;

/**
 * Gives access to the cache entries of audio URIs; implemented by AudioCacheService.
 */
public interface ConnectionHolder
{
    /**
     * @param key the remote URI
     * @return the cache entry of the URI, or an empty entry when it has none
     */
    CacheItem getItem(String key);

    /**
     * Told when the cache state of a URI changes.
     */
    interface StatusListener
    {
        /**
         * key is the same remote URI that getItem takes.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
