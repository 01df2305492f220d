package com.belvotor.lagublackpinklengkap;

/**
 * A cache request waiting for the cache service connection. Audio482495 only declares and clears
 * a field of this type.
 */
final class PendingCacheTaskHolder
{
}
