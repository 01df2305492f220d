package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * file or http(s) download) into the shared Ringtones / Notifications / Alarms directory, adds it
 * to MediaStore flagged for that type only and sets it as the type's default. Broadcasts
 * RINGTONE_SET (RINGTONE_TYPE, RINGTONE_URI, TITLE) or ERROR (RINGTONE_TYPE, TITLE, ERROR_MESSAGE)
 * through LocalBroadcastManager with category DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.belvotor.lagublackpinklengkap.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_TITLE = PREFIX + "TITLE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MS = 30000;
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
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String title = item != null && item.title != null ? item.title : "";
        try {
            Uri ringtoneUri = setRingtone(item, folder, type);
            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            done.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
            done.putExtra(EXTRA_TITLE, title);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (Exception e) {
            e.printStackTrace();
            Intent error = new Intent(ACTION_ERROR);
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            error.putExtra(EXTRA_TITLE, title);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws Exception {
        if (item == null || !item.hasUri()) {
            throw new IOException("No track to set");
        }
        if (item.track.isLive()) {
            throw new IOException("A live stream can't be set: " + item.uri);
        }
        String directoryName = getDirectoryName(type);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("External storage is not mounted");
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }

        String extension = getExtension(item.uri);
        if (getMimeType(extension) == null) extension = DEFAULT_EXTENSION;
        File file = new File(directory, getBaseName(item) + "." + extension);
        copyTrack(item, folder, file);

        String path = file.getAbsolutePath();
        String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : getBaseName(item);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The same track set again replaces its earlier row.
        try {
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        } catch (RuntimeException e) {
            // no earlier row we may remove
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri ringtoneUri = resolver.insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        return ringtoneUri;
    }

    private static String getDirectoryName(int type) {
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
     * Copies the track to file: an asset (under the playlist folder when there is one), a local
     * file or an http(s) download. A partly written file is removed.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            String uri = item.uri;
            if (item.isAsset()) {
                String assetPath = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
                in = getAssets().open(assetPath);
            } else if (item.isDownloadable()) {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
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
                throw new IOException("Can't copy " + uri);
            }

            OutputStream out = new FileOutputStream(file);
            boolean copied = false;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.close();
                copied = true;
            } finally {
                if (!copied) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // already failed
                    }
                    file.delete();
                }
            }
        } finally {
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
        String name = item.title != null ? item.title.trim() : "";
        if (name.length() == 0) {
            name = getFileName(item.uri);
            int dot = name.lastIndexOf('.');
            if (dot > 0) name = name.substring(0, dot);
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.length() > 100) name = name.substring(0, 100).trim();
        return name.length() > 0 ? name : "ringtone";
    }

    private static String getFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment != null ? segment : "";
    }

    private static String getExtension(String uri) {
        String name = getFileName(uri);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    static String getMimeType(String extension) {
        for (String[] entry : MIME_TYPES) {
            if (entry[0].equals(extension)) return entry[1];
        }
        return null;
    }
}
