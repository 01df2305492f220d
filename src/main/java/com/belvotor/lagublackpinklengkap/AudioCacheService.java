/*
 * Runs a background Android service that keeps a per-file cache of downloaded audio: it starts
 * downloads, follows their progress and persists the cache map. Requests arrive through
 * onStartCommand or through direct calls from a client bound with ServiceBinder. Downloads go out
 * to a FileDownloader service, and the map is written and read by the AudioCacheSaver and
 * AudioCacheLoader services. Each helper answers with local broadcasts, which the four inner
 * receivers turn into status changes on the map and into this service's own AudioCache broadcasts.
 * The paths share several pieces of state: the current map and its file name, the set of keys in
 * flight with a counter that holds the foreground notification, the names being saved or loaded,
 * and change and save times that decide whether a save is due.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusSource
{
    /**
     * Capacity given to each AudioCacheMap this service creates, and the value getDefaultCapacity
     * returns.
     */
    private static final int TRACKED_LIMIT = 1024;

    /**
     * Name of the cache file the current map belongs to. It is empty until selectFile runs, serves
     * as the default name for SAVE_CACHE and LOAD_CACHE, and is copied into each download request
     * so that replies can be matched against it later.
     */
    String currentFile = "";
    /**
     * Name of the file the saver was last started for, or empty. startSaver skips a second save of
     * that name, and the saver receiver only acts on replies that match it.
     */
    private String savingFile;
    /**
     * Name of the file the loader is working on, or empty. It keeps startLoader from starting a
     * duplicate load and filters the loader receiver's replies.
     */
    private String loadingFile;
    private String pendingFile = ""; // file to load as soon as the current save completes

    /**
     * Number of started downloads not yet settled. When a receiver brings it to zero, the service
     * saves any unsaved changes and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Registry of cache maps by cache file name, created lazily by registerCache. It is static, so
     * every user in the process sees the same entries. ConcurrentHashMap rejects null keys and
     * values, and the callers check both before each put or get.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Time of the last save the saver reported as finished; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Time of the last status change or completed load. A value later than lastSaveTime means the
     * map holds changes that are not yet on disk.
     */
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Keys of downloads in flight. The set is created on first use and set back to null whenever
     * it empties, so a null set and an empty set both mean nothing is downloading. Each branch
     * that removes a key repeats the null-on-empty step.
     */
    private Set<String> downloadingSet;

    /**
     * Optional outside listener; internalStatusListener forwards each status change to it after
     * broadcasting the change.
     */
    private StatusCallback statusListener;

    /**
     * Handles replies from AudioCacheUpdater, which finishes downloads made for a cache file other
     * than the current one. Only the key in the reply is used here. On SAVED the receiver relays a
     * downloaded broadcast, and on each of the three replies it settles the download count if the
     * key is still marked as downloading.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.KEY");
                // Replies without a key are dropped, because both the downloading set and the
                // relayed broadcast are keyed on it.
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(
                            "com.belvotor.lagublackpinklengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", false);
                    // The autoplay request travels with the reply. A cancelled PendingIntent is
                    // ignored so that the rest of the bookkeeping still runs.
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // nothing to do
                            }
                        }
                    }
                    // A key is still marked here when the downloader receiver skipped it. For
                    // example, download() marked it, then currentFile changed and the current map
                    // does not track the key. In that case the count is lowered here and not in
                    // the downloader receiver.
                    if (isDownloading(key))
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }
                        // The downloaded broadcast goes out before the count drops, so listeners
                        // learn of the file before any save or exit from the foreground.
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // The count is clamped at zero so stray replies cannot push it negative.
                        // Reaching zero starts the save of pending changes, and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is no longer marked was already counted off by the downloader
                        // receiver, so only the broadcast is sent.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancellation relays nothing to listeners; it only unmarks the key and
                    // settles the count.
                    if (isDownloading(key))
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Updater errors are handled the same way as cancellation, and this branch
                    // sends no error broadcast.
                    if (isDownloading(key))
                    {
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the FileDownloader's broadcasts. A reply counts as current when the cache file name
     * it carries equals currentFile. Replies that are current, or whose key the current map
     * tracks, update the map, relay AudioCache broadcasts and settle the download count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isCurrent = false;
            String fromFile = intent.getStringExtra(
                    "com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME");
            // The file name comes from the extra that download() set when it started the request.
            // A reply for a download started before a file switch therefore compares false once
            // currentFile has changed.
            if (fromFile != null && fromFile.equals(currentFile))
            {
                isCurrent = true;
            }
            if ("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isTracked(fromUri))
                    {
                        String path = intent.getStringExtra(
                                "com.belvotor.lagublackpinklengkap.extra.TO_PATH");
                        // The map gets the DOWNLOADING status before the relay is sent. The key is
                        // marked again even if download() already marked it; the set ignores
                        // duplicates and the count does not change.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        markDownloading(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A finished download that is neither current nor tracked by the current map
                    // skips straight to the hand-off to the updater below.
                    if (isCurrent || cache.isTracked(fromUri))
                    {
                        String path = intent.getStringExtra(
                                "com.belvotor.lagublackpinklengkap.extra.TO_PATH");
                        // setFlag(true) together with the DOWNLOADED status records the file as
                        // present in the current map. deleteCachedFile later reverses both with
                        // false and READY.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // nothing to do
                                }
                            }
                        }
                        // Only downloads that this service counts lower the count. The test must
                        // run before the key is removed from the set below, or isDownloading would
                        // report false for this key.
                        boolean backgroundDownload = false;
                        if (isCurrent || isDownloading(fromUri))
                        {
                            backgroundDownload = true;
                        }
                        // The key is unmarked whether or not it was counted, and the set is
                        // dropped once it is empty.
                        if (downloadingSet != null)
                        {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty())
                            {
                                downloadingSet = null;
                            }
                        }
                        // The relayed broadcast carries the URI and the final path taken from the
                        // downloader's reply.
                        broadcastDownloaded(fromUri, path);
                        if (backgroundDownload)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                    // A reply for another cache file is passed to the updater even when the
                    // current map also tracks the key and was updated above, so the file named in
                    // the reply also receives the result.
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra(
                                "com.belvotor.lagublackpinklengkap.extra.TO_PATH");
                        updateDownloaded(fromFile, fromUri, path, intent);
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Progress only redraws the notification; the cache map is not touched.
                    if (isCurrent || cache.isTracked(fromUri))
                    {
                        long bytes = intent.getLongExtra(
                                "com.belvotor.lagublackpinklengkap.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra(
                                "com.belvotor.lagublackpinklengkap.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(
                                "com.belvotor.lagublackpinklengkap.extra.TO_PATH");
                        // The notification text is the last path segment. For example,
                        // /data/audio_cache/song.mp3 gives song.mp3, and dir\clip.ogg falls back
                        // to the backslash and gives clip.ogg. A path with neither separator is
                        // used whole, and a missing path leaves the text empty.
                        String name = "";
                        if (path != null)
                        {
                            int begin = path.lastIndexOf('/');
                            if (begin < 0)
                            {
                                begin = path.lastIndexOf('\\');
                            }
                            if (begin >= 0)
                            {
                                name = path.substring(begin + 1);
                            }
                            else
                            {
                                name = path;
                            }
                        }
                        // The shared builder is reused, so the text and progress set here stay on
                        // it for later builds. download() resets the text to empty when it starts
                        // the next download.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Posting under the same id that startForeground used replaces the
                        // foreground notification in place instead of adding a second one.
                        notificationManager.notify(
                                R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cache.isTracked(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // A cancelled download that is neither current nor marked gets the status
                        // change but leaves the count alone.
                        if (isCurrent || isDownloading(fromUri))
                        {
                            if (downloadingSet != null)
                            {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty())
                                {
                                    downloadingSet = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // An error for an untracked key of another file is ignored entirely, with no
                    // broadcast.
                    if (isCurrent || cache.isTracked(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.belvotor.lagublackpinklengkap.extra.ERROR_MESSAGE");
                        // A message from the downloader is relayed through broadcastErrorMessage;
                        // without one, a plain error broadcast goes out.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorMessage(errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // As with cancellation, the count moves only for downloads that are
                        // current or still marked.
                        if (isCurrent || isDownloading(fromUri))
                        {
                            if (downloadingSet != null)
                            {
                                downloadingSet.remove(fromUri);
                                if (downloadingSet.isEmpty())
                                {
                                    downloadingSet = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raises the count and puts the service in the foreground with the download notification. A
     * later call with the same id updates the notification already on screen.
     */
    private void showForegroundNotification(Notification notification)
    {
        // The count goes up only for a download that is started, after the checks of the cache,
        // the URI and the network. The receivers lower it once per finished, cancelled or failed
        // download and clamp it at zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED for the current file swaps in the loaded
     * map. A LOADED with MERGE_AND_DELETE folds the current map into a map loaded from another
     * file, makes that map current and removes the other file. CANCELLED, FILE_NOT_FOUND and ERROR
     * only matter for the file in loadingFile, except that a FILE_NOT_FOUND during a merge marks
     * the file as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean sendMessage = false;
                String file = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    // MERGE_AND_DELETE marks a load whose file is merged into the current cache
                    // and then removed.
                    boolean deleteOld = intent.getBooleanExtra(
                            "com.belvotor.lagublackpinklengkap.extra.MERGE_AND_DELETE", false);
                    if (deleteOld)
                    {
                        // Merging the current file into itself is skipped; that case falls through
                        // with no broadcast.
                        if (file != null && file.length() > 0 && !file.equals(currentFile))
                        {
                            // The loaded map is looked up in the registry by file name. If none is
                            // registered, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap added = getCacheMap(file);
                            if (added != null)
                            {
                                if (added != null)
                                {
                                    added.deleteListener = deleteListener;
                                    added.statusListener = internalStatusListener;
                                    // merge is called on the loaded map with the current map as
                                    // its argument, unless both are the same instance or there is
                                    // no current map.
                                    if (added != cache && cache != null)
                                    {
                                        // current cache, file to merge with is
                                        // "added"
                                        added.merge(cache);
                                    }
                                    // The map that was registered under the merged file's name
                                    // becomes the current map and is registered under currentFile,
                                    // so getCacheMap(currentFile) now returns it. currentFile
                                    // itself does not change.
                                    cache = added;
                                    registerCache(currentFile, cache);
                                }
                                // The merged file is deleted from the app's private files
                                // directory in the background, and the result of the delete is not
                                // used.
                                File filePath = getFileStreamPath(file);
                                String path = filePath.getAbsolutePath();
                                if (filePath.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback()
                                            {
                                                public void deleteFinished(boolean success)
                                                {
                                                    // nothing to do
                                                }
                                            });
                                    task.execute(path);
                                }
                                // The name is recorded as not found, so isNotFound reports it once
                                // the file is gone. Its registry entry is then dropped, since its
                                // contents now live in the current map.
                                markNotFound(AudioCacheService.this, file);
                                // clean up merged file's cache map
                                if (file != null && file.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(file);
                                    }
                                }
                                sendMessage = true;
                            }
                        }
                    }
                    else
                    {
                        // A plain load is applied only when it is for the current file; loads of
                        // other names are dropped here without a broadcast.
                        if (file.equals(currentFile))
                        {
                            // selectFile finds the map registered for this file and merges the
                            // current map into it. loadingFile is cleared only after this call. So
                            // if no map was registered and selectFile calls startLoader again,
                            // that call sees the same name in loadingFile and does not start a
                            // second load.
                            selectFile(file, true);
                            // this file is ready to load
                            if (file.equals(pendingFile))
                            {
                                pendingFile = "";    
                            }
                            sendMessage = true;
                            // Clearing loadingFile after a successful load lets the same name be
                            // loaded again later.
                            loadingFile = "";
                        }
                    }
                }
                if (sendMessage)
                {
                    // A completed load counts as a change, so the next flushPendingSave writes the
                    // map back out.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(file);
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                // Replies for a file other than loadingFile are stale and are ignored.
                if (fromFile != null && fromFile.equals(loadingFile))
                {
                    broadcastCancelled(fromFile);
                    loadingFile = "";
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String file = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                boolean deleteOld = intent.getBooleanExtra(
                        "com.belvotor.lagublackpinklengkap.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only remembered through markNotFound. No error
                // is broadcast, and loadingFile is left as it is.
                if (deleteOld)
                {
                    markNotFound(AudioCacheService.this, file);
                }
                else
                {
                    if (file != null && file.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                boolean deleteOld = intent.getBooleanExtra(
                        "com.belvotor.lagublackpinklengkap.extra.MERGE_AND_DELETE", false);
                // Errors during a merge load are dropped; only an error for a file being loaded
                // normally is broadcast.
                if (!deleteOld && fromFile != null && fromFile.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each reply for the file in savingFile reports the outcome,
     * clears savingFile and starts the load waiting in pendingFile, if there is one. Replies for
     * any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fromFile = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                if (fromFile != null && fromFile.equals(savingFile))
                {
                    // Only a successful save moves lastSaveTime. After a cancel or an error,
                    // hasUnsavedChanges still reports the changes, so a later flush tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fromFile);
                    savingFile = "";
                    // The loader may have been waiting for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // startLoader clears pendingFile itself when the names match. The
                        // assignment after it also covers the case where startLoader skipped the
                        // name because it was already loading.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fromFile = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                if (fromFile != null && fromFile.equals(savingFile))
                {
                    broadcastCancelled(fromFile);
                    savingFile = "";
                    // The loader may have been waiting for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fromFile = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.extra.FILENAME");
                if (fromFile != null && fromFile.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    // The loader may have been waiting for the save to finish.
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of file deletions reported by the cache map. A success is broadcast as
     * DELETED; a failure is broadcast as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        public void onDeleteFinished(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file,
                                path));
            }
        }
    };

    /**
     * Field initializers run in order, so this map is built after deleteListener has been set but
     * before internalStatusListener exists. onCreate attaches the status listener, and it
     * recreates the map if it is null or the shared empty map.
     */
    AudioCacheMap cache = new AudioCacheMap(TRACKED_LIMIT, deleteListener);

    /**
     * Status listener attached to each map that becomes current. onCreate, selectFile and the
     * merge path in the loader receiver set it, and onDestroy removes it.
     */
    private StatusCallback internalStatusListener = new StatusCallback()
    {
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            /*
             * Record the change and broadcast the new status.
             */
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Listeners receive the status as its enum name and the key in the FILE extra.
            intent.putExtra("com.belvotor.lagublackpinklengkap.extra.STATUS", status.name());
            intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // The outside listener hears the change after the local broadcast has been sent.
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets the cache directory, creates the low-importance notification channel used by the
     * download notification, and registers the four receivers with the local broadcast manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // External app storage is preferred. When it is unavailable (null), the internal files
        // directory is used, and the cache lives in its audio_cache subdirectory.
        File filesDir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        AudioCacheMap.setDirectory(new File(filesDir, "audio_cache"));
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id audio_cache must match
        // the one getNotificationBuilder passes to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            int lockscreenVisibility = Notification.VISIBILITY_SECRET;
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(lockscreenVisibility);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // EMPTY_MAP is compared by identity, so only that shared instance counts as empty here.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP)
        {
            cache = new AudioCacheMap(TRACKED_LIMIT, deleteListener);
        }
        cache.statusListener = internalStatusListener;
        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters each one and sets it back to null, so registrations and unregistrations stay
        // paired.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so that no save appears to be running.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts empty so that no load appears to be running.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belvotor.lagublackpinklengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service, through which the client calls
        // the public methods directly.
        ServiceBinder<AudioCacheService> binder
                = new ServiceBinder<>(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true; // yes, call onRebind.
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // called when the client's task is removed
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers, starts a save of unsaved changes, then detaches the listeners
     * from the current map and drops it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The flush must come before cache is cleared, because startSaver saves the map held in
        // cache. startSaver registers that map under currentFile first, so the registry still
        // holds it after cache is set to null.
        flushPendingSave();
        if (cache != null)
        {
            // Detaching the listeners stops a map that stays in the registry from calling back
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond keeping the service
     * started. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.START"))
        {
            ;
        }
        else if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME");
            // If both the extra and currentFile are empty, filename stays null or empty and
            // startSaver ignores it.
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.belvotor.lagublackpinklengkap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a change came after the last save, for
            // example a change at 5000 after a save at 4000. Without the extra, the save is
            // forced.
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFile != null && currentFile.length() > 0)
                {
                    filename = currentFile;
                }
            }
            // startLoader ignores an empty name and a name that is already loading.
            startLoader(filename);
        }
        else if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.SET_ITEM"))
        {
            ;
        }
        else if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.belvotor.lagublackpinklengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent, which may be absent, is passed on unchanged to
            // download().
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.belvotor.lagublackpinklengkap.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI");
            // The return value is not used here. The outcome reaches listeners through the DELETED
            // or ERROR broadcasts sent from the delete callback.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new command arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map to currentFile when it holds unsaved changes. It runs when the last
     * download settles and on destroy.
     */
    private void flushPendingSave()
    {
        // Only save when the cache has changed since the last save
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the current map under the given name regardless of the change times.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Starts AudioCacheSaver for the name after registering the map under it. Empty names, a null
     * map and the name already in savingFile are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheToSave != null)
            {
                // Skip the file that is already being saved.
                if (!filename.equals(savingFile))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registration happens before the saver is started, so the map is already in
                    // the registry under this name when the start request is made.
                    registerCache(filename, cacheToSave);
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME", filename);
                    // savingFile is set before the start, so a second request for the same name
                    // that arrives before the reply is skipped.
                    savingFile = filename;
                    // ContextCompat.startForegroundService uses startForegroundService on Android
                    // O and later, and startService on earlier versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless the name is empty or already in loadingFile. The
     * reply arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Skip the file that is already being loaded.
            if (!filename.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME", filename);
                loadingFile = filename;
                // The loader is started as an ordinary service, while the saver and the updater
                // are started through startForegroundService.
                startService(intent);
                // A load that starts now no longer has to wait for a save, so a matching
                // pendingFile is cleared.
                if (filename.equals(pendingFile))
                {
                    pendingFile = "";    
                }
            }
        }
    }

    /**
     * Puts the map in the registry under the name, or removes the entry when the map is null.
     * Empty names are ignored.
     */
    public static void registerCache(String filename,
            AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cache != null)
                {
                    cacheMaps.put(filename, cache);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered for the name. It returns null when the name is empty, when
     * nothing has been registered yet or when the name is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }

    /**
     * Makes the named file current. If no map is registered for it, a fresh map is created,
     * registered and filled by starting the loader. Otherwise the registered map gets this
     * service's listeners and, with mergeCurrent, absorbs the current map before replacing it.
     */
    final void selectFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null)
        {
            // load the saved cache map
            cache = new AudioCacheMap(TRACKED_LIMIT, deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(filename, cache);
            // The fresh, empty map is current right away; the loaded contents arrive later through
            // the loader receiver.
            startLoader(filename);
        }
        else
        {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = internalStatusListener;
            // Without mergeCurrent, the current map is simply replaced; it stays in the registry
            // under any name it was registered with.
            if (mergeCurrent)
            {
                if (cache != null && newMap != cache)
                {
                    // current cache, file to merge with is newMap
                    newMap.merge(cache);
                }
            }
            cache = newMap;
        }
        // currentFile changes in both branches, so downloads started after this call carry the new
        // name.
        currentFile = filename;
    }

    /**
     * Both times start at zero, so nothing counts as unsaved until the first change. For example,
     * a change at 1500 after a save at 1200 gives true.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a key that is already present has no effect.
     */
    private void markDownloading(String key)
    {
        if (downloadingSet == null)
        {
            downloadingSet = new ArraySet<String>();
        }
        downloadingSet.add(key);
    }

    /**
     * Membership test that handles null: a null set or a null key gives false.
     */
    final boolean isDownloading(String key)
    {
        return downloadingSet != null && key != null
                && downloadingSet.contains(key);
    }

    /**
     * Starts a download without overwrite or autoplay and returns what download() returns.
     */
    public final boolean downloadFile(String fromUri)
    {
        boolean autoplay = false;
        PendingIntent autoplayIntent = null;
        return download(fromUri, false, autoplay, autoplayIntent);
    }

    /**
     * Builds the notification builder once and reuses it. The title, icon and flags stay fixed,
     * and callers change only the text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            Context context = getApplicationContext();
            // The channel id matches the channel created in onCreate on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(
                    context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of the URI into the cache directory unless it is already downloading or a
     * cached copy exists. Returns true when the key is already downloading, when the cached file
     * exists and overwrite is false, or when the request was sent. Returns false when there is no
     * map, the URI is empty or there is no network.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;
        // A second request for a key already in flight returns at once, without touching the count
        // or the notification.
        if (isDownloading(fromUri))
        {
            return true;
        }
        if (cache == null)
        {
            result = false;
        }
        else if (fromUri == null || fromUri.length() == 0)
        {
            result = false;
        }
        else
        {
            // An item that is marked present but whose file is gone from disk is downloaded again,
            // and so is any item when overwrite is true.
            if (!overwrite && cache.isPresent(fromUri))
            {
                String toPath = cache.getPath(fromUri);
                File test = new File(toPath);
                if (test.exists())
                {
                    // This path returns true without needing a network and without raising the
                    // download count.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // With no network, result stays false, and neither the notification nor the count is
            // raised.
            if (NetworkUtils.isAvailable(this))
            {
                result = true;
                // The text is reset to empty because the shared builder keeps the file name from
                // the last progress update.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground notification is shown before the request goes out, and its text
                // stays empty until the first progress reply names the file.
                showForegroundNotification(notification);
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The directory is created before the path is chosen; mkdirs has no effect when
                // the directory already exists.
                File cacheDir = new File(cache.getDirectory());
                cacheDir.mkdirs();
                // The new path is stored in the map before the request is built, and the request
                // reads it back from the map.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", fromUri);
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUTOPLAY", autoplay);
                // The current file name lets the receivers tell later whether the reply belongs to
                // the cache that is current at that time.
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.belvotor.lagublackpinklengkap.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.belvotor.lagublackpinklengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Replies come back as FileDownloader broadcasts, which FileDownloaderReceiver
                // handles.
                startService(intent);
                // The key is marked only after the start request and only on this network path, so
                // without a network download() returns false without marking anything.
                markDownloading(fromUri);
            }
        }
        return result;
    }

    /**
     * Deletes the cached file for the URI in the background and resets the item to not present
     * with READY status. Returns false without a map, with an empty URI, with no network or when
     * the item is not present. Otherwise returns true, even before the background delete finishes.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        boolean result = false;
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!NetworkUtils.isAvailable(this))
            {
                result = false;
            }
            else if (!cache.isPresent(fromUri))
            {
                result = false;
            }
            else
            {
                final String path = cache.getPath(fromUri);
                // An empty stored path leaves the item unchanged but still returns true.
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The callback updates the map and broadcasts only after the delete has
                        // finished; the key and the path are captured as final locals for it.
                        FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback()
                        {
                            public void deleteFinished(boolean success)
                            {
                                if (success)
                                {
                                    // The flag and the status are both reset before DELETED goes
                                    // out.
                                    cache.setFlag(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file,
                                                    path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        // When the file is already gone, the item is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Directory of the current map, or empty when there is no map.
     */
    public final String getCacheDirectory()
    {
        String result = "";
        if (cache != null)
        {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Full path of a file name inside the cache directory.
     */
    public final String getFilePath(String fileName)
    {
        // Joins the name onto getCacheDirectory through File, which supplies the separator.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Falls back to CacheItem.getEmpty() instead of null when there is no map, such as after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String key)
    {
        CacheItem result = null;
        if (cache == null)
        {
            result = CacheItem.getEmpty();
        }
        else
        {
            result = cache.getItem(key);
        }
        return result;
    }

    /**
     * This accessor and the ones below forward to the current map. When the map is null, they do
     * nothing or return false or empty values.
     */
    public final boolean isItemTracked(String key)
    {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isItemPresent(String key)
    {
        return cache != null ? cache.isPresent(key) : false;
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
        {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemValue(String key, int value)
    {
        if (cache != null)
        {
            cache.setValue(key, value);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    public final void setItemValueStatus(String key, int value, CacheItem.CacheStatus status)
    {
        if (cache != null)
        {
            cache.setValueStatus(key, value, status);
        }
    }

    /**
     * Returns empty when there is no map; otherwise returns what the map returns for the key.
     */
    public final String getItemPath(String key)
    {
        String result = "";
        if (cache != null)
        {
            result = cache.getPath(key);
        }
        return result;
    }

    public final String getItemName(String key)
    {
        String result = "";
        if (cache != null)
        {
            result = cache.getName(key);
        }
        return result;
    }

    /**
     * Each broadcast helper below sends a local broadcast under an AudioCache action with the
     * default category, carrying the key and path or the file name as extras.
     */
    final void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * download() sends this instead of DOWNLOADED when the file is already cached, so listeners
     * can tell a cache hit from a finished download.
     */
    private void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FROM_URI", key);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message text in the FILE extra and sets no ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the file or key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.belvotor.lagublackpinklengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belvotor.lagublackpinklengkap.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Hands a download made for another cache file to the updater service.
     */
    private void updateDownloaded(String filename, String key, String path, Intent sourceIntent)
    {
        // All three values must be non-empty; otherwise the download result is not passed on.
        if (filename != null && !filename.isEmpty())
        {
            if (key != null && !key.isEmpty())
            {
                if (path != null && !path.isEmpty())
                {
                    Intent intent = new Intent(
                            "com.belvotor.lagublackpinklengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (sourceIntent != null)
                    {
                        // All extras of the downloader's reply are copied first. The three put
                        // below then replace any copies with the same names.
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    // The cache file name is the one the download was made for, taken from the
                    // reply, not currentFile.
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.KEY", key);
                    intent.putExtra("com.belvotor.lagublackpinklengkap.extra.PATH", path);
                    // The updater is started through startForegroundService, and its replies come
                    // back through AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Name of the private preferences file that holds the not-found marks.
     */
    private final static String PREFS_NAME = "AudioCacheService";

    /**
     * Records a key as not found under notfound_ plus the key. apply updates the in-memory
     * preferences at once and writes to disk asynchronously, so a read in the same process sees
     * the mark right away.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the mark written by markNotFound; gives false when the key is empty or was never
     * marked.
     */
    static boolean isNotFound(Context context, String key)
    {
        boolean notfound = false;
        if (key.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
            {
                notfound = settings.getBoolean("notfound_" + key, false);
            }
        }
        return notfound;
    }

    /**
     * Exposes the per-map capacity to code outside this class.
     */
    static int getDefaultCapacity()
    {
        return TRACKED_LIMIT;
    }
}
