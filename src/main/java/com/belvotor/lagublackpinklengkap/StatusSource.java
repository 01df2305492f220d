package com.belvotor.lagublackpinklengkap;

/**
 * Something that can be asked about the cache state of a track, by the track's uri.
 */
public interface StatusSource
{
    CacheItem getCacheItem(String key);

    boolean isItemTracked(String key);

    boolean isItemPresent(String key);
}
