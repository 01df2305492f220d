/*
 * Drives the "Track info" context-menu action end to end. Selecting a row shows a progress dialog
 * (id 3); AppHost.pump then runs the background lookup, which removes that dialog and shows the
 * info dialog (id 2). Tags come from three sources: asset files read by readTags, stream URLs
 * registered with the shadow retriever, or a live server's 7.html served on loopback. The fields
 * status, hold and asked are shared with the server thread: they set how it answers, delay its
 * reply, and count its requests. ManagedDialogs makes the activity's managed-dialog map the one
 * that the assertions read.
 */
package com.belvotor.lagublackpinklengkap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import android.view.Menu;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Android's managed dialogs: Robolectric's ShadowActivity keeps its own map, so removeDialog
     * does not dismiss, onPrepareDialog runs only on creation and recreation loses the dialogs.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Robolectric injects the activity that this shadow stands beside.
         */
        @RealObject private Activity real;

        /**
         * direct = true makes the reflector call Activity's own code and not this shadow's
         * overrides; otherwise the calls below would re-enter themselves.
         */
        @ForType(value = Activity.class, direct = true)
        public interface Real {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The real showDialog fills Activity's mManagedDialogs map and runs onCreateDialog and
            // onPrepareDialog just as the platform does.
            return reflector(Real.class, real).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, real).removeDialog(id);
        }

        @Override
        public Dialog getDialogById(int id) {
            // This reads the private map that the real methods keep. It yields null when a dialog
            // id was never shown or has been removed, which is what the tests check to see that
            // the progress dialog is gone.
            SparseArray<?> dialogs = ReflectionHelpers.getField(real, "mManagedDialogs");
            Object md = dialogs == null ? null : dialogs.get(id);
            return md == null ? null : ReflectionHelpers.getField(md, "mDialog");
        }
    }

    /**
     * The expected dialog texts below join their lines with this platform separator.
     */
    private static final String EOL = System.getProperty("line.separator");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final AtomicInteger asked = new AtomicInteger();
    /**
     * Read on the server's thread, so volatile; a test may change it after serve has started.
     */
    private volatile int status = 200;
    /**
     * The server handler awaits this latch before answering. The default count of zero means it
     * does not wait.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;

    @After
    public void stop() {
        // Counting down releases a handler still blocked in await, so the server can stop at the
        // end of the test.
        hold.countDown();
        if (server != null) server.stop(0);
    }

    @Test
    public void assetTrackShowsTheTagsItsFileCarries() throws Exception {
        // Asset sources opened by file descriptor are renamed to readTags' key, and the metadata
        // that readTags registers under that key is then found by the retriever.
        DataSource.setFileDescriptorTransform(TrackInfoTest::readTags);
        Audio482495 a = host.launch();
        select(a, 0);
        // The progress dialog is already up before pump runs the background work.
        assertTrue(shadowOf(a).getDialogById(3).isShowing());
        host.pump();
        assertNull(shadowOf(a).getDialogById(3));
        Dialog d = info(a);
        // The trailing fields are artist, album, year, shoutcast and description; null means that
        // field's views are hidden.
        assertFields(d, "Intro", "Sample Band", "Samples", "2024", null, "A short opening tone");
        close(d);

        // chorus.ogg has only a title: artist, album and year are hidden
        select(a, 2);
        host.pump();
        assertFields(info(a), "Chorus", null, null, null, null, "From the more.m3u playlist");
    }

    @Test
    public void streamTrackShowsItsTags() {
        String url = app.getString(R.string.sample_stream_url);
        // Metadata is keyed by the URL. No title is registered, so "Stream" must come from the
        // playlist entry.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mix");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio482495 a = host.launch();
        select(a, 4);
        host.pump();
        assertFields(info(a), "Stream", "DJ", "Mix", "1999", null, "A track streamed over HTTP");
    }

    @Test
    public void liveTrackShowsTheServersListenerData() throws Exception {
        // Traced from the expected text: values 1, 3, 4, 5 and 6 become current 3, peak 10, max
        // 100, unique 25 and 128 kbps, and value 2 (1) gives "Online". Everything after the sixth
        // comma is the song, with its comma kept and &amp; decoded to &.
        serve("<html><body>3,1,10,100,25,128,Song, with &amp; comma</body></html>");
        Audio482495 a = host.launch();
        select(a, 0);
        host.pump();
        assertEquals(1, asked.get());
        // The song is appended to the entry's title after a blank line.
        assertFields(info(a), "Radio" + EOL + EOL + "Song, with & comma", null, null, null,
                "Online" + EOL + "Listeners: 3 current, 25 unique" + EOL + "Peak listeners: 10" + EOL
                        + "Max listeners: 100" + EOL + "Bitrate: 128 kbps", "On air");
    }

    @Test
    public void anAssetThatCantBeOpenedStillShowsTitleAndDescription() throws Exception {
        // The saved entry names an asset file that can't be opened, replacing the sample playlist
        // on launch.
        savePlaylist("missing.ogg", "audio", "Gone", "Not shipped");
        Audio482495 a = host.launch();
        select(a, 0);
        host.pump();
        assertNull(shadowOf(a).getDialogById(3));
        assertFields(info(a), "Gone", null, null, null, null, "Not shipped");
    }

    @Test
    public void aFailedStreamLookupRemovesTheProgressAndToasts() {
        String url = app.getString(R.string.sample_stream_url);
        // Keying the exception by DataSource makes setDataSource on this URL throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        Audio482495 a = host.launch();
        select(a, 4);
        // This is captured before pump, because afterwards the map no longer holds the progress
        // dialog.
        Dialog progress = shadowOf(a).getDialogById(3);
        host.pump();
        assertFalse(progress.isShowing());
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailingLiveServerShowsNoListenerDataAndABad7HtmlIsNotAskedAgain() throws Exception {
        // The page is valid, but the status set next makes every reply an error until it is
        // changed.
        serve("<html><body>3,1,10,100,25,128,Song</body></html>");
        status = 500;
        Audio482495 a = host.launch();
        // Each round makes one more request: 1, then 2.
        for (int expected : new int[] {1, 2}) {     // a server error is worth asking again
            select(a, 0);
            host.pump();
            assertEquals(expected, asked.get());
            assertFields(info(a), "Radio", null, null, null, null, "On air");
            close(info(a));
        }
        status = 404;                                // no 7.html there: not asked again
        for (int i = 0; i < 2; i++) {
            select(a, 0);
            host.pump();
            // The third round's request got the 404, making asked 3. The fourth round leaves it at
            // 3, so no new request was made.
            assertEquals(3, asked.get());
            assertNull(shadowOf(a).getDialogById(3));
            assertFields(info(a), "Radio", null, null, null, null, "On air");
            close(info(a));
        }
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTask() throws Exception {
        serve("<html><body>3,1,10,100,25,128,Song</body></html>");
        // With a count of one, the server blocks its reply, so the task is still running when the
        // dialog is cancelled.
        hold = new CountDownLatch(1);
        Audio482495 a = host.launch();
        select(a, 0);
        shadowOf(a).getDialogById(3).cancel();
        // Idling runs the cancel handling on the main thread before the server is allowed to
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the server lets the background thread finish, so pump can return.
        hold.countDown();
        host.pump();
        assertEquals(1, asked.get());
        assertNull(shadowOf(a).getDialogById(3));
        // A cancelled task leaves neither the progress dialog nor an info dialog behind.
        assertNull(shadowOf(a).getDialogById(2));
    }

    @Test
    public void theOpenDialogItsFieldsAndScrollComeBackAfterRecreation() throws Exception {
        DataSource.setFileDescriptorTransform(TrackInfoTest::readTags);
        StringBuilder longText = new StringBuilder("Line 0");
        // 120 lines make the text taller than the scroll view, so a scroll to 400 is not clamped.
        for (int i = 1; i < 120; i++) longText.append('\n').append("Line ").append(i);
        // The tags still come from intro.ogg, but the title and description come from this entry.
        // The expected title "First" shows that the playlist's title wins.
        savePlaylist("intro.ogg", "audio", "First", longText.toString());
        ActivityController<Audio482495> c = start();
        select(c.get(), 0);
        host.pump();
        View scroll = info(c.get()).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 400);
        assertEquals(400, scroll.getScrollY());

        // Recreation destroys the activity and builds a new one; the open dialog, its fields and
        // its scroll offset must survive it.
        c.recreate();
        host.pump();
        Dialog d = info(c.get());
        assertFields(d, "First", "Sample Band", "Samples", "2024", null, longText.toString());
        assertEquals(400, d.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void aRequestCutShortByRecreationIsAskedAgain() throws Exception {
        DataSource.setFileDescriptorTransform(TrackInfoTest::readTags);
        ActivityController<Audio482495> c = start();
        select(c.get(), 0);
        // Recreating before pump interrupts the lookup begun by the first activity. The
        // expectations after pump show that the new activity still finishes the job.
        c.recreate();
        host.pump();
        assertNull(shadowOf(c.get()).getDialogById(3));
        assertFields(info(c.get()), "Intro", "Sample Band", "Samples", "2024", null, "A short opening tone");
    }

    private ActivityController<Audio482495> start() {
        return host.start(new Intent(Intent.ACTION_MAIN));
    }

    /** Builds the row's context menu as the app does and picks "Track info". */
    private void select(Audio482495 a, int row) {
        // contextMenu lays the list out and builds the menu that a long press on this row would
        // build.
        Menu menu = AppHost.contextMenu(a, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The entry is matched by its displayed title, so the test does not depend on menu
            // item ids.
            if (app.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
                a.onContextItemSelected(item);
                return;
            }
        }
        fail("no Track info entry");
    }

    private static Dialog info(Audio482495 a) {
        // Id 2 is the info dialog; it must exist and be showing.
        Dialog d = shadowOf(a).getDialogById(2);
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    private static void close(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal posted by the button click run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    /** Each field's text, or null for a field whose heading, line and text are all hidden. */
    private static void assertFields(Dialog d, String title, String... fields) {
        assertEquals(title, ((TextView) d.findViewById(R.id.title_text)).getText().toString());
        // Each name's position matches the order of the varargs fields.
        String[] names = {"artist", "album", "year", "shoutcast", "description"};
        for (int i = 0; i < names.length; i++) {
            int[] ids = new int[3];
            String[] parts = {"_heading", "_line", "_text"};
            for (int p = 0; p < 3; p++) {
                // Views are looked up by resource name, such as "artist_heading", "artist_line"
                // and "artist_text".
                ids[p] = d.getContext().getResources().getIdentifier(names[i] + parts[p], "id",
                        d.getContext().getPackageName());
                // All three views of a field are either VISIBLE or GONE together.
                assertEquals(names[i] + parts[p], fields[i] != null ? View.VISIBLE : View.GONE,
                        d.findViewById(ids[p]).getVisibility());
            }
            if (fields[i] != null) {
                assertEquals(fields[i], ((TextView) d.findViewById(ids[2])).getText().toString());
            }
        }
    }

    /** A live playlist entry on a loopback server whose 7.html the test controls. */
    private void serve(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            asked.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The entry's URI ends in /live, so this shows the app derives /7.html on the same
            // host.
            assertEquals("/7.html", ex.getRequestURI().getPath());
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // A single-entry playlist of type "live" that points at this server.
        savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "live", "Radio", "On air");
    }

    /** The playlist the app saved on an earlier start (see PlaylistManagerTest). */
    private void savePlaylist(String uri, String type, String title, String description) throws Exception {
        // The id and file name match what the app loads on start, so launch reads this playlist
        // instead of the sample one.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Audio482495/playlist_0";
        b.setTracks(new String[] {uri}, new String[] {title}, new String[] {description},
                new String[] {type});
        // Saves under the same file name whose existence the launcher test checks.
        new Playlist.FileLoader(b.build()).save(app, "Audio482495_playlist.json");
    }

    /**
     * Plays the media framework's part for an asset descriptor: reads the Vorbis comments of the
     * file at the offset and hands them to the shadow retriever under the source's name.
     */
    private static String readTags(FileDescriptor fd, long offset) {
        // The offset gives each asset its own key within a shared descriptor.
        String key = "fd@" + offset;
        try {
            // Only the first 16384 bytes from the offset are read; the comment header must lie in
            // that window.
            ByteBuffer buf = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN);
            new FileInputStream(fd).getChannel().read(buf, offset);
            byte[] b = buf.array();
            // After the packet marker, which is 7 bytes, the vendor length follows.
            int i = new String(b, StandardCharsets.ISO_8859_1).indexOf("\3vorbis") + 7;
            // Skips the vendor string: a 4-byte little-endian length, then that many bytes.
            i += 4 + buf.getInt(i);
            int n = buf.getInt(i);
            i += 4;
            for (int k = 0; k < n; k++) {
                int len = buf.getInt(i);
                // Each comment is "NAME=value"; splitting at the first '=' keeps any '=' in the
                // value.
                String[] c = new String(b, i + 4, len, StandardCharsets.UTF_8).split("=", 2);
                i += 4 + len;
                // Names are matched ignoring case, DATE fills the year, and any other name is
                // skipped.
                int id = c[0].equalsIgnoreCase("TITLE") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                        : c[0].equalsIgnoreCase("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                        : c[0].equalsIgnoreCase("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                        : c[0].equalsIgnoreCase("DATE") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
                if (id != -1) ShadowMediaMetadataRetriever.addMetadata(key, id, c[1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return key;
    }
}
