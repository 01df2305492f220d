package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new AudioCacheMap and registers it with AudioCacheService
 * under that name before answering, so the LOADED receiver finds it there (for a
 * MERGE_AND_DELETE load it is the map the receiver merges). Answers with a local broadcast LOADED,
 * FILE_NOT_FOUND, CANCELLED (no file name given) or ERROR, carrying FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA_FILENAME = "com.belvotor.lagublackpinklengkap.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.belvotor.lagublackpinklengkap.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0)
        {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }
        try
        {
            AudioCacheMap map = AudioCacheMap.load(this, filename,
                    AudioCacheService.getDefaultCapacity(), null);
            AudioCacheService.registerCache(filename, map);
            broadcast("LOADED", filename, mergeAndDelete);
        }
        catch (FileNotFoundException e)
        {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
        }
        catch (IOException | RuntimeException e)
        {
            broadcast("ERROR", filename, mergeAndDelete);
        }
    }

    private void broadcast(String what, String filename, boolean mergeAndDelete)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
