package com.belvotor.lagublackpinklengkap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities drive it with the actions below
 * (startService) and read its state through the binder; every change is reported as a local
 * broadcast. All work runs on the main thread; the static playlist hooks called from the playlist
 * manager's worker thread are posted there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.belvotor.lagublackpinklengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.belvotor.lagublackpinklengkap.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.belvotor.lagublackpinklengkap.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // The map AudioCacheService keeps its downloaded files in; a downloaded copy beats streaming.
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The live instance, set in onCreate and cleared in onDestroy. Volatile because the playlist
     * manager reads it from its worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Index played by PLAY without a usable TRACK_INDEX when the playlist has no current track,
     * and by setPlaylist while autoplay is on.
     */
    public int startIndex;

    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;          // the track handed to the player last
    private MediaPlayer player;
    private boolean prepared;               // player has finished preparing
    private boolean streaming;              // player reads a URL rather than a local copy
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    // A PLAY for a playlist that is not held waits here until the playlist manager loads it.
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    private String waitingTitle;
    private PlaylistManagerReceiver managerReceiver;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        clearWaiting();
        releasePlayer();
        setState(PlaybackState.Stopped);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the process was killed brings a null intent: there is nothing to resume.
        if (intent == null) {
            return START_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearWaiting();
            stopPlayback();
        } else if (ACTION_PREV.equals(action)) {
            clearWaiting();
            if (playlist != null && playlist.moveToPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            clearWaiting();
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START (the bind intent) only creates the service.
        return START_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * When on, the next setPlaylist plays startIndex right away.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds p. Another object of the held playlist keeps the track that is loaded selected; a
     * different playlist replaces the held one, whose track plays on until the next PLAY.
     */
    public void setPlaylist(Playlist p) {
        if (p != playlist) {
            if (p != null && p.isSameAs(playlist)) {
                adoptSamePlaylist(p);
            } else {
                if (playlist != null) {
                    playlist.playerState = PlaybackState.Stopped;
                }
                playlist = p;
                if (playlist != null) {
                    playlist.playerState = state;
                }
            }
        }
        // The playlist that a PLAY is waiting for may also arrive this way.
        if (p != null && waitingPlaylistId != null && waitingPlaylistId.equals(p.playlistId)) {
            int index = waitingIndex;
            clearWaiting();
            playIndexOrCurrent(index);
        } else if (autoPlay && p != null) {
            playTrack(startIndex);
        }
    }

    /**
     * True when the service is free to take a new track: stopped, neither playing, paused nor
     * preparing.
     */
    public boolean isActive() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True when the loaded track is read from a URL rather than from an asset or a local file.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * True when a track is loaded and prepared, so position and duration are known.
     */
    public boolean hasTrack() {
        return getCurrentItem() != null && player != null && prepared;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * The track handed to the player last, or the playlist's current track before any was.
     */
    public AudioItem getCurrentItem() {
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * The current track's title, its uri when it has none, or the "no track" text.
     */
    public String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                return item.title;
            }
            if (item.uri != null && item.uri.length() > 0) {
                return item.uri;
            }
        }
        return getString(R.string.no_track);
    }

    /**
     * Milliseconds into the track, or -1 with no prepared player.
     */
    public int getPosition() {
        if (player != null && prepared) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Length of the track in milliseconds, or -1 with no prepared player.
     */
    public int getDuration() {
        if (player != null && prepared) {
            try {
                return player.getDuration();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Moves a prepared track to ms and broadcasts POSITION_CHANGED; ignored otherwise.
     */
    public void seekTo(int ms) {
        if (player != null && prepared) {
            try {
                player.seekTo(ms);
            } catch (IllegalStateException e) {
                return;
            }
            Intent intent = createBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the playlist manager (on its worker thread) with a playlist it has loaded. The
     * running service plays it if a PLAY waits for it, or takes it in place of its own copy.
     */
    static void onPlaylistLoaded(Playlist p) {
        deliverPlaylist(p);
    }

    /**
     * Called by the playlist manager with the playlist it is about to replace by its expanded
     * form. Handled as onPlaylistLoaded; a playlist without items is not taken.
     */
    static void onPlaylistExpanding(Playlist p) {
        deliverPlaylist(p);
    }

    private static void deliverPlaylist(final Playlist p) {
        final AudioService service = instance;
        if (service == null || p == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.receivePlaylist(p);
        } else {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(p);
                }
            });
        }
    }

    private void receivePlaylist(Playlist p) {
        // An empty playlist (one not expanded yet) would leave nothing to play or to go on with.
        if (instance != this || p == playlist || p.size() == 0) {
            return;
        }
        if (waitingPlaylistId != null && waitingPlaylistId.equals(p.playlistId)) {
            // setPlaylist ends the wait and plays the waiting index
            setPlaylist(p);
        } else if (p.isSameAs(playlist)) {
            adoptSamePlaylist(p);
        }
    }

    /**
     * Takes another object of the held playlist. While a track is loaded, the item with its uri
     * becomes p's current index, so Next and Prev go on from it.
     */
    private void adoptSamePlaylist(Playlist p) {
        if (player != null && currentItem != null) {
            int index = findItem(p, currentItem);
            if (index != -1) {
                p.setCurrentIndex(index);
            }
        }
        playlist = p;
        playlist.playerState = state;
    }

    private static int findItem(Playlist p, AudioItem item) {
        if (p.items == null || item.uri == null) {
            return -1;
        }
        String uri = AudioItem.normalizeUri(item.uri);
        int size = p.items.size();
        for (int i = 0; i < size; i++) {
            AudioItem other = p.items.get(i);
            if (other != null && other.uri != null
                    && uri.equalsIgnoreCase(AudioItem.normalizeUri(other.uri))) {
                return i;
            }
        }
        return -1;
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // The track belongs to a playlist that is not held: have the manager load it, and
            // play once onPlaylistLoaded hands it over.
            clearWaiting();
            waitingPlaylistId = playlistId;
            waitingIndex = index;
            waitingTitle = intent.getStringExtra(EXTRA_TITLE);
            registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                String title = waitingTitle;
                clearWaiting();
                broadcastError(title);
            }
            return;
        }

        clearWaiting();
        if (index >= 0) {
            // The track already loaded at that index resumes or goes on rather than restarting.
            if (player != null && playlist != null && index == playlist.getCurrentIndex()
                    && currentItem != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                if (state == PlaybackState.Paused) {
                    resume();
                    return;
                }
                if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                    return;
                }
            }
            if (playlist != null && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && playlist.isValidIndex(index)) {
                // A track chosen while shuffling starts a new round, so every track plays once.
                playlist.setCurrentIndex(index);
                playlist.shuffle();
            }
            playTrack(index);
        } else if (state == PlaybackState.Paused) {
            resume();
        } else if (state == PlaybackState.Stopped) {
            playIndexOrCurrent(-1);
        }
    }

    /**
     * Plays index when it is valid, else the playlist's current track, else startIndex.
     */
    private void playIndexOrCurrent(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = startIndex;
            }
        }
        playTrack(index);
    }

    /**
     * Selects index in the held playlist and starts preparing its track. A track that cannot be
     * opened stops the service and broadcasts ERROR.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        releasePlayer();
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_TRACK_CHANGED));

        if (item == null || !item.hasUri()) {
            setState(PlaybackState.Stopped);
            broadcastError(item != null ? item.title : null);
            return;
        }

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getCurrentTitle());
            return;
        }

        setState(PlaybackState.Preparing);
        Intent intent = createBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        broadcastManager.sendBroadcast(intent);
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getCurrentTitle());
        }
    }

    /**
     * Assets come from the playlist's folder, absolute paths and file: uris from storage, URLs
     * are streamed unless the audio cache holds a downloaded copy.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        String uri = item.uri.trim();
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            String path = (folder != null && folder.length() > 0 ? folder + "/" : "") + uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else if (uri.startsWith("/")) {
            mp.setDataSource(uri);
        } else if (uri.startsWith("file://")) {
            mp.setDataSource(uri.substring("file://".length()));
        } else {
            String cachedPath = item.isDownloadable() ? getCachedPath(uri) : null;
            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
            } else {
                mp.setDataSource(uri);
                streaming = true;
            }
        }
    }

    /**
     * Path of the downloaded copy of uri, or null when the cache has no file for it.
     */
    private static String getCachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map != null && map.isPresent(uri)) {
            String path = map.getPath(uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause that came while preparing holds the track until the next PLAY.
        if (state == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getCurrentTitle());
        // handled: no onCompletion follows
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                return;
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state != PlaybackState.Paused || player == null) {
            return;
        }
        if (prepared) {
            try {
                player.start();
            } catch (IllegalStateException e) {
                return;
            }
            setState(PlaybackState.Playing);
        } else {
            // still preparing: onPrepared starts it
            setState(PlaybackState.Preparing);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    /**
     * Records the state in the service and its playlist, and broadcasts STATE_CHANGED when it
     * changed.
     */
    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = createBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String title) {
        if (title == null || title.length() == 0) {
            title = getString(R.string.track_has_no_title);
        }
        Intent intent = createBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent createBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Listens to the playlist manager while a PLAY waits for a playlist, so a load that fails
     * ends the wait with an ERROR.
     */
    private void registerManagerReceiver(String managerPrefix) {
        if (managerPrefix == null || managerPrefix.length() == 0) {
            return;
        }
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new PlaylistManagerReceiver();
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void clearWaiting() {
        waitingPlaylistId = null;
        waitingIndex = -1;
        waitingTitle = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (waitingPlaylistId == null) {
                return;
            }
            String action = intent.getAction();
            // Manager errors about saving or expanding do not concern the load being waited for.
            if (action != null && action.endsWith("broadcast.ERROR")) {
                String status = intent.getStringExtra(
                        "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.STATUS");
                if (!"ERROR_LOADING".equals(status) && !"CANCELLED_LOADING".equals(status)) {
                    return;
                }
            }
            String title = waitingTitle;
            clearWaiting();
            broadcastError(title);
        }
    }
}
