package com.belvotor.lagublackpinklengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The playlist manager loads, expands and saves playlists in the background and reports the
 * results as local broadcasts.
 * 
 */
public class Audio482495_PlaylistManager extends IntentService {

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
   * runs on the worker thread. Cancellation is signalled by writing loader or expander state.
   */
  private volatile Playlist.FileLoader fileLoader;
  private volatile Playlist.Expander   expander;

  /**
   * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance
   * reports cancelled.
   */
  private volatile boolean            cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Currently loaded playlist
  private static Playlist             currentPlaylist;

  // Able to fire a local broadcast message
  private LocalBroadcastManager   broadcastManager;

  /**
   * Constructor
   */
  public Audio482495_PlaylistManager() {

    super("Audio482495_PlaylistManager");
  }

  /**
   * Set the current playlist
   * 
   * @param p                    The current playlist
   */
  static void setCurrentPlaylist(Playlist p) {

    currentPlaylist = p;
  }

  /**
   * Get the playlist that was previously loaded or expanded.
   * 
   * @return Playlist the playlist that was previously loaded or expanded.
   */
  static Playlist getCurrentPlaylist() {

    return currentPlaylist;
  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Create broadcast receiver manager
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // Only cancel the file loader if not saving
    if (this.status != PlaylistStatus.SAVING) {
      if (this.fileLoader != null) {
        if (this.fileLoader.state == Playlist.FileLoader.State.LOADING
            || this.fileLoader.state == Playlist.FileLoader.State.SAVING) {
          this.fileLoader.state = Playlist.FileLoader.State.CANCELLED;
        }
      }
    }

    // Only a running expander is cancelled. A finished one is left alone.
    if (this.expander != null) {
      if (this.expander.state == Playlist.Expander.State.EXPANDING
          || this.expander.state == Playlist.Expander.State.SAVING) {
        this.expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // CANCEL is handled here, on the main thread, because onHandleIntent processes intents one at
    // a time. There, a CANCEL would wait until the running LOAD or EXPAND ended. The intent is
    // still queued by super; onHandleIntent ignores it.
    if (null != intent) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        this.cancelled = true;
        // Stop actual loading
        if (null != this.fileLoader) {
          this.fileLoader.state = Playlist.FileLoader.State.CANCELLED;
        }
        // Stop actual item list expanding
        if (null != this.expander) {
          this.expander.cancel();
        }
        // Remove service
        this.stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (null == intent) {
      return;
    }

    String action = intent.getAction();

    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      this.setStatus(PlaylistStatus.LOADING);

      String playlistFilename = intent.getStringExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME");
      // Default maximum age: one day
      long maxAgeMillisecs = intent.getLongExtra(
          "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      // A null or empty filename gives ERROR_LOADING and an error broadcast.
      if (null != playlistFilename && !"".equals(playlistFilename)) {
        // Try to load a playlist, do not do any expanding here.
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

        // Loading was cancelled?
        if (this.cancelled || null != this.fileLoader && this.fileLoader.isCancelled()
            || null != this.expander && this.expander.isCancelled()) {

          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);

        } else {
          if (playlist != null) {
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(getActionPrefix()
                  + "broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set a static member to be accessed by other activities
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME",
                  playlistFilename);
              loadedIntent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.PLAYLIST_ID",
                  playlist.playlistId);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            // STATUS carries what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It stays
            // LOADING when the loader reported NOT_FOUND by state or was cancelled without
            // throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Conserve the status
            notLoadedIntent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.STATUS",
                this.status.name());
            notLoadedIntent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME",
                playlistFilename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else {
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFilename, null);
      }

    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      this.setStatus(PlaylistStatus.EXPANDING);

      // Playlist _must_ be already loaded
      Playlist playlist = getCurrentPlaylist();
      if (null != playlist) {
        // Captured before expanding, so error broadcasts name the playlist that was requested.
        String originalPlaylistId = playlist.playlistId;

        int filesResId = intent.getIntExtra(
            "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra(
            "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra(
            "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra(
            "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String playlistFilename = intent.getStringExtra(
            "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME");
        // A null filename passes this check. savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveExpandedPlaylist = !"".equals(playlistFilename)
            && intent.getBooleanExtra(
                "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        Playlist expandedPlaylist = null;
        if (this.cancelled) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
          return;

        } else if (playlist != null) {
          Resources res = this.getResources();
          if (res != null) {

            // Expand the playlist
            this.expander = new Playlist.Expander(playlist.playlistId,
                playlist.playlistTitle);
            if (null != this.expander) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              this.expander.creator = playlist.creator;
              this.expander.icon = playlist.icon;
              this.expander.category = playlist.category;
              this.expander.sortOrder = playlist.sortOrder;
              // The four resource arrays are handed to the expander as parallel lists.
              expandedPlaylist = this.expander.expand(files, titles, descriptions,
                  trackTypes).build();
            }

          }
        }

        // Expansion was cancelled?
        if (this.expander != null && this.expander.isCancelled()) {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);

        } else if (expandedPlaylist != null) {
          this.setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the playlist as it was before expanding, before currentPlaylist is
          // replaced.
          AudioService.onPlaylistExpanding(playlist);
          if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.PLAYLIST_ID",
                expandedPlaylist.playlistId);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving runs only after the EXPANDED broadcast. Status then moves to SAVING, and then
          // to SAVED or ERROR_SAVING.
          if (saveExpandedPlaylist) {
            savePlaylist(expandedPlaylist, playlistFilename);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }

      } else {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      this.setStatus(PlaylistStatus.SAVING);

      // Saves whatever currentPlaylist holds. A null playlist or a null or empty filename ends in
      // ERROR_SAVING.
      Playlist playlist = getCurrentPlaylist();
      String playlistFilename = intent.getStringExtra(
          "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, playlistFilename);

    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      // Cancelling is handled in onStartCommand()
    }
  }

  /**
   * Load playlist
   * 
   * @param fileName             The filename
   * @param maxAgeMillisecs      The maximum age in milliseconds since last modified/create time
   * @return Playlist the playlist loaded or null
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

    Playlist p = null;
    this.fileLoader = new Playlist.FileLoader();
    if (this.fileLoader != null) {
      try {
        // Time is taken before loading, so load time does not count toward the age.
        long now = System.currentTimeMillis();
        this.fileLoader.load(this, fileName);
        if (this.fileLoader.isCancelled()
            || this.fileLoader.state == Playlist.FileLoader.State.NOT_FOUND) {
          // Do nothing (return null)
        } else {
          long age = now - this.fileLoader.lastModified;
          // maxAge <= 0 disables the check. A negative age (file time ahead of the clock) also
          // counts as stale. Example: age 90,000,000 against max 86,400,000 gives STALE and null.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            p = new Playlist(this.fileLoader, this);
            this.setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(p);
          }
        }
      } catch (FileNotFoundException e) {
        // Must stay before the IOException catch, because FileNotFoundException is a subclass of
        // it.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return p;
  }

  /**
   * Save playlist
   * 
   * @param playlist             The playlist
   * @param playlistFilename     The filename
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {

    // Any early failure falls through to ERROR_SAVING below.
    if (playlist != null && null != playlistFilename && !"".equals(playlistFilename)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.FileLoader(playlist);
      if (this.fileLoader == null) {
        return;
      } else {
        try {
          this.fileLoader.save(this, playlistFilename);
          this.setStatus(PlaylistStatus.SAVED);
          // SAVED is broadcast only when save returned without throwing.
          broadcastSaved(playlistFilename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    // Saving failed
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Set status
   * 
   * @param s                    The new status
   */
  private void setStatus(PlaylistStatus s) {

    // Every status change is persisted with a synchronous commit, so getStatus in other components
    // sees it.
    this.status = s;
    // Try to save the status
    saveStatus("STATUS", s);
  }

  /**
   * Saves a status to the shared preferences file under the given key
   * 
   * @param key                  The key
   * @param s                    The new status
   */
  private void saveStatus(String key, PlaylistStatus s) {

    SharedPreferences settings = this.getSharedPreferences(
        "com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager", MODE_PRIVATE);
    if (null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if (null != editor) {
        editor.putString(key, s.name());
        editor.commit();
      }
    }
  }

  /**
   * Loads from the shared preferences file and gets the saved status
   * 
   * @param app                  this context wrapper
   * @return The status
   */
  static PlaylistStatus getStatus(ContextWrapper app) {

    // This reflects the last persisted status, which outlives the service. valueOf throws if the
    // stored name is not a PlaylistStatus constant.
    PlaylistStatus s = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = app.getSharedPreferences(
        "com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager", MODE_PRIVATE);
    if (null != settings) {
      if (settings.contains("STATUS")) {
        s = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return s;
  }

  /**
   * True if the playlist manager is supposedly expanding a playlist
   * 
   * @param app                  this context wrapper
   * @return boolean true if the playlist manager is supposedly expanding a playlist
   */
  static boolean isExpanding(ContextWrapper app) {

    PlaylistStatus status = getStatus(app);
    return status == PlaylistStatus.EXPANDING ? true : false;
  }

  /**
   * True if the playlist manager is supposedly loading or expanding a playlist
   * 
   * @param app                  this context wrapper
   * @return boolean true if the playlist manager is supposedly loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(ContextWrapper app) {

    PlaylistStatus status = getStatus(app);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
  }

  /**
   * True if the playlist manager is supposedly saving or expanding a playlist
   * 
   * @param app                  this context wrapper
   * @return boolean true if the playlist manager is supposedly saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(ContextWrapper app) {

    PlaylistStatus status = getStatus(app);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
  }

  /**
   * Create a load intent
   * 
   * @param context              any context
   * @param playlistFilename     playlist filename
   * @return Intent an intent
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {

    Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context,
        Audio482495_PlaylistManager.class);
    i.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", playlistFilename);
    // 0 disables the stale check in loadPlaylist.
    i.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return i;
  }

  /**
   * Broadcast that the playlist has been saved
   * 
   * @param playlistFilename     playlist filename
   */
  private void broadcastSaved(String playlistFilename) {

    Intent saved = new Intent();
    saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", playlistFilename);
    this.broadcastManager.sendBroadcast(saved);
  }

  /**
   * Broadcast an error message
   * 
   * @param playlistFilename     playlist filename
   * @param playlistId           playlist ID
   */
  private void broadcastError(String playlistFilename, String playlistId) {

    Intent error = new Intent();
    error.setAction(getActionPrefix() + "broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // Error broadcasts always carry the current status. Filename and id are added only when
    // non-null.
    error.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.STATUS", this.status.name());
    if (null != playlistFilename) {
      error.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.FILENAME", playlistFilename);
    }
    if (null != playlistId) {
      error.putExtra("com.belvotor.lagublackpinklengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(error);
  }

  /**
   * Get action prefix
   * 
   * @return String the action prefix
   */
  public static String getActionPrefix() {

    // Actions and broadcasts are this prefix plus "action.X" or "broadcast.X". Extra keys use a
    // different prefix.
    return "com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager.";
  }
}
