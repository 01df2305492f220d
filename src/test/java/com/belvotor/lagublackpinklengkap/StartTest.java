package com.belvotor.lagublackpinklengkap;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        assertEquals(Audio482495.class.getName(), host.launcherClassName());
        Audio482495 activity = host.launch();

        RecyclerView list = activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals(Arrays.asList("Intro", "Melody", "Chorus", "Outro", "Stream", "Live radio"),
                titles);
        // The list came through the manager, which saved what it expanded.
        assertEquals(PlaylistStatus.SAVED, Audio482495_PlaylistManager.getStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio482495_playlist.json").exists());
    }
}
