package com.belvotor.lagublackpinklengkap;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void tappingARowPlaysIt() {
        AppHost host = new AppHost();
        try { System.out.println("fd=" + org.robolectric.RuntimeEnvironment.getApplication().getAssets().openFd("melody.ogg").getLength()); } catch (Exception e) { e.printStackTrace(System.out); }
        Audio482495 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0); list.layout(0, 0, 720, 1000);
        list.getChildAt(1).performClick();
        host.pump();
        TextView title = activity.findViewById(R.id.track_title);
        System.out.println("title=" + title.getText() + " state=" + host.service(AudioService.class).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        host.pump();
        System.out.println("time=" + ((TextView) activity.findViewById(R.id.time_current)).getText()
            + " total=" + ((TextView) activity.findViewById(R.id.time_total)).getText()
            + " seek=" + ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        host.pump();
        System.out.println("after: title=" + title.getText() + " idx=" + host.service(AudioService.class).getPlaylist().getCurrentIndex());
    }
}
