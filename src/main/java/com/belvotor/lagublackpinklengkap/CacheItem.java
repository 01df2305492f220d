package com.belvotor.lagublackpinklengkap;

/**
 * One entry of an AudioCacheMap: what is known about the offline copy of one track, keyed by the
 * track's uri.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Shared by every caller of getEmpty. No map holds it, so nothing ever changes it.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;                        // the track's uri
    public String path = "";                        // full path of the downloaded copy
    public String fileName = "";                    // last segment of path, inside the cache directory
    public CacheStatus status = CacheStatus.NONE;
    public boolean pinned;                          // true while the downloaded copy is kept for offline use
    public int value;                               // per-track number kept for the player (0 = from the beginning)
    public long timestamp;                          // time of the last change, in ms

    CacheItem(String key)
    {
        this.key = key != null ? key : "";
    }

    final CacheItem copy()
    {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.fileName = fileName;
        item.status = status;
        item.pinned = pinned;
        item.value = value;
        item.timestamp = timestamp;
        return item;
    }

    /**
     * The entry reported for a key that no map tracks: no path, status NONE, not pinned.
     */
    public static CacheItem getEmpty()
    {
        return EMPTY;
    }
}
