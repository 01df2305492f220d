/*
 * Checks, through Robolectric and AppHost, that the launcher activity shows the six-track playlist
 * that the playlist manager saved. It also checks that an AspectRatioImageView whose parentView
 * attribute names a view that is not its ancestor measures to its own exact spec.
 */
package com.belvotor.lagublackpinklengkap;

import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheExpandedSamplePlaylist() {
        AppHost host = new AppHost();
        // launch() builds Audio482495 directly, so this first proves that the manifest's
        // MAIN/LAUNCHER entry really is that class.
        assertEquals(Audio482495.class.getName(), host.launcherClassName());
        Audio482495 activity = host.launch();

        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // The titles are read back through the adapter, so they reflect what the list holds rather
        // than what the layout happens to draw.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        // Comparing whole lists checks the order of the tracks as well as their count.
        assertEquals(Arrays.asList("Intro", "Melody", "Chorus", "Outro", "Stream", "Live radio"),
                titles);
        // The list came through the manager, which saved what it expanded.
        assertEquals(PlaylistStatus.SAVED, Audio482495_PlaylistManager.getStatus(activity));
        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where the saved playlist is expected.
        assertTrue(activity.getFileStreamPath("Audio482495_playlist.json").exists());
    }

    @Test
    public void imageWhoseParentViewIsNoAncestorKeepsItsOwnLimits() {
        Audio482495 activity = new AppHost().launch();
        // "@id/recycler" points at the playlist, which is not an ancestor of the image because
        // addContentView places the image beside it in the content frame.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        activity.addContentView(image, new ViewGroup.LayoutParams(48, 48));
        int spec = View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY);
        // With an EXACTLY 48 spec and a widthRatio of 0.5, a measured width of 48 shows that no
        // ratio against the named view was applied.
        image.measure(spec, spec);
        assertEquals(48, image.getMeasuredWidth());
    }
}
