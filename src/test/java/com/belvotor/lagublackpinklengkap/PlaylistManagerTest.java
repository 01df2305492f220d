/*
 * Robolectric tests for the playlist manager service, the activity's playlist list and
 * Playlist.Expander. Each test starts from a receiver registered in listen() that turns every
 * local manager broadcast into a short string in seen, such as "PLAYLIST_NOT_LOADED:STALE", so a
 * test can compare the whole broadcast sequence with one list. AppHost launches the activity and
 * pumps the loopers, which lets the queued service work and broadcast delivery finish before the
 * assertions. saveEarlier writes a playlist file with a chosen modification time, and load starts
 * a LOAD intent for a file name and a maximum age. Together they drive the age check.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the saved playlist file in the app's private files dir, used both by the app and by
     * file(), saveEarlier and loadFile.
     */
    private static final String FILE = "Audio482495_playlist.json";
    /**
     * Prefix of every intent extra key the manager reads or sends: FILENAME, MAX_AGE_MILLISECS,
     * FILES_RES_ID and STATUS.
     */
    private static final String X = "com.belvotor.lagublackpinklengkap.PlaylistManager.extra.";
    /**
     * Actions are built as PFX + "action.X" and broadcasts arrive as PFX + "broadcast.X".
     */
    private static final String PFX = Audio482495_PlaylistManager.getActionPrefix();
    /**
     * 24 * 60 * 60 * 1000 milliseconds, the maximum age most tests pass or rely on.
     */
    private static final long DAY = 86400000L;
    /**
     * Titles after expansion. Against the unexpanded arrays shown for PlainAudio, the "More songs"
     * entry gives way to "Chorus" and "Outro".
     */
    private static final List<String> SAMPLE =
            Arrays.asList("Intro", "Melody", "Chorus", "Outro", "Stream", "Live radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * Broadcasts received so far in arrival order. Tests clear it to ignore what launching the
     * activity sent.
     */
    private final List<String> seen = new ArrayList<>();

    /** An activity whose class name has no "_track_files" array: nothing to expand. */
    public static class PlainAudio extends Audio482495 {
    }

    @Before
    public void listen() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PFX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each test gets a fresh receiver on the application's LocalBroadcastManager, so every
        // broadcast the manager sends through it is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Skips PFX plus the 10 characters of "broadcast.". For example, PFX +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
                // "PLAYLIST_NOT_LOADED:STALE", and a broadcast without STATUS keeps just its name.
                seen.add(i.getAction().substring(PFX.length() + 10) + (s != null ? ":" + s : ""));
            }
        }, filter);
    }

    @Test
    public void nextStartWithinADayShowsTheSavedPlaylistWithStoredModes() throws Exception {
        // One hour old, so inside the one-day limit: the file is loaded rather than expanded.
        saveEarlier(System.currentTimeMillis() - 3600000L);
        // Modes stored in the activity's preferences must end up in the playlist that is saved
        // again after loading.
        app.getSharedPreferences("com.belvotor.lagublackpinklengkap.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio482495 activity = host.launch();
        assertEquals(Arrays.asList("Saved one", "Saved two"), titles(activity));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        Playlist resaved = loadFile();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, resaved.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, resaved.repeatMode);
    }

    @Test
    public void savedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        // Two days old: STALE is reported, then the sample arrays are expanded and the six-item
        // result is saved.
        saveEarlier(System.currentTimeMillis() - 2 * DAY);
        Audio482495 activity = host.launch();
        assertEquals(SAMPLE, titles(activity));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(6, loadFile().size());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheRefreshItem() {
        Audio482495 activity = host.launch();
        // The refresh item's action view is the spinner. It stays expanded from the click until
        // the pumped expansion finishes.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Drops the launch broadcasts so only the refresh round is compared.
        seen.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.pump();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(SAMPLE, titles(activity));
    }

    @Test
    public void leavingSavesTheCurrentTrackAndComingBackReloadsOrExpands() throws Exception {
        ActivityController<Audio482495> c = start(Audio482495.class);
        playRow(c.get(), 1);
        // Pausing and stopping saves the playlist with the playing row as currentIndex and the
        // player state as text.
        c.pause().stop();
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio482495_PlaylistManager.getStatus(app));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()),
                StandardCharsets.UTF_8));
        assertEquals(1, json.getInt("currentIndex"));
        assertEquals("Playing", json.getString("playerState"));

        seen.clear();
        c.restart().resume();
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);

        c.pause().stop();
        host.pump();
        // A manager status of EXPANDED in its own preferences makes the next start expand again
        // instead of loading the file.
        app.getSharedPreferences("com.belvotor.lagublackpinklengkap.Audio482495.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        seen.clear();
        c.restart().resume();
        host.pump();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(SAMPLE, titles(c.get()));
    }

    @Test
    public void withNothingToExpandTheArraysAreShownAndPlayed() {
        // PlainAudio has no "_track_files" array: the five raw titles are listed, no refresh item
        // exists, nothing is broadcast or saved, and playback still works from the arrays.
        Audio482495 activity = start(PlainAudio.class).get();
        assertEquals(Arrays.asList("Intro", "Melody", "More songs", "Stream", "Live radio"),
                titles(activity));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(new ArrayList<String>(), seen);
        assertFalse(file().exists());
        playRow(activity, 1);
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Melody", service.getPlaylist().getCurrentItem().title);
    }

    /**
     * The service gets a new Playlist object after both refresh and restart, yet stays on row 3,
     * "Outro", and keeps playing.
     */
    @Test
    public void runningServiceStaysOnItsTrackWhenTheSamePlaylistComesBack() {
        ActivityController<Audio482495> c = start(Audio482495.class);
        playRow(c.get(), 3);
        AudioService service = host.service(AudioService.class);
        Playlist before = service.getPlaylist();
        shadowOf(c.get()).clickMenuItem(R.id.refresh);
        host.pump();
        assertNotSame(before, service.getPlaylist());
        assertPlaying(service, 3, "Outro");

        before = service.getPlaylist();
        c.pause().stop();
        host.pump();
        c.restart().resume();
        host.pump();
        assertNotSame(before, service.getPlaylist());
        assertPlaying(service, 3, "Outro");
    }

    @Test
    public void maxAgeZeroDisablesTheCheckAndAFutureFileTimeIsStale() throws Exception {
        long now = System.currentTimeMillis();
        // Each row holds file time, max age and expected broadcast. A max age of 0 skips the check
        // in both directions. With the check on, a file dated an hour in the future counts as
        // stale, just as a two-day-old one does.
        Object[][] cases = {
                {now - 3600000L, DAY, "PLAYLIST_LOADED"},
                {now - 2 * DAY, DAY, "PLAYLIST_NOT_LOADED:STALE"},
                {now - 2 * DAY, 0L, "PLAYLIST_LOADED"},
                {now + 3600000L, DAY, "PLAYLIST_NOT_LOADED:STALE"},
                {now + 3600000L, 0L, "PLAYLIST_LOADED"}};
        for (Object[] k : cases) {
            // Rewriting the file each round resets its modification time before the LOAD intent is
            // sent.
            saveEarlier((Long) k[0]);
            seen.clear();
            load(FILE, (Long) k[1]);
            assertEquals("file time " + ((Long) k[0] - now) + ", max " + k[1],
                    Arrays.asList((String) k[2]), seen);
        }
    }

    @Test
    public void aMissingFileIsNotFoundAndAnUnreadableOneAnError() throws Exception {
        // No file exists yet, so the first load reports NOT_FOUND.
        load(FILE, DAY);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio482495_PlaylistManager.getStatus(app));
        // Malformed JSON gives ERROR_LOADING as a not-loaded broadcast, while an empty file name
        // gives an ERROR broadcast with the same status.
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write("{not json".getBytes(StandardCharsets.UTF_8));
        }
        load(FILE, DAY);
        load("", DAY);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND",
                "PLAYLIST_NOT_LOADED:ERROR_LOADING", "ERROR:ERROR_LOADING"), seen);
    }

    @Test
    public void cancelStopsTheLoadAndExpansionTheManagerHolds() throws Exception {
        saveEarlier(System.currentTimeMillis());
        Audio482495_PlaylistManager manager = host.service(Audio482495_PlaylistManager.class);
        // Pausing the manager's worker looper keeps LOAD and EXPAND queued, so the CANCEL sent
        // directly through onStartCommand arrives before either runs.
        Looper worker = AppHost.workerLooper(manager);
        shadowOf(worker).pause();
        // The manager holds a current playlist before the queued work runs.
        Audio482495_PlaylistManager.setCurrentPlaylist(loadFile());
        manager.onStartCommand(loadIntent(FILE, 0L), 0, 1);
        manager.onStartCommand(new Intent(PFX + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio482495_track_files), 0, 2);
        manager.onStartCommand(new Intent(PFX + "action.CANCEL"), 0, 3);
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // Idling the main looper delivers the broadcasts the worker queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), seen);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // The status ends as CANCELLED_EXPANDING, the outcome of the last queued job, and the
        // service stops itself once the queue is empty.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio482495_PlaylistManager.getStatus(app));
    }

    @Test
    public void expanderReplacesAnM3uEntryByItsTracks() throws Exception {
        // Port 0 makes the local server take a free port, which is read back to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Expander expander = new Playlist.Expander("id", "T");
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A request for /cancel cancels the expander while it is mid-expansion, and /gone
            // answers 404. Every path otherwise returns the same M3U body.
            if (path.startsWith("/cancel")) {
                expander.cancel();
            }
            // "song.ogg" takes the title "First" from its EXTINF line, the blank line yields no
            // entry, and "../top.ogg" has no EXTINF, so its file name becomes its title.
            byte[] body = "#EXTM3U\r\n#EXTINF:5,First\r\nsong.ogg\r\n\r\n../top.ogg\r\n"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Playlist p = expander.expand(new String[] {"intro.ogg", base + "/a/list.m3u?x=1",
                    base + "/b/live.m3u"}, new String[] {"Intro", "Remote", "Radio"},
                    new String[] {"d0", "d1", "d2"}, new String[] {"audio", "audio", "live"}).build();
            assertEquals(Playlist.Expander.State.EXPANDED, expander.state);
            List<String> got = new ArrayList<>();
            for (AudioItem i : p.items) {
                got.add(i.title + "|" + i.uri + "|" + i.description + "|" + i.track);
            }
            // Entries resolve against the list URL without its query: base/a/list.m3u?x=1 plus
            // "../top.ogg" gives base/top.ogg. Expanded entries keep the parent's description, the
            // "audio" type becomes STREAM and "live" stays LIVE.
            assertEquals(Arrays.asList("Intro|intro.ogg|d0|AUDIO",
                    "First|" + base + "/a/song.ogg|d1|STREAM", "top.ogg|" + base + "/top.ogg|d1|STREAM",
                    "First|" + base + "/b/song.ogg|d2|LIVE", "top.ogg|" + base + "/top.ogg|d2|LIVE"), got);

            Playlist.Expander failing = new Playlist.Expander("id", "T");
            // A 404 on any list makes build() return null and leaves the expander in ERROR, even
            // with null titles, descriptions and types.
            assertNull(failing.expand(new String[] {base + "/gone.m3u?", "intro.ogg"}, null, null,
                    null).build());
            assertEquals(Playlist.Expander.State.ERROR, failing.state);

            p = expander.expand(new String[] {base + "/cancel.m3u", "intro.ogg"}, null, null, null).build();
            assertEquals(Playlist.Expander.State.CANCELLED, expander.state);
            // After a cancel mid-expansion the result still has two items, the same count as the
            // input array.
            assertEquals(2, p.size());
        } finally {
            server.stop(0);
        }
    }

    private <T extends Audio482495> ActivityController<T> start(Class<T> cls) {
        // setup() takes the activity through create, start and resume with an explicit MAIN intent
        // naming the class. The pump then lets the manager's load or expansion finish.
        ActivityController<T> c = Robolectric.buildActivity(cls,
                new Intent(Intent.ACTION_MAIN).setClassName(app, cls.getName())).setup();
        host.pump();
        return c;
    }

    private void playRow(Audio482495 activity, int row) {
        // The click starts playback of that row through the service, and the pump lets it finish.
        AppHost.row(activity, row).performClick();
        host.pump();
    }

    private static void assertPlaying(AudioService service, int index, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, service.getPlaylist().getCurrentItem().title);
    }

    private static List<String> titles(Audio482495 activity) {
        // Reads titles from the RecyclerView adapter, so it shows what the list displays, not the
        // file's contents.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private File file() {
        return app.getFileStreamPath(FILE);
    }

    /** A playlist the app saved earlier, with its file time set to lastModified. */
    private void saveEarlier(long lastModified) throws Exception {
        // Writes the two-track "Saved one"/"Saved two" playlist through the same FileLoader the
        // app uses.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Audio482495/playlist_0";
        b.setTracks(new String[] {"intro.ogg", "melody.ogg"}, new String[] {"Saved one", "Saved two"},
                null, null);
        new Playlist.FileLoader(b.build()).save(app, FILE);
        // The manager's age check reads this modification time, so it must be set after saving.
        assertTrue(file().setLastModified(lastModified));
    }

    private Playlist loadFile() throws Exception {
        Playlist.FileLoader loader = new Playlist.FileLoader();
        loader.load(app, FILE);
        // Reads the file back independently of the manager, to check what was saved.
        return new Playlist(loader, app);
    }

    private Intent loadIntent(String name, long maxAge) {
        // An explicit intent to the manager service. maxAge is sent as a long, and 0 turns the age
        // check off.
        return new Intent(PFX + "action.LOAD", null, app, Audio482495_PlaylistManager.class)
                .putExtra(X + "FILENAME", name).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private void load(String name, long maxAge) {
        // startService alone only queues the work. The pump runs it and delivers its broadcasts
        // into seen.
        app.startService(loadIntent(name, maxAge));
        host.pump();
    }
}
