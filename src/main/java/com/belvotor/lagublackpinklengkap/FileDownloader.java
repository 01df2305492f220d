/*
 * Downloads run one at a time on the IntentService worker thread, in the order their intents
 * arrive, while onStartCommand runs first on the main thread and marks cancels in the shared
 * cancels map before the matching CANCEL intent is queued. onHandleIntent sends each CANCEL to the
 * cancel bookkeeping and each other intent to download. download checks the map before it starts
 * and before every read, so a marked uri stops between chunks. Every outcome leaves as a local
 * broadcast built by createBroadcast, which copies the caller's cache file name and autoplay
 * extras onto it.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The data goes to TO_PATH + ".part" and is
 * renamed to TO_PATH when complete. Reports with local broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each with FROM_URI and TO_PATH and echoing
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 * Action CANCEL (with FROM_URI) skips the queued downloads of that uri and stops a running one.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.belvotor.lagublackpinklengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.belvotor.lagublackpinklengkap.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.belvotor.lagublackpinklengkap.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.belvotor.lagublackpinklengkap.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.belvotor.lagublackpinklengkap.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belvotor.lagublackpinklengkap.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.lagublackpinklengkap.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.belvotor.lagublackpinklengkap.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_PROGRESS_BYTES = "com.belvotor.lagublackpinklengkap.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.belvotor.lagublackpinklengkap.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.belvotor.lagublackpinklengkap.extra.ERROR_MESSAGE";

    /**
     * Connect timeout bounds the wait for the connection; the read timeout bounds each blocking
     * read, not the whole download.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final long PROGRESS_INTERVAL_MS = 500;  // at most two PROGRESS broadcasts a second

    /**
     * Uris with a CANCEL on its way through the queue. The value turns true once a download of the
     * uri was skipped or stopped because of it. onStartCommand (main thread) adds, onHandleIntent
     * removes when the CANCEL itself comes up, so only downloads queued before the CANCEL are hit.
     */
    private final Map<String, Boolean> cancels = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        // The name is given to the worker thread that IntentService creates for onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is marked here, on the main thread, because onHandleIntent takes the intents one
        // at a time and would reach it only after the running download. The intent is still
        // queued by super, which keeps the service alive until it has been handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The containsKey check keeps a second CANCEL for the same uri from resetting TRUE
            // back to FALSE. The first CANCEL then removes the entry, and the second finds nothing
            // and sends no broadcast.
            if (fromUri != null && fromUri.length() > 0 && !cancels.containsKey(fromUri))
            {
                cancels.put(fromUri, Boolean.FALSE);
            }
        }
        // super queues the intent for the worker thread; a CANCEL is queued too so that its entry
        // is removed in queue order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.length() > 0)
            {
                // Removing the entry ends the cancel: downloads of this uri queued after the
                // CANCEL run normally. TRUE means a download already sent CANCELLED, so no second
                // broadcast is sent.
                Boolean matched = cancels.remove(fromUri);
                if (matched != null && !matched)
                {
                    // Nothing was queued or running for the uri (for instance an entry left QUEUED
                    // by an earlier run): the cancel still ends it.
                    sendBroadcast("CANCELLED", intent, fromUri,
                            intent.getStringExtra(EXTRA_TO_PATH));
                }
            }
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String fromUri)
    {
        if (cancels.containsKey(fromUri))
        {
            // TRUE records that a CANCELLED went out for this uri, which the CANCEL intent checks
            // in onHandleIntent.
            cancels.put(fromUri, Boolean.TRUE);
            return true;
        }
        return false;
    }

    private void download(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A download queued before the CANCEL is dropped here without touching the network.
        if (isCancelled(fromUri))
        {
            sendBroadcast("CANCELLED", intent, fromUri, toPath);
            return;
        }
        File target = new File(toPath);
        // An existing target counts as done, so the uri is not fetched again; only a finished
        // download is renamed to this name.
        if (target.exists())
        {
            sendBroadcast("DOWNLOADED", intent, fromUri, toPath);
            return;
        }
        sendBroadcast("DOWNLOADING", intent, fromUri, toPath);

        File partial = new File(toPath + ".part");
        URLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // The result of mkdirs is not checked; if the directory is missing, opening the
            // FileOutputStream throws, and the catch below reports ERROR.
            File dir = target.getParentFile();
            if (dir != null)
            {
                dir.mkdirs();
            }
            connection = new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Other connection types, such as file: urls, skip the status check and go straight to
            // the content type test.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. Any status outside 200..299 is an error, for
                // example "HTTP 404 Not Found".
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    String message = http.getResponseMessage();
                    sendError(intent, fromUri, toPath,
                            "HTTP " + code + (message != null ? " " + message : ""));
                    return;
                }
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType,
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
            {
                sendError(intent, fromUri, toPath, "unacceptable content type " + contentType);
                return;
            }
            // This is -1 when the server sends no length; the short-body check and sendProgress
            // both treat that as unknown.
            long total = connection.getContentLengthLong();
            in = connection.getInputStream();
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            int count;
            while (true)
            {
                // Cancel is checked before every read, so a stop waits for at most one read in
                // progress. The stream is closed before the delete so the partial file is
                // released.
                if (isCancelled(fromUri))
                {
                    out.close();
                    out = null;
                    partial.delete();
                    sendBroadcast("CANCELLED", intent, fromUri, toPath);
                    return;
                }
                count = in.read(buffer);
                if (count == -1)
                {
                    break;
                }
                out.write(buffer, 0, count);
                bytes += count;
                long now = SystemClock.elapsedRealtime();
                // Throttles progress. With reads arriving every 100 ms, only every fifth read
                // sends a PROGRESS broadcast.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                {
                    lastProgress = now;
                    sendProgress(intent, fromUri, toPath, bytes, total);
                }
            }
            out.close();
            out = null;
            // A body that ends early is an error only when the length was known; for example, 700
            // of 1000 bytes gives "700 of 1000 bytes".
            if (total > 0 && bytes < total)
            {
                sendError(intent, fromUri, toPath, bytes + " of " + total + " bytes");
                return;
            }
            // A final PROGRESS is sent even when the throttle skipped the last reads, so receivers
            // see bytes equal to total before DOWNLOADED.
            sendProgress(intent, fromUri, toPath, bytes, total);
            if (!partial.renameTo(target))
            {
                sendError(intent, fromUri, toPath, "unable to write " + toPath);
                return;
            }
            sendBroadcast("DOWNLOADED", intent, fromUri, toPath);
        }
        catch (IOException | RuntimeException e)
        {
            // An exception with no message is reported by its class name, for example
            // SocketTimeoutException.
            String message = e.getMessage();
            sendError(intent, fromUri, toPath,
                    message != null && message.length() > 0 ? message : e.getClass().getSimpleName());
        }
        finally
        {
            // The finally block runs on every return above as well, including the early error
            // returns, so streams and the connection are always released.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // nothing to do
                }
            }
            if (connection instanceof HttpURLConnection)
            {
                ((HttpURLConnection) connection).disconnect();
            }
            // After a successful rename the partial file no longer exists. On every failed path it
            // is removed, so a later run never resumes from a stale .part.
            if (partial.exists())
            {
                partial.delete();
            }
        }
    }

    /**
     * Compares the media type of contentType (parameters dropped, any case) with the list.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable)
    {
        // With no content type or no list, everything is accepted.
        if (contentType == null || unacceptable == null)
        {
            return false;
        }
        // "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared with each entry
        // regardless of case.
        String type = contentType.split(";")[0].trim();
        for (String entry : unacceptable)
        {
            if (type.equalsIgnoreCase(entry))
            {
                return true;
            }
        }
        return false;
    }

    private void sendProgress(Intent source, String fromUri, String toPath, long bytes, long total)
    {
        Intent intent = createBroadcast("PROGRESS", source, fromUri, toPath);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        // 0 when the size is unknown, as the receiver's default
        intent.putExtra(EXTRA_TOTAL_BYTES, total > 0 ? total : 0L);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent source, String fromUri, String toPath, String reason)
    {
        Intent intent = createBroadcast("ERROR", source, fromUri, toPath);
        // The message is built from a string resource that takes the uri and the reason as format
        // arguments.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download,
                fromUri != null ? fromUri : "", reason != null ? reason : ""));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendBroadcast(String what, Intent source, String fromUri, String toPath)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                createBroadcast(what, source, fromUri, toPath));
    }

    private static Intent createBroadcast(String what, Intent source, String fromUri, String toPath)
    {
        // The action is the prefix plus the event name, for example BROADCAST_PREFIX +
        // "DOWNLOADED".
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        // IntentFilter matching requires each category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, source.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        // AUTOPLAY is false on every broadcast when the request did not set it.
        intent.putExtra(EXTRA_AUTOPLAY, source.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is copied only when the request carried one, so receivers get
        // null otherwise.
        PendingIntent autoplayIntent = source.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
        {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return intent;
    }
}
