package com.belvotor.lagublackpinklengkap;

/**
 * A cache request (an AudioCacheService action and the uri of the track it is for) waiting for the
 * cache service connection.
 */
final class PendingCacheTaskHolder
{
    final String action;
    final String uri;

    PendingCacheTaskHolder(String action, String uri)
    {
        this.action = action;
        this.uri = uri;
    }
}
