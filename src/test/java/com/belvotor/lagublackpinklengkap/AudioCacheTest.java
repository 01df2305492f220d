/*
 * Robolectric tests that run the audio cache through the live screen. Each test writes a saved
 * playlist, and sometimes a saved cache map, then launches the activity through AppHost and picks
 * row context-menu entries. It then pumps and checks four things: AudioCacheService's items, the
 * files under external storage, the local broadcasts logged in `seen` and the download
 * notification's text logged in `progress`. A local HttpServer logs every requested name in
 * `requests`. It serves 20 bytes of text/html for names starting "page" and 40000 bytes of
 * audio/mpeg for all other names. For names starting "slow" it first runs `onSlow`, so a test can
 * act while a download is still in flight.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import android.view.Menu;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

import static com.belvotor.lagublackpinklengkap.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the app uses.
     */
    private static final String P = "com.belvotor.lagublackpinklengkap.";
    /**
     * Group ids of the context-menu entries. choose() picks an entry by group id, so these must
     * match the ids the screen gives its menu items.
     */
    private static final int PIN = 11, CACHE = 12, CANCEL = 13, PLAY = 14, RESUME = 15, PAUSE = 16,
            STOP = 17, BEGIN = 18, REMOVE = 19;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds "ACTION:track" strings, with the FILE extra added after ERROR entries.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Filled on the server's handler thread, which is why the list is synchronized.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds "text progress/max" strings read from the download notification.
     */
    private final List<String> progress = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Does nothing unless a test needs to act in the middle of a slow download.
     */
    private Runnable onSlow = () -> { };
    private AppHost host;
    private ActivityController<Audio482495> screen;
    private Audio482495 activity;

    @Before
    public void serve() throws Exception {
        // Clears the static cache state left by an earlier test before anything else starts.
        newProcess();
        // External files are stored under getExternalFilesDir, which needs mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes a free port, so `base` is built from the address the server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", ex -> {
            // The path without its leading slash is the track name, e.g. "/a.mp3" gives "a.mp3".
            String name = ex.getRequestURI().getPath().substring(1);
            requests.add(name);
            if (name.startsWith("slow")) {
                onSlow.run();
            }
            // Every test that checks a downloaded size expects exactly these 40000 bytes.
            byte[] body = new byte[name.startsWith("page") ? 20 : 40000];
            ex.getResponseHeaders().add("Content-Type", name.startsWith("page") ? "text/html" : "audio/mpeg");
            // The declared length lets progress reach its maximum, as in "40000/40000".
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    private static void newProcess() throws Exception {
        // Setting the static cacheMaps field back to null through reflection imitates a fresh
        // process, so the next launch builds its maps from the saved files.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Starts the app on a saved playlist of the server's tracks. */
    private void launch(String... names) throws Exception {
        // clone() only gives an array of the right length; setAll then turns each name into a full
        // URL, e.g. "a.mp3" becomes base + "a.mp3".
        String[] uris = names.clone();
        Arrays.setAll(uris, i -> base + names[i]);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Audio482495/playlist_0";
        b.setTracks(uris, names, null, null);
        new Playlist.FileLoader(b.build()).save(app, "Audio482495_playlist.json");
        host = new AppHost();
        // Listens for the downloader's PROGRESS action plus the seven AudioCache broadcast
        // actions.
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR SAVED LOADED DELETED CANCELLED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        // A broadcast matches only if the filter holds every category the intent carries, so the
        // default category is added here.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps the part after the last dot, e.g. "...AudioCache.broadcast.DELETED"
                // becomes "DELETED".
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                String uri = i.getStringExtra(P + "extra.FROM_URI");
                if (!a.equals("PROGRESS")) {
                    // Gives "DELETED:a.mp3", or "SAVED:" when there is no URI. ERROR entries carry
                    // the file extra so its message text can be searched.
                    seen.add(a + ":" + (uri == null ? "" : uri.substring(base.length()))
                            + (a.equals("ERROR") ? i.getStringExtra(P + "extra.FILE") : ""));
                } else if (cache().isItemTracked(uri)) {  // the service's notification, as updated
                    Bundle n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification).extras;
                    progress.add(n.getString(Notification.EXTRA_TEXT) + " " + n.getInt(Notification.EXTRA_PROGRESS)
                            + "/" + n.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, f);
        screen = host.start(new Intent(Intent.ACTION_MAIN));
        activity = screen.get();
    }

    /** The row's context menu choice, as the user picks it. */
    private void choose(int row, int group) {
        // Asserts that the first entry in the requested group is handled; the test fails if the
        // row has no such group.
        Menu menu = AppHost.contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        fail("no group " + group);
    }

    private AudioCacheService cache() { return host.service(AudioCacheService.class); }

    private CacheItem item(String name) { return cache().getCacheItem(base + name); }

    /** A cache map as an earlier run left it: entries of {track, pinned, status, file on storage}. */
    private AudioCacheMap saved(String file, Object... entries) throws Exception {
        // Entries come in groups of four. Each one stores the fixed value 1234, which later tests
        // read back as the item's value.
        AudioCacheMap map = new AudioCacheMap(100, null);
        for (int i = 0; i < entries.length; i += 4) {
            String uri = base + entries[i];
            File copy = new File(app.getExternalFilesDir(null), "audio_cache/" + entries[i]);
            copy.getParentFile().mkdirs();
            // Writes the file only when the fourth field is true, so an entry can point at a file
            // that does not exist.
            if ((Boolean) entries[i + 3]) {
                Files.write(copy.toPath(), new byte[10]);
            }
            map.setPath(uri, copy.getPath());
            map.setFlag(uri, (Boolean) entries[i + 1]);
            map.setValueStatus(uri, 1234, (CacheItem.CacheStatus) entries[i + 2]);
        }
        // With a null file name the map stays in memory only, for merge() tests.
        if (file != null) {
            map.save(app, file);
        }
        return map;
    }

    private AudioCacheMap read(String file) throws Exception { return AudioCacheMap.load(app, file, 100, null); }

    private void start(String action, String key, String value) {
        // Sends one start command with a single string extra, then pumps until the service is
        // idle.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + key, value));
        host.pump();
    }

    @Test
    public void pinDownloadsWithProgressAndPlaysTheCopyButHtmlIsRefused() throws Exception {
        launch("a.mp3", "page.mp3");
        choose(0, PIN);
        host.pump();
        CacheItem a = item("a.mp3");
        assertTrue(a.pinned);
        assertEquals(DOWNLOADED, a.status);
        File file = new File(a.path);
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals(40000, file.length());
        assertEquals(Collections.singletonList(a.fileName + " 40000/40000"), progress);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(base + "a.mp3", player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        // Cleared so that only the broadcasts of the second pin are checked.
        seen.clear();
        choose(1, PIN);
        host.pump();
        // An html answer is refused: the item ends in ERROR, unpinned and with no file, and the
        // player stays on a.mp3.
        assertEquals(ERROR, item("page.mp3").status);
        assertFalse(item("page.mp3").pinned);
        assertFalse(new File(item("page.mp3").path).exists());
        assertTrue(seen.toString(), seen.toString().contains("unacceptable content type text/html"));
        assertEquals(base + "a.mp3", player.getCurrentItem().uri);
    }

    @Test
    public void cacheDownloadsWithoutPlayingAndCancelStopsQueuedAndRunningDownloads() throws Exception {
        launch("a.mp3", "b.mp3", "slow.mp3");
        choose(0, CACHE);
        host.pump();
        assertTrue(new File(item("a.mp3").path).exists());
        assertEquals(DOWNLOADED, item("a.mp3").status);
        assertNotEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        // While slow.mp3 downloads, the user caches b.mp3 and cancels both; Android hands the new
        // start commands to the downloader while its worker is busy.
        onSlow = () -> {
            choose(1, CACHE);
            choose(1, CANCEL);
            choose(2, CANCEL);
            Intent next;
            // These commands are passed straight to onStartCommand with start id 100, so they act
            // while the server is still answering slow.mp3.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                host.service(FileDownloader.class).onStartCommand(next, 0, 100);
            }
        };
        choose(2, CACHE);
        host.pump();
        assertEquals(CANCELLED, item("slow.mp3").status);
        assertEquals(CANCELLED, item("b.mp3").status);
        assertFalse(new File(item("slow.mp3").path).exists());
        assertFalse(new File(item("b.mp3").path).exists());
        // b.mp3 is never requested, because its cancel arrived while it was still queued.
        assertEquals(Arrays.asList("a.mp3", "slow.mp3"), requests);
    }

    @Test
    public void removeDeletesTheFileAndUnpinsAndGoToBeginningResetsThePosition() throws Exception {
        // a.mp3 is pinned and present with value 1234. BEGIN sets the value to 0, and REMOVE
        // deletes the file, unpins the item, sets it to READY and broadcasts DELETED.
        saved("audio_cache.dat", "a.mp3", true, DOWNLOADED, true);
        launch("a.mp3");
        assertEquals(1234, item("a.mp3").value);
        choose(0, BEGIN);
        host.pump();
        assertEquals(0, item("a.mp3").value);
        File file = new File(item("a.mp3").path);
        assertTrue(file.exists());
        choose(0, REMOVE);
        host.pump();
        assertFalse(file.exists());
        assertFalse(item("a.mp3").pinned);
        assertEquals(READY, item("a.mp3").status);
        assertTrue(seen.toString(), seen.contains("DELETED:a.mp3"));
    }

    @Test
    public void playResumePauseAndStopActOnThePlayingPlaylist() throws Exception {
        launch("a.mp3", "b.mp3");
        AudioService player = host.service(AudioService.class);
        // Each step is {row, group}. The trace expects the state and playlist index after each
        // step, e.g. STOP on row 1 leaves Stopped:1.
        int[][] steps = {{1, PLAY}, {1, PAUSE}, {1, RESUME}, {1, STOP}, {0, PLAY}};
        String got = "";
        for (int[] step : steps) {
            choose(step[0], step[1]);
            host.pump();
            got += player.getState() + ":" + player.getPlaylist().getCurrentIndex() + " ";
        }
        assertEquals("Playing:1 Paused:1 Playing:1 Stopped:1 Playing:0 ", got);
    }

    @Test
    public void mapIsSavedWhenChangedAndComesBackWithTheScreenCacheMergedIn() throws Exception {
        // The screen's own cache file is merged into the main map when the app launches. After
        // that merge the file is gone and old.mp3 is still pinned. A relaunch after newProcess
        // restores both entries from audio_cache.dat.
        saved("Audio482495_cache.dat", "old.mp3", true, DOWNLOADED, true);
        launch("a.mp3", "old.mp3");
        assertFalse(app.getFileStreamPath("Audio482495_cache.dat").exists());
        assertTrue(item("old.mp3").pinned);
        choose(0, CACHE);
        host.pump();
        AudioCacheMap file = read("audio_cache.dat");
        assertTrue(file.isPresent(base + "a.mp3") && file.isPresent(base + "old.mp3"));
        newProcess();  // the app starts again
        launch("a.mp3", "old.mp3");
        assertTrue(item("a.mp3").pinned && item("old.mp3").pinned);
        assertEquals(DOWNLOADED, item("a.mp3").status);
    }

    @Test
    public void downloadMadeForAnotherCacheFileIsRecordedThere() throws Exception {
        launch("a.mp3");
        String path = new File(cache().getCacheDirectory(), "other_a.mp3").getPath();
        // A download started straight on FileDownloader with another cache file name is recorded
        // only in that file: pinned, DOWNLOADED and at the given path. The service's own map does
        // not track it, but DOWNLOADED is still broadcast.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "a.mp3")
                .putExtra(P + "extra.TO_PATH", path)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "Other_cache.dat"));
        host.pump();
        AudioCacheMap other = read("Other_cache.dat");
        assertTrue(other.getItem(base + "a.mp3").pinned);
        assertEquals(DOWNLOADED, other.getStatus(base + "a.mp3"));
        assertEquals(path, other.getPath(base + "a.mp3"));
        assertFalse(cache().isItemTracked(base + "a.mp3"));
        assertTrue(seen.contains("DOWNLOADED:a.mp3"));
    }

    @Test
    public void cacheSyncFollowsTheFilesAndThePlayerAndRedraws() throws Exception {
        // On launch, gone.mp3 (pinned, but with no file) becomes unpinned, kept.mp3 (file present)
        // becomes pinned, and b.mp3 saved as PLAYING comes back as STOPPED.
        saved("audio_cache.dat", "gone.mp3", true, DOWNLOADED, false, "kept.mp3", false, DOWNLOADED, true,
                "b.mp3", false, PLAYING, false);
        launch("gone.mp3", "kept.mp3", "b.mp3");
        assertFalse(item("gone.mp3").pinned);
        assertTrue(item("kept.mp3").pinned);
        assertEquals(STOPPED, item("b.mp3").status);
        choose(2, PLAY);
        host.pump();
        // Held in an array so the anonymous observer can change it.
        int[] redraws = {0};
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // After kept.mp3's file is deleted and the screen resumes, the item is unpinned, b.mp3
        // shows STREAMING because it is playing, and the list redraws.
        new File(item("kept.mp3").path).delete();
        screen.pause().stop().start().resume();  // the user leaves and comes back
        host.pump();
        assertFalse(item("kept.mp3").pinned);
        assertEquals(STREAMING, item("b.mp3").status);
        assertTrue(redraws[0] > 0);
    }

    @Test
    public void startIntentsDownloadDeleteSaveAndLoad() throws Exception {
        launch("a.mp3");
        start("DOWNLOAD", "FROM_URI", base + "a.mp3");
        assertEquals(DOWNLOADED, item("a.mp3").status);
        File file = new File(item("a.mp3").path);
        assertTrue(file.exists());
        // DELETE removes the file and unpins the item, so the SAVE_CACHE copy below records a.mp3
        // as READY.
        start("DELETE", "FROM_URI", base + "a.mp3");
        assertFalse(file.exists());
        assertFalse(item("a.mp3").pinned);
        start("SAVE_CACHE", "FILENAME", "copy.dat");
        assertEquals(READY, read("copy.dat").getStatus(base + "a.mp3"));
        // LOAD_CACHE reads a map written after launch, which brings in z.mp3. SAVED and LOADED
        // carry no URI, so they are logged as "SAVED:" and "LOADED:".
        saved("audio_cache.dat", "z.mp3", true, DOWNLOADED, true);
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(item("z.mp3").pinned);
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("SAVED:", "LOADED:")));
    }

    @Test
    public void duplicatesAndPresentFilesAreNotFetchedAgainAndNothingGoesWithoutNetwork() throws Exception {
        // Pinning, caching, a DOWNLOAD intent and caching again on a.mp3 cause only one request
        // and an ALREADY_IN_CACHE broadcast.
        launch("a.mp3", "b.mp3");
        choose(0, PIN);
        choose(0, CACHE);
        start("DOWNLOAD", "FROM_URI", base + "a.mp3");
        choose(0, CACHE);
        host.pump();
        assertEquals(Collections.singletonList("a.mp3"), requests);
        assertTrue(seen.toString(), seen.contains("ALREADY_IN_CACHE:a.mp3"));
        // With no active network, caching b.mp3 makes no request and leaves b.mp3 absent, and
        // a.mp3's file is still present after REMOVE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        choose(1, CACHE);
        choose(0, REMOVE);
        host.pump();
        assertEquals(Collections.singletonList("a.mp3"), requests);
        assertFalse(cache().isItemPresent(base + "b.mp3"));
        assertTrue(new File(item("a.mp3").path).exists());
        // No download runs, so the download notification is gone.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void mergeKeepsTheLaterOrPinnedEntryAndSavesOnlyWhenChanged() throws Exception {
        AudioCacheMap screenCache = saved(null, "y.mp3", false, ERROR, false);
        // The 5 ms pauses order the three maps in time. The main cache's y.mp3 entry is later than
        // the screen's, and the x.mp3 merged into the screen's map is later than the main cache's
        // x.mp3.
        Thread.sleep(5);
        saved("audio_cache.dat", "x.mp3", false, READY, true, "y.mp3", true, DOWNLOADED, true);
        Thread.sleep(5);
        screenCache.merge(saved(null, "x.mp3", true, DOWNLOADED, true));
        screenCache.save(app, "Audio482495_cache.dat");
        launch("x.mp3", "y.mp3");
        assertTrue(item("x.mp3").pinned);  // the screen's entry is the later one
        assertEquals(DOWNLOADED, item("x.mp3").status);
        assertTrue(item("y.mp3").pinned);  // the main cache's entry is the later one
        assertEquals(DOWNLOADED, item("y.mp3").status);
        File file = app.getFileStreamPath("audio_cache.dat");
        assertTrue(file.delete());
        // With ONLY_IF_CHANGED, the first save after the launch merge writes the file. The second
        // save, with nothing changed, writes nothing.
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        app.startService(save);
        host.pump();
        assertTrue("merged map saved", file.exists());
        assertTrue(file.delete());
        app.startService(save);
        host.pump();
        assertFalse("nothing changed", file.exists());
    }
}
