package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the app file of that name.
 * Started in the foreground (ContextCompat.startForegroundService). Answers with a local
 * broadcast SAVED, CANCELLED (no map registered under the name) or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = "com.belvotor.lagublackpinklengkap.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.belvotor.lagublackpinklengkap.AudioCacheSaver.broadcast.";
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start came through startForegroundService, so each one is answered here, on the
        // main thread, before the intent waits in the queue.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                broadcast("CANCELLED", filename);
                return;
            }
            try
            {
                map.save(this, filename);
                broadcast("SAVED", filename);
            }
            catch (IOException | RuntimeException e)
            {
                broadcast("ERROR", filename);
            }
        }
        finally
        {
            stopForeground(true);
        }
    }

    private void broadcast(String what, String filename)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The quiet notification the cache services show while they work in the foreground, on the
     * "audio_cache" channel (created here when missing).
     */
    static Notification createNotification(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null
                    && notificationManager.getNotificationChannel(CHANNEL_ID) == null)
            {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                notificationChannel.setShowBadge(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
