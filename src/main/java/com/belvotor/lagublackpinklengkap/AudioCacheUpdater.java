/*
 * Records that one download finished by marking its entry in a saved audio cache map, then reports
 * the outcome by local broadcast. onStartCommand puts the service in the foreground on the main
 * thread, and the IntentService then hands the intent to onHandleIntent on its worker thread.
 * There the extras are checked, a map is found or loaded, the entry is updated and the map is
 * saved to its file. broadcast copies the request's extras into the reply, so a receiver can match
 * the reply to its request and carry on with autoplay.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not the selected one. Action
 * SET_DOWNLOADED: the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file,
 * else a new one) gets KEY pinned and DOWNLOADED at PATH, and is saved to that file. Started in
 * the foreground. Answers with a local broadcast SAVED, CANCELLED (nothing to record) or ERROR,
 * carrying KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.belvotor.lagublackpinklengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.belvotor.lagublackpinklengkap.extra.KEY";
    private static final String EXTRA_PATH = "com.belvotor.lagublackpinklengkap.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 0x0CAC4E02;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs for each start before the intent is queued, so the notification is up while
        // the worker handles it.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent has no extras to copy into a reply, so no broadcast is sent and only the
        // foreground state is dropped.
        if (intent == null)
        {
            stopForeground(true);
            return;
        }
        try
        {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            // Empty strings count as missing, so a key of "" gives CANCELLED rather than an entry
            // with an empty key.
            if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())
                    || filename == null || filename.length() == 0
                    || key == null || key.length() == 0
                    || path == null || path.length() == 0)
            {
                broadcast("CANCELLED", intent);
                return;
            }
            try
            {
                // An in-memory map is preferred, so the change lands in the same object other code
                // reads from.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheMap.load(this, filename,
                                AudioCacheService.getDefaultCapacity(), null);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing file means nothing was saved under that name yet, so the entry
                        // goes into a new, empty map.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                broadcast("SAVED", intent);
            }
            catch (IOException | RuntimeException e)
            {
                // This covers IOException from load or save and runtime failures from the map
                // calls; the map is then not saved.
                broadcast("ERROR", intent);
            }
        }
        finally
        {
            // The finally also runs after the CANCELLED return, so every non-null intent leaves
            // the foreground.
            stopForeground(true);
        }
    }

    private void broadcast(String what, Intent source)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_KEY, source.getStringExtra(EXTRA_KEY));
        intent.putExtra(EXTRA_PATH, source.getStringExtra(EXTRA_PATH));
        // A request without AUTOPLAY is answered with false.
        intent.putExtra(EXTRA_AUTOPLAY, source.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = source.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
