package com.belvotor.lagublackpinklengkap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A playlist of audio tracks with its play order (sequential or shuffled), repeat mode and current
 * track.
 * 
 * Asset uris of the items are relative to the playlist folder, which is the assets root when the
 * folder is null or empty (both the resource-array route and the expander leave it empty).
 */
public class Playlist {

  private static final String TAG = "Playlist";

  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private static final Random RANDOM = new Random();

  /**
   * Application context for opening assets where no context is handed in (the Expander); it is
   * taken from the context of each PlaylistBuilder, FileLoader.load and isExpandable call.
   */
  private static volatile Context appContext;

  public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
  }

  public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
  }

  public enum LoadMode {
    AUTOMATIC, MANUAL
  }

  public enum AdvanceType {
    // Next button
    MANUAL,
    // Track completed
    AUTOMATIC
  }

  public String                      playlistId;
  public String                      playlistTitle;
  public String                      name;
  public String                      label;
  public String                      source;
  public String                      folder;
  public String                      creator;
  public String                      icon;
  public String                      category;
  public String                      className;
  public int                         sortOrder;

  public ShuffleMode                 shuffleMode   = ShuffleMode.SEQUENTIAL;
  public RepeatMode                  repeatMode    = RepeatMode.OFF;
  public LoadMode                    loadMode      = LoadMode.AUTOMATIC;
  public AudioService.PlaybackState  playerState   = AudioService.PlaybackState.Stopped;

  public ArrayList<AudioItem>        items         = new ArrayList<AudioItem>();
  // Play order when SHUFFLE: every item once. Null until shuffle().
  public ArrayList<AudioItem>        shuffledItems;

  // Index into items, -1 = none
  private int                        currentIndex  = -1;

  /**
   * Constructor for the builder and the file loader
   */
  private Playlist() {

  }

  /**
   * Constructor: the playlist that a file loader has read.
   * 
   * @param loader               The file loader after a successful load()
   * @param context              Any context
   */
  public Playlist(FileLoader loader, Context context) {

    setContext(context);
    Playlist p = loader != null ? loader.playlist : null;
    if (p != null) {
      this.playlistId = p.playlistId;
      this.playlistTitle = p.playlistTitle;
      this.name = p.name;
      this.label = p.label;
      this.source = p.source;
      this.folder = p.folder;
      this.creator = p.creator;
      this.icon = p.icon;
      this.category = p.category;
      this.className = p.className;
      this.sortOrder = p.sortOrder;
      this.shuffleMode = p.shuffleMode;
      this.repeatMode = p.repeatMode;
      this.loadMode = p.loadMode;
      this.playerState = p.playerState;
      this.items = p.items;
      this.shuffledItems = p.shuffledItems;
      this.currentIndex = p.currentIndex;
    }
  }

  /**
   * Keep the application context of a context
   * 
   * @param context              Any context or null
   */
  private static void setContext(Context context) {

    if (context != null) {
      Context app = context.getApplicationContext();
      appContext = app != null ? app : context;
    }
  }

  /**
   * Checks that playlists were set up with a context, which the expander needs to read asset
   * playlists. Logs a warning when none was given yet.
   */
  static void checkInitialized() {

    if (appContext == null) {
      Log.w(TAG, "No context yet: asset playlists cannot be expanded");
    }
  }

  /**
   * True when the track files array of the activity (named after its class, for example
   * "Audio482495_track_files") has an entry that is itself a playlist (.m3u).
   * 
   * @param ctx                  The activity
   * @return boolean true if the playlist must be expanded
   */
  public static boolean isExpandable(Context ctx) {

    if (ctx == null) {
      return false;
    }
    setContext(ctx);
    Resources res = ctx.getResources();
    int id = res.getIdentifier(ctx.getClass().getSimpleName() + "_track_files", "array",
        ctx.getPackageName());
    if (id == 0) {
      return false;
    }
    String[] files = res.getStringArray(id);
    if (files != null) {
      for (String file : files) {
        if (isPlaylistFile(file)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True if a file name or URL names a playlist (.m3u), ignoring a URL's query.
   * 
   * @param file                 File name or URL
   * @return boolean true for a playlist file
   */
  static boolean isPlaylistFile(String file) {

    return pathOf(file).endsWith(".m3u");
  }

  /**
   * A file name or URL in lower case, without a URL's query and fragment
   * 
   * @param file                 File name or URL or null
   * @return String the path part in lower case
   */
  private static String pathOf(String file) {

    if (file == null) {
      return "";
    }
    String f = file.trim().toLowerCase(Locale.US);
    if (AudioItem.isHttpUri(f)) {
      int cut = f.indexOf('#');
      if (cut >= 0) {
        f = f.substring(0, cut);
      }
      cut = f.indexOf('?');
      if (cut >= 0) {
        f = f.substring(0, cut);
      }
    }
    return f;
  }

  /**
   * Number of tracks
   * 
   * @return int the number of tracks
   */
  public int size() {

    return this.items != null ? this.items.size() : 0;
  }

  /**
   * True if index is a valid index into the items
   * 
   * @param index                The index
   * @return boolean true if valid
   */
  public boolean isValidIndex(int index) {

    return index >= 0 && index < size();
  }

  /**
   * Get the item at an index
   * 
   * @param index                Index into the items
   * @return AudioItem the item or null if the index is invalid
   */
  public AudioItem getItem(int index) {

    return isValidIndex(index) ? this.items.get(index) : null;
  }

  /**
   * Get the uri of the item at an index
   * 
   * @param index                Index into the items
   * @return String the uri or null if the index is invalid
   */
  public String getUri(int index) {

    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * True if the index is valid and its item has a uri
   * 
   * @param index                Index into the items
   * @return boolean true if the item can be played
   */
  public boolean isPlayableAt(int index) {

    AudioItem item = getItem(index);
    return item != null && item.hasUri();
  }

  /**
   * Get the index of the current track
   * 
   * @return int the index into the items, -1 if none
   */
  public int getCurrentIndex() {

    return isValidIndex(this.currentIndex) ? this.currentIndex : -1;
  }

  /**
   * Set the current track. An invalid index means none (-1).
   * 
   * @param index                Index into the items
   */
  public void setCurrentIndex(int index) {

    this.currentIndex = isValidIndex(index) ? index : -1;
  }

  /**
   * Get the current item
   * 
   * @return AudioItem the current item or null if none
   */
  public AudioItem getCurrentItem() {

    return getItem(getCurrentIndex());
  }

  /**
   * True if other is the same playlist: both have the same non-null id.
   * 
   * @param other                Another playlist or null
   * @return boolean true if the same playlist
   */
  public boolean isSameAs(Playlist other) {

    return other != null && this.playlistId != null && this.playlistId.equals(other.playlistId);
  }

  /**
   * Puts a new random order of all items into shuffledItems, with the current item first.
   */
  public void shuffle() {

    ArrayList<AudioItem> list = new ArrayList<AudioItem>(this.items);
    Collections.shuffle(list, RANDOM);
    AudioItem current = getCurrentItem();
    if (current != null) {
      int pos = indexOfSame(list, current);
      if (pos > 0) {
        list.remove(pos);
        list.add(0, current);
      }
    }
    this.shuffledItems = list;
  }

  /**
   * Moves the current index to the next track in play order (items, or shuffledItems when
   * SHUFFLE). With no current track, the first track in play order becomes current.
   * 
   * AUTOMATIC (track completed): ONE_TRACK stays on the track; ALL_TRACKS wraps to the first; OFF
   * returns false at the end. MANUAL (Next button): always moves on; wraps at the end with
   * ALL_TRACKS or ONE_TRACK, returns false at the end with OFF. A wrap with SHUFFLE and ALL_TRACKS
   * starts a new shuffled round.
   * 
   * @param type                 MANUAL or AUTOMATIC
   * @return boolean true if there is a current track to play, false at the end (index unchanged)
   */
  public boolean advance(AdvanceType type) {

    int n = size();
    if (n == 0) {
      return false;
    }
    int current = getCurrentIndex();
    if (type == AdvanceType.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK && current != -1) {
      return true;
    }

    List<AudioItem> order = getPlayOrder();
    int pos = positionInOrder(order, current);
    int next;
    if (pos < 0) {
      next = 0;
    } else if (pos + 1 < n) {
      next = pos + 1;
    } else if (this.repeatMode == RepeatMode.ALL_TRACKS
        || (type == AdvanceType.MANUAL && this.repeatMode == RepeatMode.ONE_TRACK)) {
      if (this.shuffleMode == ShuffleMode.SHUFFLE && this.repeatMode == RepeatMode.ALL_TRACKS) {
        reshuffleRound();
        order = this.shuffledItems;
      }
      next = 0;
    } else {
      return false;
    }

    int index = indexOfItem(order.get(next));
    if (index < 0) {
      return false;
    }
    this.currentIndex = index;
    return true;
  }

  /**
   * Moves the current index to the previous track in play order. Wraps to the last track only
   * with ALL_TRACKS.
   * 
   * @return boolean true if moved, false at the start or with no current track
   */
  public boolean moveToPrevious() {

    int n = size();
    int current = getCurrentIndex();
    if (n == 0 || current == -1) {
      return false;
    }
    List<AudioItem> order = getPlayOrder();
    int pos = positionInOrder(order, current);
    int prev;
    if (pos > 0) {
      prev = pos - 1;
    } else if (pos == 0 && this.repeatMode == RepeatMode.ALL_TRACKS) {
      prev = n - 1;
    } else {
      return false;
    }
    int index = indexOfItem(order.get(prev));
    if (index < 0) {
      return false;
    }
    this.currentIndex = index;
    return true;
  }

  /**
   * Get the play order: the items, or with SHUFFLE the shuffled items (shuffled again when they
   * no longer match the items or lack the current item).
   * 
   * @return List the play order, as many entries as items
   */
  private List<AudioItem> getPlayOrder() {

    if (this.shuffleMode != ShuffleMode.SHUFFLE) {
      return this.items;
    }
    ArrayList<AudioItem> order = this.shuffledItems;
    if (order == null || order.size() != size()
        || (getCurrentIndex() != -1 && positionInOrder(order, getCurrentIndex()) < 0)) {
      shuffle();
      order = this.shuffledItems;
    }
    return order;
  }

  /**
   * A new shuffled order for the next round of ALL_TRACKS, whose first track is not the one that
   * just ended (when there are more tracks).
   */
  private void reshuffleRound() {

    AudioItem last = getCurrentItem();
    ArrayList<AudioItem> list = new ArrayList<AudioItem>(this.items);
    Collections.shuffle(list, RANDOM);
    if (last != null && list.size() > 1 && list.get(0) == last) {
      int other = 1 + RANDOM.nextInt(list.size() - 1);
      Collections.swap(list, 0, other);
    }
    this.shuffledItems = list;
  }

  /**
   * Position of the item at an items index within a play order
   * 
   * @param order                The play order
   * @param index                Index into the items
   * @return int the position or -1
   */
  private int positionInOrder(List<AudioItem> order, int index) {

    if (!isValidIndex(index)) {
      return -1;
    }
    if (order == this.items) {
      return index;
    }
    return indexOfSame(order, this.items.get(index));
  }

  /**
   * Index of an item in the items
   * 
   * @param item                 The item
   * @return int the index or -1
   */
  private int indexOfItem(AudioItem item) {

    return indexOfSame(this.items, item);
  }

  /**
   * Index of an item in a list: the same object first, else an equal item.
   * 
   * @param list                 The list
   * @param item                 The item
   * @return int the index or -1
   */
  private static int indexOfSame(List<AudioItem> list, AudioItem item) {

    if (list == null || item == null) {
      return -1;
    }
    for (int i = 0, len = list.size(); i < len; i++) {
      if (list.get(i) == item) {
        return i;
      }
    }
    return list.indexOf(item);
  }

  /**
   * Builds playlists from parallel arrays of track files, titles, descriptions and types.
   */
  public static class PlaylistBuilder {

    public enum BuilderOption {
      // Tracks from the activity's resource arrays
      RESOURCE_ARRAYS,
      // Tracks of an expanded playlist
      EXPANDED
    }

    public String           id;
    public String           title;
    public String           folder;
    public String           creator;
    public String           icon;
    public String           category;
    public String           className;
    public int              sortOrder;
    public BuilderOption    option;
    public LoadMode         loadMode    = LoadMode.AUTOMATIC;
    public ShuffleMode      shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode       repeatMode  = RepeatMode.OFF;

    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    // Set by the expander when an entry could not be expanded: build() then gives null
    private boolean         failed;

    /**
     * Constructor
     * 
     * @param context              Any context (kept as application context), or null
     */
    public PlaylistBuilder(Context context) {

      setContext(context);
    }

    /**
     * Set the tracks from parallel arrays. Missing titles, descriptions or types give "" and
     * AUDIO.
     * 
     * @param files                Track uris (asset paths, file paths or URLs)
     * @param titles               Track titles
     * @param descriptions         Track descriptions
     * @param types                Track types: "audio", "stream" or "live"
     */
    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {

      this.tracks.clear();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          this.tracks.add(new AudioItem(entry(titles, i), entry(descriptions, i),
              entry(files, i).trim(), AudioItem.Track.fromType(entry(types, i))));
        }
      }
    }

    /**
     * Build the playlist
     * 
     * @return Playlist the playlist, null if expanding failed
     */
    public Playlist build() {

      if (this.failed) {
        return null;
      }
      Playlist p = new Playlist();
      p.playlistId = this.id;
      p.playlistTitle = this.title;
      p.source = this.option != null ? this.option.name() : null;
      p.folder = this.folder;
      p.creator = this.creator;
      p.icon = this.icon;
      p.category = this.category;
      p.className = this.className;
      p.sortOrder = this.sortOrder;
      p.loadMode = this.loadMode != null ? this.loadMode : LoadMode.AUTOMATIC;
      p.shuffleMode = this.shuffleMode != null ? this.shuffleMode : ShuffleMode.SEQUENTIAL;
      p.repeatMode = this.repeatMode != null ? this.repeatMode : RepeatMode.OFF;
      p.items = new ArrayList<AudioItem>(this.tracks);
      if (p.shuffleMode == ShuffleMode.SHUFFLE) {
        p.shuffle();
      }
      return p;
    }

    private static String entry(String[] array, int i) {

      return array != null && i < array.length && array[i] != null ? array[i] : "";
    }
  }

  /**
   * Reads and writes a playlist as JSON in the app's files directory.
   */
  public static class FileLoader {

    public enum State {
      IDLE, LOADING, LOADED, NOT_FOUND, SAVING, SAVED, CANCELLED, ERROR
    }

    // Written by other threads to cancel
    public volatile State state        = State.IDLE;
    // Time of the file loaded or saved (ms since the epoch)
    public long           lastModified;

    private Playlist      playlist;

    /**
     * Constructor for loading
     */
    public FileLoader() {

    }

    /**
     * Constructor for saving
     * 
     * @param playlist             The playlist to save
     */
    public FileLoader(Playlist playlist) {

      this.playlist = playlist;
    }

    /**
     * True if cancelled
     * 
     * @return boolean true if cancelled
     */
    public boolean isCancelled() {

      return this.state == State.CANCELLED;
    }

    /**
     * Load a playlist from a JSON file of the app's files directory. Use new Playlist(loader,
     * context) afterwards.
     * 
     * @param context              Any context
     * @param fileName             The file name (no path)
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException         if the file cannot be read or parsed
     */
    public void load(Context context, String fileName) throws IOException {

      setContext(context);
      if (isCancelled()) {
        return;
      }
      this.state = State.LOADING;
      File file = fileStreamPath(context, fileName);
      if (!file.isFile()) {
        this.state = State.NOT_FOUND;
        throw new FileNotFoundException(file.getPath());
      }
      this.lastModified = file.lastModified();

      String text;
      InputStream in = new FileInputStream(file);
      try {
        text = new String(readAll(in), UTF_8);
      } catch (IOException e) {
        this.state = State.ERROR;
        throw e;
      } finally {
        in.close();
      }
      if (isCancelled()) {
        return;
      }

      try {
        this.playlist = fromJson(new JSONObject(text));
      } catch (JSONException e) {
        this.state = State.ERROR;
        throw new IOException("Invalid playlist file " + fileName, e);
      }
      if (!isCancelled()) {
        this.state = State.LOADED;
      }
    }

    /**
     * Save the playlist as JSON in the app's files directory. The file is written under a
     * temporary name and then renamed, so a failed or cancelled save keeps the previous file.
     * 
     * @param context              Any context
     * @param fileName             The file name (no path)
     * @throws IOException         if the playlist cannot be written, or saving was cancelled
     */
    public void save(Context context, String fileName) throws IOException {

      if (this.playlist == null) {
        throw new IOException("No playlist to save");
      }
      this.state = State.SAVING;
      File file = fileStreamPath(context, fileName);
      File temp = fileStreamPath(context, fileName + ".tmp");

      byte[] data;
      try {
        data = toJson(this.playlist).toString().getBytes(UTF_8);
      } catch (JSONException e) {
        this.state = State.ERROR;
        throw new IOException("Cannot write playlist " + fileName, e);
      }

      FileOutputStream out = new FileOutputStream(temp);
      try {
        out.write(data);
        out.flush();
      } catch (IOException e) {
        this.state = State.ERROR;
        throw e;
      } finally {
        out.close();
      }

      if (isCancelled()) {
        temp.delete();
        throw new InterruptedIOException("Saving " + fileName + " was cancelled");
      }
      if (!temp.renameTo(file)) {
        temp.delete();
        this.state = State.ERROR;
        throw new IOException("Cannot rename " + temp + " to " + file);
      }
      this.lastModified = file.lastModified();
      this.state = State.SAVED;
    }

    private static File fileStreamPath(Context context, String fileName) throws IOException {

      if (context == null || fileName == null || "".equals(fileName)) {
        throw new IOException("No context or file name");
      }
      try {
        return context.getFileStreamPath(fileName);
      } catch (IllegalArgumentException e) {
        // A name with a path separator
        throw new IOException("Invalid file name " + fileName, e);
      }
    }

    private static JSONObject toJson(Playlist p) throws JSONException {

      JSONObject o = new JSONObject();
      o.put("playlistId", orNull(p.playlistId));
      o.put("playlistTitle", orNull(p.playlistTitle));
      o.put("name", orNull(p.name));
      o.put("label", orNull(p.label));
      o.put("source", orNull(p.source));
      o.put("folder", orNull(p.folder));
      o.put("creator", orNull(p.creator));
      o.put("icon", orNull(p.icon));
      o.put("category", orNull(p.category));
      o.put("className", orNull(p.className));
      o.put("sortOrder", p.sortOrder);
      o.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : JSONObject.NULL);
      o.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : JSONObject.NULL);
      o.put("loadMode", p.loadMode != null ? p.loadMode.name() : JSONObject.NULL);
      o.put("playerState", p.playerState != null ? p.playerState.name() : JSONObject.NULL);
      o.put("currentIndex", p.getCurrentIndex());

      ArrayList<AudioItem> items = p.items != null
          ? new ArrayList<AudioItem>(p.items) : new ArrayList<AudioItem>();
      JSONArray array = new JSONArray();
      for (AudioItem item : items) {
        JSONObject i = new JSONObject();
        i.put("title", orNull(item.title));
        i.put("description", orNull(item.description));
        i.put("uri", orNull(item.uri));
        i.put("album", orNull(item.album));
        i.put("artist", orNull(item.artist));
        i.put("year", orNull(item.year));
        i.put("track", item.track != null ? item.track.name() : AudioItem.Track.AUDIO.name());
        array.put(i);
      }
      o.put("items", array);

      // The shuffled order is written as indexes into items
      ArrayList<AudioItem> shuffled = p.shuffledItems;
      if (shuffled != null) {
        JSONArray order = new JSONArray();
        boolean[] used = new boolean[items.size()];
        for (AudioItem item : new ArrayList<AudioItem>(shuffled)) {
          int index = -1;
          for (int k = 0; k < items.size() && index == -1; k++) {
            if (!used[k] && items.get(k) == item) {
              index = k;
            }
          }
          for (int k = 0; k < items.size() && index == -1; k++) {
            if (!used[k] && items.get(k).equals(item)) {
              index = k;
            }
          }
          if (index != -1) {
            used[index] = true;
            order.put(index);
          }
        }
        o.put("shuffledItems", order);
      } else {
        o.put("shuffledItems", JSONObject.NULL);
      }
      return o;
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {

      Playlist p = new Playlist();
      p.playlistId = string(o, "playlistId", null);
      p.playlistTitle = string(o, "playlistTitle", null);
      p.name = string(o, "name", null);
      p.label = string(o, "label", null);
      p.source = string(o, "source", null);
      p.folder = string(o, "folder", null);
      p.creator = string(o, "creator", null);
      p.icon = string(o, "icon", null);
      p.category = string(o, "category", null);
      p.className = string(o, "className", null);
      p.sortOrder = o.optInt("sortOrder", 0);
      p.shuffleMode = enumValue(ShuffleMode.class, string(o, "shuffleMode", null),
          ShuffleMode.SEQUENTIAL);
      p.repeatMode = enumValue(RepeatMode.class, string(o, "repeatMode", null), RepeatMode.OFF);
      p.loadMode = enumValue(LoadMode.class, string(o, "loadMode", null), LoadMode.AUTOMATIC);
      p.playerState = enumValue(AudioService.PlaybackState.class, string(o, "playerState", null),
          AudioService.PlaybackState.Stopped);
      // A playlist read from a file is not being played by anyone: an active state is stale
      if (p.playerState == AudioService.PlaybackState.Playing
          || p.playerState == AudioService.PlaybackState.Preparing) {
        p.playerState = AudioService.PlaybackState.Stopped;
      }

      JSONArray array = o.optJSONArray("items");
      if (array != null) {
        for (int k = 0; k < array.length(); k++) {
          JSONObject i = array.getJSONObject(k);
          AudioItem item = new AudioItem(string(i, "title", ""), string(i, "description", ""),
              string(i, "uri", ""), enumValue(AudioItem.Track.class, string(i, "track", null),
                  AudioItem.Track.AUDIO));
          item.album = string(i, "album", "");
          item.artist = string(i, "artist", "");
          item.year = string(i, "year", "");
          p.items.add(item);
        }
      }

      JSONArray order = o.optJSONArray("shuffledItems");
      if (order != null) {
        ArrayList<AudioItem> shuffled = new ArrayList<AudioItem>();
        for (int k = 0; k < order.length(); k++) {
          int index = order.optInt(k, -1);
          if (p.isValidIndex(index)) {
            shuffled.add(p.items.get(index));
          }
        }
        // An order that does not hold every item is dropped; a new one is made when needed
        p.shuffledItems = shuffled.size() == p.items.size() ? shuffled : null;
      }

      p.setCurrentIndex(o.optInt("currentIndex", -1));
      return p;
    }

    private static Object orNull(String s) {

      return s != null ? s : JSONObject.NULL;
    }

    private static String string(JSONObject o, String key, String fallback) {

      if (!o.has(key)) {
        return fallback;
      }
      if (o.isNull(key)) {
        return null;
      }
      return o.optString(key, fallback);
    }
  }

  /**
   * Expands a list of entries into a playlist builder: an entry that is itself a playlist (an
   * .m3u asset or http(s) URL) is replaced by the tracks it lists, other entries pass
   * through. The tracks' uris are relative to the assets root (the builder's folder is empty):
   * a relative uri in an asset playlist is resolved against the playlist's asset folder, one in a
   * remote playlist against its URL.
   */
  public static class Expander {

    public enum State {
      IDLE, EXPANDING, SAVING, EXPANDED, CANCELLED, ERROR
    }

    private static final int TIMEOUT_MILLISECS = 15000;

    // Written by other threads to cancel
    public volatile State state = State.IDLE;

    public String         creator;
    public String         icon;
    public String         category;
    public int            sortOrder;

    private final String  playlistId;
    private final String  playlistTitle;

    /**
     * Constructor
     * 
     * @param playlistId           Id of the expanded playlist
     * @param playlistTitle        Title of the expanded playlist
     */
    public Expander(String playlistId, String playlistTitle) {

      this.playlistId = playlistId;
      this.playlistTitle = playlistTitle;
    }

    /**
     * Cancel expanding. Expanding stops before the next entry.
     */
    public void cancel() {

      this.state = State.CANCELLED;
    }

    /**
     * True if cancelled
     * 
     * @return boolean true if cancelled
     */
    public boolean isCancelled() {

      return this.state == State.CANCELLED;
    }

    /**
     * Expand parallel arrays of entries.
     * 
     * @param files                Entry uris
     * @param titles               Entry titles
     * @param descriptions         Entry descriptions, also used for the tracks of a playlist entry
     * @param types                Entry types ("audio", "stream", "live")
     * @return PlaylistBuilder a builder for the expanded playlist; its build() gives null when an
     *         entry could not be read (state ERROR). When cancelled it holds the entries done.
     */
    public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {

      PlaylistBuilder builder = new PlaylistBuilder(appContext);
      builder.id = this.playlistId;
      builder.title = this.playlistTitle;
      builder.creator = this.creator;
      builder.icon = this.icon;
      builder.category = this.category;
      builder.sortOrder = this.sortOrder;
      builder.option = PlaylistBuilder.BuilderOption.EXPANDED;
      builder.folder = "";

      if (isCancelled()) {
        return builder;
      }
      this.state = State.EXPANDING;

      int count = files != null ? files.length : 0;
      for (int i = 0; i < count; i++) {
        if (isCancelled()) {
          return builder;
        }
        String file = PlaylistBuilder.entry(files, i).trim();
        String title = PlaylistBuilder.entry(titles, i);
        String description = PlaylistBuilder.entry(descriptions, i);
        AudioItem.Track track = AudioItem.Track.fromType(PlaylistBuilder.entry(types, i));
        if (isPlaylistFile(file)) {
          try {
            builder.tracks.addAll(readPlaylist(file, description, track));
          } catch (IOException e) {
            builder.failed = true;
            if (!isCancelled()) {
              this.state = State.ERROR;
            }
            Log.w(TAG, "Cannot expand " + file, e);
            return builder;
          }
        } else {
          builder.tracks.add(new AudioItem(title, description, file, track));
        }
      }

      if (!isCancelled()) {
        this.state = State.EXPANDED;
      }
      return builder;
    }

    /**
     * Read the tracks of a playlist file
     * 
     * @param file                 Asset path or http(s) URL of the .m3u file
     * @param description          Description for the tracks
     * @param entryTrack           Type of the entry: LIVE makes its http(s) tracks LIVE
     * @return List the tracks
     * @throws IOException         if the playlist cannot be read
     */
    private List<AudioItem> readPlaylist(String file, String description,
        AudioItem.Track entryTrack) throws IOException {

      String base;
      String text;
      if (AudioItem.isHttpUri(file)) {
        HttpURLConnection conn = (HttpURLConnection) new URL(file).openConnection();
        try {
          conn.setConnectTimeout(TIMEOUT_MILLISECS);
          conn.setReadTimeout(TIMEOUT_MILLISECS);
          conn.setInstanceFollowRedirects(true);
          int code = conn.getResponseCode();
          if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " for " + file);
          }
          InputStream in = conn.getInputStream();
          try {
            text = new String(readAll(in), UTF_8);
          } finally {
            in.close();
          }
          // Relative uris resolve against the URL reached after redirects
          base = conn.getURL().toString();
        } finally {
          conn.disconnect();
        }
      } else {
        Context context = appContext;
        if (context == null) {
          throw new IOException("No context to open asset " + file);
        }
        InputStream in = context.getAssets().open(file);
        try {
          text = new String(readAll(in), UTF_8);
        } finally {
          in.close();
        }
        base = file;
      }
      if (text.startsWith("\uFEFF")) {
        text = text.substring(1);
      }

      List<AudioItem> tracks = new ArrayList<AudioItem>();
      for (String[] entry : parseM3u(text)) {
        String uri = resolve(base, entry[0]);
        String title = entry[1] != null && entry[1].length() > 0 ? entry[1] : fileNameOf(uri);
        AudioItem.Track track = AudioItem.Track.AUDIO;
        if (AudioItem.isHttpUri(uri)) {
          track = entryTrack == AudioItem.Track.LIVE ? AudioItem.Track.LIVE
              : AudioItem.Track.STREAM;
        }
        tracks.add(new AudioItem(title, description, uri, track));
      }
      return tracks;
    }

    /**
     * Parse an .m3u: lines not starting with '#' are uris, "#EXTINF:secs,Title" gives the title
     * of the next uri.
     * 
     * @param text                 The file's text
     * @return List of {uri, title or null}
     */
    private static List<String[]> parseM3u(String text) {

      List<String[]> entries = new ArrayList<String[]>();
      String title = null;
      for (String raw : text.split("\r\n|\r|\n")) {
        String line = raw.trim();
        if (line.length() == 0) {
          continue;
        }
        if (line.startsWith("#")) {
          if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
            int comma = line.indexOf(',');
            title = comma >= 0 ? line.substring(comma + 1).trim() : null;
          }
          continue;
        }
        entries.add(new String[] { line, title });
        title = null;
      }
      return entries;
    }

    /**
     * Resolve a uri listed in a playlist against the playlist's URL or asset path
     * 
     * @param base                 URL or asset path of the playlist file
     * @param uri                  The listed uri
     * @return String the resolved uri
     * @throws IOException         for a malformed URL
     */
    private static String resolve(String base, String uri) throws IOException {

      if (uri.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*")) {
        return uri;
      }
      if (AudioItem.isHttpUri(base)) {
        return new URL(new URL(base), uri).toString();
      }
      if (uri.startsWith("/")) {
        return uri;
      }
      // Asset path: relative to the folder of the playlist asset
      String path = uri.replace('\\', '/');
      int slash = base.lastIndexOf('/');
      return slash >= 0 ? base.substring(0, slash + 1) + path : path;
    }

    /**
     * Title for a track without one: the last part of its uri's path, else the uri
     * 
     * @param uri                  The uri
     * @return String the title
     */
    private static String fileNameOf(String uri) {

      String path = uri;
      int cut = path.indexOf('?');
      if (cut >= 0) {
        path = path.substring(0, cut);
      }
      while (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      int slash = path.lastIndexOf('/');
      String name = slash >= 0 ? path.substring(slash + 1) : path;
      return name.length() > 0 && !name.endsWith(":") ? name : uri;
    }
  }

  private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {

    if (name != null) {
      try {
        return Enum.valueOf(type, name);
      } catch (IllegalArgumentException e) {
        // unknown name
      }
    }
    return fallback;
  }

  static byte[] readAll(InputStream in) throws IOException {

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
