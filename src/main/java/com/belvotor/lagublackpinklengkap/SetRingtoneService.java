/*
 * Each intent runs on the IntentService worker thread: onHandleIntent reads the extras and calls
 * setRingtone, which picks the directory from the type and builds the file name, title and
 * MediaStore flags. It then stores a copy through addToMediaStore or addFile, depending on the
 * Android version, and makes the returned content uri the default. Both storage paths stream the
 * bytes with copyTrack and remove their partial output if the copy throws. Any exception along the
 * way ends in the ERROR broadcast instead of RINGTONE_SET, including an unknown type or a missing
 * item.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (asset, local
 * file or http(s) download) into the shared Ringtones / Notifications / Alarms directory (through
 * MediaStore from Android 10 on, as a file with its path added to MediaStore before), flagged for
 * that type only, and sets it as the type's default. Broadcasts RINGTONE_SET or ERROR (with
 * RINGTONE_TYPE) through LocalBroadcastManager with category DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.belvotor.lagublackpinklengkap.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Set separately on the connect and on each read of an http(s) download in copyTrack, 30
     * seconds apiece, not as a limit on the whole transfer.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Used when the uri's extension is missing or not in MIME_TYPES, so getMimeType(extension) in
     * setRingtone is never null after the fallback.
     */
    private static final String DEFAULT_EXTENSION = "mp3";

    // extension, mime type
    private static final String[][] MIME_TYPES = {
            {"mp3", "audio/mpeg"},
            {"ogg", "audio/ogg"},
            {"oga", "audio/ogg"},
            {"opus", "audio/ogg"},
            {"wav", "audio/x-wav"},
            {"m4a", "audio/mp4"},
            {"aac", "audio/aac"},
            {"flac", "audio/flac"},
            {"amr", "audio/amr"},
            {"mid", "audio/midi"},
            {"midi", "audio/midi"},
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to act on, and nothing is broadcast for it.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches none of the RingtoneManager types, so a missing extra makes getDirectoryName
        // throw and ERROR is sent with type -1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // A missing item makes item.uri throw a NullPointerException inside setRingtone, which is
        // caught here like any other failure.
        try {
            setRingtone(item, folder, type);
            Intent done = new Intent(ACTION_RINGTONE_SET);
            // A receiver's IntentFilter must list CATEGORY_DEFAULT to match, because every
            // category of the intent has to be in the filter; both broadcasts carry it.
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (Exception e) {
            // Catching Exception turns download, storage, MediaStore and argument failures alike
            // into one ERROR broadcast; the type extra tells the receiver which setting failed.
            e.printStackTrace();
            Intent error = new Intent(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private void setRingtone(AudioItem item, String folder, int type) throws Exception {
        // Called first so an invalid type fails before anything is downloaded or written.
        String directoryName = getDirectoryName(type);

        String extension = getExtension(item.uri);
        // Example: a uri ending in "song.OGG" gives "ogg" and is kept, while one ending in "song"
        // gives "" and becomes "mp3".
        if (getMimeType(extension) == null) extension = DEFAULT_EXTENSION;
        String fileName = getBaseName(item) + "." + extension;
        String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : getBaseName(item);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(extension));
        // Exactly one of the three flags is true, the one matching type, and the copy is never
        // flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri ringtoneUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ringtoneUri = addToMediaStore(item, folder, directoryName, fileName, values);
        } else {
            ringtoneUri = addFile(item, folder, directoryName, fileName, values);
        }
        // Both storage branches throw rather than return null, so ringtoneUri is a stored row
        // here.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
    }

    /**
     * Android 10 and later (scoped storage): MediaStore makes the file in the shared directory and
     * the track is written through it; the row stays pending until the copy is complete.
     */
    private Uri addToMediaStore(AudioItem item, String folder, String directoryName, String fileName,
                                ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Example: with DIRECTORY_RINGTONES this gives "Ringtones/".
        String relativePath = directoryName + "/";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The row stays pending while the bytes are written and is cleared to 0 only after
        // copyTrack succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri ringtoneUri = resolver.insert(collection, values);
        if (ringtoneUri == null) {
            throw new IOException("MediaStore did not add " + relativePath + fileName);
        }
        boolean copied = false;
        try {
            OutputStream out = resolver.openOutputStream(ringtoneUri, "w");
            if (out == null) {
                throw new IOException("Can't write " + ringtoneUri);
            }
            // copyTrack closes out itself, on success and on failure.
            copyTrack(item, folder, out);
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(ringtoneUri, done, null, null);
            copied = true;
        } finally {
            // Any failure after the insert removes the row and its partial file; a failing delete
            // is ignored so the original exception propagates.
            if (!copied) {
                try {
                    resolver.delete(ringtoneUri, null, null);
                } catch (RuntimeException e) {
                    // nothing more to undo
                }
            }
        }
        return ringtoneUri;
    }

    /**
     * Before Android 10: the track is copied to the public directory and its path added to
     * MediaStore.
     */
    private Uri addFile(AudioItem item, String folder, String directoryName, String fileName,
                        ContentValues values) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // isDirectory is checked first so an existing directory is not taken for a mkdirs failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        // A file of the same name from an earlier run is overwritten.
        File file = new File(directory, fileName);
        boolean copied = false;
        try {
            copyTrack(item, folder, new FileOutputStream(file));
            copied = true;
        } finally {
            // Removes the partly written file when copyTrack or the FileOutputStream constructor
            // throws.
            if (!copied) file.delete();
        }

        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // getContentUriForPath chooses the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The same track set again replaces its earlier row.
        try {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (RuntimeException e) {
            // no earlier row we may remove
        }
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri ringtoneUri = resolver.insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return ringtoneUri;
    }

    private static String getDirectoryName(int type) {
        // Maps the three RingtoneManager types to their standard public directories; any other
        // value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
    }

    /**
     * Copies the track into out (closed when done): an asset (under the playlist folder when
     * there is one), a local file or an http(s) download.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            String uri = item.uri;
            if (item.isAsset()) {
                // Example: folder "songs" with uri "a.mp3" opens asset "songs/a.mp3"; a null or
                // empty folder opens "a.mp3".
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
                in = getAssets().open(assetPath);
            } else if (item.isDownloadable()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                // Sends the request; any status other than 200, including 206, is an IOException.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                in = connection.getInputStream();
            } else if (uri.startsWith("/")) {
                in = new FileInputStream(uri);
            } else if (uri.startsWith("file://")) {
                in = new FileInputStream(Uri.parse(uri).getPath());
            } else {
                // Any other uri form cannot be read, and the caller removes its output.
                throw new IOException("Can't copy " + uri);
            }

            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Closing inside the try lets a failed flush surface as an IOException; out is then
            // nulled so finally does not close it again.
            out.close();
            out = null;
        } finally {
            // On the failure path out is closed quietly so the first exception is the one thrown.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already failed
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The file name: the track title, else the uri's file name, without characters that file
     * systems refuse.
     */
    private static String getBaseName(AudioItem item) {
        // Example: title " My: Song? " becomes "My_ Song_"; with no title, a uri ending in
        // "track.mp3" gives "track".
        String name = item.title != null ? item.title.trim() : "";
        if (name.length() == 0) {
            name = getFileName(item.uri);
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that begins with its only dot, such as ".mp3", instead of
            // emptying it; the leading dot is then stripped below.
            if (dot > 0) name = name.substring(0, dot);
        }
        // Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
        // control characters each become an underscore.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        // Cut at 100 characters, then trimmed again since the cut can end on a space.
        if (name.length() > 100) name = name.substring(0, 100).trim();
        // A name that ends up empty, such as a title of dots only, becomes "ringtone".
        return name.length() > 0 ? name : "ringtone";
    }

    private static String getFileName(String uri) {
        // Null when the uri has no path segment; mapped to "" so callers can use string methods on
        // it.
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null ? segment : "";
    }

    private static String getExtension(String uri) {
        String name = getFileName(uri);
        int dot = name.lastIndexOf('.');
        // No dot, or a trailing dot, gives "", which getMimeType does not know.
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * Exact match on the lowercase extension; unknown extensions return null.
     */
    static String getMimeType(String extension) {
        for (String[] entry : MIME_TYPES) {
            if (entry[0].equals(extension)) return entry[1];
        }
        return null;
    }
}
