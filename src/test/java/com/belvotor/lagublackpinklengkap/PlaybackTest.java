/*
 * Robolectric tests of playback through the screen, with AudioService playing for real, followed
 * by direct checks of Playlist's advance rules and of the screen's broadcast receivers. start()
 * writes the playlist JSON only when title/uri pairs are given. It then creates the AppHost and
 * registers a TRACK_CHANGED receiver that adds the service's current title to `played`, and
 * launches the activity. Each helper action (tap, click, menu, idle) ends with host.pump(), so the
 * assertions see the screen after the service and the looper have settled. idle moves the main
 * looper's clock forward, which is how tests let a track play on, end, or make the paused time
 * blink.
 */
package com.belvotor.lagublackpinklengkap;

import android.content.*;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.*;
import android.widget.*;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Playback from the list, through the screen with AudioService playing for real. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Prefix of every action, extra and preference name.
   */
  private static final String P = "com.belvotor.lagublackpinklengkap.";
  /**
   * Flattened title/uri pairs, so a title's row is its array index / 2, e.g. "Chorus" at 4 is row
   * 2.
   */
  private static final String[] ASSETS = {"Intro", "intro.ogg", "Melody", "melody.ogg",
      "Chorus", "chorus.ogg", "Outro", "outro.ogg"};
  private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing,
      STOPPED = AudioService.PlaybackState.Stopped;
  private AppHost host;
  private Audio482495 a;
  private AudioService s;
  private final List<String> played = new ArrayList<>();   // title at each TRACK_CHANGED

  /** Starts the app; given title/uri pairs, over a saved playlist of those tracks. */
  private void start(Intent intent, String... tracks) {
    if (tracks.length > 0) {
      String items = "";
      for (int i = 0; i < tracks.length; i += 2) {
        // Builds e.g. {"title":"Intro","uri":"intro.ogg"} and joins the items with commas.
        items += (i > 0 ? "," : "") + "{\"title\":\"" + tracks[i] + "\",\"uri\":\"" + tracks[i + 1] + "\"}";
      }
      File f = RuntimeEnvironment.getApplication().getFileStreamPath("Audio482495_playlist.json");
      f.getParentFile().mkdirs();
      try {
        Files.write(f.toPath(), ("{\"playlistId\":\"Audio482495/playlist_0\",\"items\":[" + items + "]}").getBytes());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      f.setLastModified(System.currentTimeMillis() - 60000);
    }
    host = new AppHost();
    s = host.service(AudioService.class);
    IntentFilter filter = new IntentFilter(P + "broadcast.TRACK_CHANGED");
    // Added because the app's broadcasts are matched with the default category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(s).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        // Reads the title when the broadcast arrives, so `played` keeps the order in which tracks
        // changed.
        played.add(s.getCurrentTitle());
      }
    }, filter);
    a = host.launch(intent != null ? intent : new Intent(Intent.ACTION_MAIN));
  }
  private View row(int i) { return AppHost.row(a, i); }
  private void tap(int i) { row(i).performClick(); host.pump(); }
  private void click(int id) { a.findViewById(id).performClick(); host.pump(); }
  private void menu(int id) { shadowOf(a).clickMenuItem(id); host.pump(); }
  /**
   * Runs every main-looper task that falls due within the given milliseconds, including position
   * updates and the paused-time blink.
   */
  private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); host.pump(); }
  private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
  private boolean shown(int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }
  private SeekBar seek() { return a.findViewById(R.id.seekbar); }
  private boolean checked(int id) {
    // Builds a new menu and runs both create and prepare, so the check states reflect the current
    // modes as onPrepareOptionsMenu sets them.
    Menu m = new MenuBuilder(a);
    a.onCreateOptionsMenu(m);
    a.onPrepareOptionsMenu(m);
    return m.findItem(id).isChecked();
  }
  private String pref(String key) { return a.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null); }
  /**
   * Reads the EXTRA_TEXT of the next started activity, which is the share intent.
   */
  private String shared() { return shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT); }
  private String toast() { return ShadowToast.getTextOfLatestToast(); }
  private Playlist other() {
    // A one-track playlist with another id. Giving it to the service makes the screen's list no
    // longer the playing one.
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(a);
    b.id = "Other/playlist_0";
    b.setTracks(new String[] {"outro.ogg"}, new String[] {"Other"}, null, null);
    return b.build();
  }
  private void assertPlaying(String title, int index) {
    assertEquals(PLAYING, s.getState());
    assertEquals(title, text(R.id.track_title));
    assertEquals(index, s.getPlaylist().getCurrentIndex());
    assertTrue(shown(R.id.pause) && !shown(R.id.play));
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow() {
    // Row 1 plays at 0:00 of 0:02, is shown activated, bold and with a full indicator, and moves
    // to 0:01 after one second.
    start(null);
    tap(1);
    assertPlaying("Melody", 1);
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("0:02", text(R.id.time_total));
    assertTrue(seek().isEnabled() && seek().getMax() == AppHost.MEDIA_DURATION);
    TextView title = row(1).findViewById(R.id.row_title);
    assertTrue(row(1).isActivated() && title.getTypeface().getStyle() == Typeface.BOLD);
    assertEquals(1f, row(1).findViewById(R.id.indicator).getAlpha(), 0f);
    assertFalse(row(0).isActivated());
    idle(1000);
    assertEquals("0:01", text(R.id.time_current));
    assertTrue(seek().getProgress() >= 1000);
  }

  @Test
  public void pauseAndPlayResumeTheSameTrackAndThePausedTimeBlinks() {
    start(null);
    tap(1);
    idle(500);
    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, s.getState());
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    // Pausing hides and then shows the time every 500 ms. play resumes within 100 ms of the paused
    // position.
    int at = s.getPosition();
    idle(500);
    assertFalse(shown(R.id.time_current));
    idle(500);
    assertTrue(shown(R.id.time_current));
    click(R.id.play);
    assertPlaying("Melody", 1);
    assertEquals(at, s.getPosition(), 100);
    idle(1500);
    assertTrue(shown(R.id.time_current));
  }

  @Test
  public void prevAndNextMoveThroughTheServicePlaylistOrTheLocalSelection() {
    // The TRACK_CHANGED trace is Melody, Chorus, Melody, Intro. Once another playlist plays, next
    // only moves the local selection, to row 2. The service index stays -1 and no TRACK_CHANGED is
    // sent.
    start(null);
    tap(1);
    click(R.id.next);
    assertPlaying("Chorus", 2);
    click(R.id.prev);
    click(R.id.prev);
    assertPlaying("Intro", 0);
    s.setPlaylist(other());                     // another playlist plays
    click(R.id.next);
    click(R.id.next);
    assertTrue(row(2).isActivated() && !row(0).isActivated());
    assertEquals(-1, s.getPlaylist().getCurrentIndex());
    assertEquals(Arrays.asList("Melody", "Chorus", "Melody", "Intro"), played);
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    start(null);
    tap(0);
    SeekBar bar = seek();
    // Touches 75% of the bar's track. The expected 1500 ms is three quarters of a 2000 ms track,
    // and it shows as "0:01" in whole seconds.
    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
    long now = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, 5, 0));
    host.pump();
    assertEquals(1500, s.getPosition(), 50);
    assertEquals("0:01", text(R.id.time_current));
  }

  @Test
  public void stopMenuStopsPlaybackAndResetsTheControls() {
    start(null);
    // After stop the controls are reset and nothing follows Intro, even three seconds later.
    tap(0);
    idle(1000);
    menu(R.id.stop);
    assertEquals(STOPPED, s.getState());
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, seek().getProgress());
    idle(3000);
    assertEquals(Arrays.asList("Intro"), played);       // nothing plays on
  }

  @Test
  public void shuffleButtonAndMenuAreStoredRecolouredAndSurviveARestart() {
    // The button and the menu both set SHUFFLE. The button changes the icon's colour filter and
    // the preference. After host.launch() the colour, the menu check and the service's mode are
    // still set.
    start(null);
    ImageView icon = a.findViewById(R.id.indicator_shuffle);
    ColorFilter off = icon.getColorFilter();
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", toast());
    assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
    ColorFilter on = icon.getColorFilter();
    assertNotEquals(off, on);
    assertTrue(checked(R.id.shuffle_mode_on));
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", toast());
    assertEquals(off, icon.getColorFilter());
    menu(R.id.shuffle_mode_on);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
    a = host.launch();
    assertEquals(on, ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
    assertTrue(checked(R.id.shuffle_mode_on));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
    menu(R.id.shuffle_mode_off);
    assertTrue(checked(R.id.shuffle_mode_off));
  }

  @Test
  public void repeatButtonCyclesAndMenuSetsTheStoredMode() {
    // The button cycles off, one track, all tracks, off, with one toast per step. The menu's
    // single mode is stored as ONE_TRACK and comes back after a relaunch as the repeat-one icon
    // and the service mode.
    start(null);
    ImageView icon = a.findViewById(R.id.indicator_repeat);
    ColorFilter off = icon.getColorFilter();
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", toast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    assertNotEquals(off, icon.getColorFilter());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", toast());
    assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", toast());
    assertEquals(off, icon.getColorFilter());
    menu(R.id.repeat_mode_single);
    assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
    a = host.launch();
    icon = a.findViewById(R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    assertTrue(checked(R.id.repeat_mode_single));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
  }

  @Test
  public void completionFollowsTheRepeatMode() {
    // Each idle(2100) outlasts a track. ONE_TRACK replays Melody, ALL_TRACKS wraps from Outro to
    // Intro, and OFF stops after Outro.
    start(null, ASSETS);
    menu(R.id.repeat_mode_single);
    tap(1);
    idle(2100);
    assertPlaying("Melody", 1);
    menu(R.id.repeat_mode_all);
    tap(3);
    idle(2100);
    assertPlaying("Intro", 0);
    menu(R.id.repeat_mode_off);
    tap(3);
    idle(2100);
    assertEquals(STOPPED, s.getState());
    assertEquals(Arrays.asList("Melody", "Melody", "Outro", "Intro", "Outro"), played);
  }

  @Test
  public void shufflePlaysEveryTrackOnceInANewOrder() {
    start(null, ASSETS);
    click(R.id.indicator_shuffle);
    String first = "Chorus";
    // With four tracks, four idles end the whole round. `played` must follow shuffledItems, start
    // with the tapped track and hold four distinct titles.
    for (int round = 0; round < 2; round++) {   // the second round starts from the track that ended
      played.clear();
      tap(Arrays.asList(ASSETS).indexOf(first) / 2);
      for (int i = 0; i < 4; i++) idle(2100);
      assertEquals(STOPPED, s.getState());
      List<String> order = new ArrayList<>();
      for (AudioItem item : s.getPlaylist().shuffledItems) order.add(item.title);
      assertEquals(order, played);
      assertEquals(first, played.get(0));
      assertEquals(4, new HashSet<>(played).size());   // every track once
      first = played.get(3);
    }
  }

  @Test
  public void shareSendsTheCurrentTrackOrTheScreenTitleAndRowShareTheRow() {
    // With no track the share text is the screen title, and after a tap it is the title plus the
    // uri. Row 4's context menu Share sends that row's stream instead.
    start(null);
    menu(R.id.share);
    assertEquals("Listening to Music", shared());
    tap(1);
    menu(R.id.share);
    assertEquals("Listening to Melody melody.ogg", shared());
    Menu cm = AppHost.contextMenu(a, 4);
    for (int i = 0; i < cm.size(); i++) {
      if ("Share".contentEquals(cm.getItem(i).getTitle())) a.onContextItemSelected(cm.getItem(i));
    }
    assertEquals("Listening to Stream http://127.0.0.1:8765/stream.ogg", shared());
  }

  @Test
  public void goToCurrentTrackShowsItsToast() {
    start(null);
    menu(R.id.goto_current_track);
    assertEquals("Go to the list to choose a track", toast());
  }

  @Test
  public void anErrorMessageShowsInTheTitleLine() {
    // missing.ogg cannot be played, so the title line shows the error and the play button stays
    // visible.
    start(null, "Missing", "missing.ogg", "Intro", "intro.ogg");
    tap(0);
    assertEquals("Unable to play Missing", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test
  public void autoPlayTrackPlaysThatIndexOnceTheServiceConnects() {
    // The AutoPlayTrack extra plays index 2 as soon as the service connects, with a single
    // TRACK_CHANGED.
    start(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
    assertPlaying("Chorus", 2);
    assertEquals(Arrays.asList("Chorus"), played);
  }

  // ---- rules playback rests on

  @Test
  public void advanceFollowsTheRepeatAndShuffleModes() {
    // Playlist alone, with three tracks. moved() checks both the returned flag and the resulting
    // index after each call.
    Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC, manual = Playlist.AdvanceType.MANUAL;
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
    b.id = "rules";
    b.setTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, null, null, null);
    Playlist p = b.build();
    assertFalse(p.moveToPrevious());                        // no current track
    moved(true, p.advance(auto), p, 0);                     // none current: the first
    moved(false, p.moveToPrevious(), p, 0);                 // no wrap back with OFF
    p.setCurrentIndex(2);
    moved(false, p.advance(auto) || p.advance(manual), p, 2);  // OFF ends after the last
    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    moved(true, p.advance(auto), p, 2);                     // completion repeats the track
    moved(true, p.advance(manual), p, 0);                   // Next still moves on, wrapping
    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    moved(true, p.moveToPrevious(), p, 2);
    moved(true, p.advance(auto), p, 0);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // Shuffling with index 1 current puts items[1] first in the round. The loop then advances
    // through the other two tracks in round order.
    p.setCurrentIndex(1);
    p.shuffle();
    List<AudioItem> round = new ArrayList<>(p.shuffledItems);
    assertSame(p.items.get(1), round.get(0));               // the current track leads the round
    for (int k = 1; k < 3; k++) moved(true, p.advance(auto), p, p.items.indexOf(round.get(k)));
    assertTrue(p.advance(auto));                            // ALL_TRACKS: a new round, not led
    assertNotSame(round.get(2), p.getCurrentItem());        // by the track that just ended
    assertSame(p.shuffledItems.get(0), p.getCurrentItem());
    p.repeatMode = Playlist.RepeatMode.OFF;
    // Makes the last track of the new round current, so OFF has nothing left to play.
    p.setCurrentIndex(p.items.indexOf(p.shuffledItems.get(2)));
    assertFalse(p.advance(auto));                           // OFF ends after the round
  }

  private static void moved(boolean expected, boolean moved, Playlist p, int index) {
    assertEquals(expected, moved);
    assertEquals(index, p.getCurrentIndex());
  }

  /**
   * An Integer value is sent as an int extra and anything else as a String. Sending on the local
   * manager and pumping lets the screen's receivers act before the asserts.
   */
  private void send(String action, String extra, Object value) {
    Intent i = new Intent(P + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
    if (value instanceof Integer) i.putExtra(P + "extra." + extra, (Integer) value);
    else i.putExtra(P + "extra." + extra, (String) value);
    LocalBroadcastManager.getInstance(a).sendBroadcast(i);
    host.pump();
  }

  @Test
  public void stateBroadcastsDriveTheControlsOfThePlayingPlaylistOnly() {
    // A Paused state shows play and blinks the time, and Preparing shows pause again. A position
    // of 1500 shows as 0:01, and empty now-playing text shows "No track". Stopped clears the title
    // and resets the time and the bar.
    start(null);
    tap(1);
    send("STATE_CHANGED", "STATE", "Paused");
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    idle(500);
    assertFalse(shown(R.id.time_current));              // paused: the time blinks
    send("STATE_CHANGED", "STATE", "Preparing");
    assertTrue(shown(R.id.pause) && shown(R.id.time_current));
    assertEquals("Melody", text(R.id.track_title));
    send("POSITION_CHANGED", "SEEK_POSITION", 1500);
    assertEquals("0:01", text(R.id.time_current));
    assertEquals(1500, seek().getProgress());
    send("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "");
    assertEquals("No track", text(R.id.track_title));
    send("ERROR", "ERROR_MESSAGE", "Broken");
    assertEquals("Broken", text(R.id.track_title));
    send("STATE_CHANGED", "STATE", "Stopped");
    assertTrue(shown(R.id.play) && !shown(R.id.pause));
    assertEquals("", text(R.id.track_title));           // a real title is cleared on stop
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, seek().getProgress());
    s.setPlaylist(other());
    // Once the service plays another playlist, the screen ignores its broadcasts, so the empty
    // title stays.
    send("ERROR", "ERROR_MESSAGE", "Elsewhere");        // another playlist's news is ignored
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void positionAndDurationAreMinusOneWithoutAPreparedTrack() {
    // Before any track is prepared, and again after OFF stops at the end of Outro, position and
    // duration are -1, and seekTo leaves the time and the bar at zero.
    start(null, ASSETS);
    assertEquals(-1, s.getPosition());
    assertEquals(-1, s.getDuration());
    assertEquals("0:00", text(R.id.time_total));
    assertEquals("No track", text(R.id.track_title));
    tap(3);
    idle(2100);                                         // Outro ends: OFF stops after it
    assertEquals(STOPPED, s.getState());
    assertEquals(-1, s.getPosition());
    assertEquals(-1, s.getDuration());
    s.seekTo(500);                                      // ignored without a track
    host.pump();
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, seek().getProgress());
  }
}
