package com.belvotor.lagublackpinklengkap;

/**
 * Told about each change to an entry of an AudioCacheMap, with the entry's status after it.
 */
public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
