package com.belvotor.lagublackpinklengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist: what is shown (title, description and the metadata fields) and where it
 * is played from (uri and track type).
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of track. The track type strings of the resource arrays are "audio", "stream" and
   * "live".
   */
  public enum Track {
    AUDIO, STREAM, LIVE;

    /**
     * True for a live broadcast (a radio station), which has no end and no duration.
     * 
     * @return boolean true if live
     */
    public boolean isLive() {

      return this == LIVE;
    }

    /**
     * Get the track type for a track type string of the resource arrays.
     * 
     * @param trackTypeString      "audio", "stream" or "live" (case and surrounding blanks are
     *                             ignored)
     * @return Track the track type; AUDIO for null or an unknown string
     */
    public static Track fromType(String trackTypeString) {

      if (trackTypeString != null) {
        String type = trackTypeString.trim().toLowerCase(Locale.US);
        if ("stream".equals(type)) {
          return STREAM;
        } else if ("live".equals(type)) {
          return LIVE;
        }
      }
      return AUDIO;
    }
  }

  // "xyz://" at the start of a uri
  private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.\\-]*://.*",
                                          Pattern.DOTALL);

  private static final AudioItem EMPTY = new AudioItem("", "", "", Track.AUDIO);

  public String title;
  public String description;
  public String uri;
  public String album;
  public String artist;
  public String year;
  public Track track;

  /**
   * Constructor
   * 
   * @param title                The title
   * @param description          The description
   * @param uri                  The uri (asset path, file path or URL)
   * @param track                The track type (null gives AUDIO)
   */
  public AudioItem(String title, String description, String uri, Track track) {

    this.title = title;
    this.description = description;
    this.uri = uri;
    this.album = "";
    this.artist = "";
    this.year = "";
    this.track = track != null ? track : Track.AUDIO;
  }

  /**
   * Get the empty item, one shared instance with empty strings.
   * 
   * @return AudioItem the empty item
   */
  public static AudioItem empty() {

    return EMPTY;
  }

  /**
   * True if the uri is not empty
   * 
   * @return boolean true if there is a uri
   */
  public boolean hasUri() {

    return this.uri != null && this.uri.trim().length() > 0;
  }

  /**
   * True if the uri names an asset of the app: a non-empty uri without a scheme ("xyz://") that
   * does not start with "/". Asset uris are relative to the playlist folder (the assets root when
   * the folder is empty).
   * 
   * @return boolean true if the uri is an asset path
   */
  public boolean isAsset() {

    if (!hasUri()) {
      return false;
    }
    String u = this.uri.trim();
    return !u.startsWith("/") && !SCHEME.matcher(u).matches();
  }

  /**
   * True if the uri is a http or https URL, which can be downloaded to the cache.
   * 
   * @return boolean true if the uri is a http(s) URL
   */
  public boolean isDownloadable() {

    return isHttpUri(this.uri);
  }

  /**
   * True if a uri is a http or https URL.
   * 
   * @param uri                  The uri
   * @return boolean true if the uri is a http(s) URL
   */
  static boolean isHttpUri(String uri) {

    if (uri == null) {
      return false;
    }
    String u = uri.trim().toLowerCase(Locale.US);
    return u.startsWith("http://") || u.startsWith("https://");
  }

  /**
   * True if both items are null or equal.
   * 
   * @param a                    An item or null
   * @param b                    An item or null
   * @return boolean true if both are null or equal
   */
  public static boolean isSame(AudioItem a, AudioItem b) {

    if (a == b) {
      return true;
    }
    return a != null && a.equals(b);
  }

  /**
   * Normalize a uri for comparison: null gives "", surrounding blanks and trailing slashes are
   * removed. Callers compare the results ignoring case.
   * 
   * @param uri                  The uri or null
   * @return String the normalized uri
   */
  public static String normalizeUri(String uri) {

    if (uri == null) {
      return "";
    }
    String u = uri.trim();
    while (u.length() > 1 && u.endsWith("/") && !u.endsWith("://")) {
      u = u.substring(0, u.length() - 1);
    }
    return u;
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return ObjectUtils.areEqual(this.title, other.title)
        && ObjectUtils.areEqual(this.description, other.description)
        && ObjectUtils.areEqual(this.uri, other.uri)
        && this.track == other.track
        && ObjectUtils.areEqual(this.album, other.album)
        && ObjectUtils.areEqual(this.artist, other.artist)
        && ObjectUtils.areEqual(this.year, other.year);
  }

  @Override
  public int hashCode() {

    int h = 17;
    h = 31 * h + (this.title != null ? this.title.hashCode() : 0);
    h = 31 * h + (this.description != null ? this.description.hashCode() : 0);
    h = 31 * h + (this.uri != null ? this.uri.hashCode() : 0);
    h = 31 * h + (this.track != null ? this.track.hashCode() : 0);
    h = 31 * h + (this.album != null ? this.album.hashCode() : 0);
    h = 31 * h + (this.artist != null ? this.artist.hashCode() : 0);
    h = 31 * h + (this.year != null ? this.year.hashCode() : 0);
    return h;
  }

  @Override
  public String toString() {

    return "AudioItem[" + this.title + ", " + this.uri + ", " + this.track + "]";
  }

  @Override
  public int describeContents() {

    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

    dest.writeString(this.title);
    dest.writeString(this.description);
    dest.writeString(this.uri);
    dest.writeString(this.album);
    dest.writeString(this.artist);
    dest.writeString(this.year);
    dest.writeString(this.track != null ? this.track.name() : Track.AUDIO.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

    @Override
    public AudioItem createFromParcel(Parcel in) {

      String title = in.readString();
      String description = in.readString();
      String uri = in.readString();
      AudioItem item = new AudioItem(title, description, uri, Track.AUDIO);
      item.album = in.readString();
      item.artist = in.readString();
      item.year = in.readString();
      String track = in.readString();
      try {
        item.track = Track.valueOf(track);
      } catch (RuntimeException e) {
        item.track = Track.AUDIO;
      }
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {

      return new AudioItem[size];
    }
  };
}
