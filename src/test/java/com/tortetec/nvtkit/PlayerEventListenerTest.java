/*
 * Starts the video engine on a local file path with a recording handler, then calls the stub
 * player's listener directly with an end event and a position event. The handler must receive
 * "1:reSize" first, then each event's type in order. The position, set to 0.5 beforehand, must end
 * at 0.
 */
package com.tortetec.nvtkit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tortetec.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerEventListenerTest {
    @After
    public void tearDown() {
        VideoEngine.stopPlayer();
    }

    @Test
    public void endAndPositionEventsReachTheHandler() {
        Context context = RuntimeEnvironment.getApplication();
        Host.Messages handler = new Host.Messages();
        new VideoEngine(context);
        VideoEngine.startPlayer("/sdcard/a.mov", new FrameLayout(context), false, handler, null,
                new TextureView(context), (v, l, t, r, b, ol, ot, or, ob) -> { });
        MediaPlayer player = VideoEngine.getPlayer();
        // A nonzero start makes the reset to 0 asserted below observable.
        player.setPosition(0.5f);

        player.getEventListener().onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached));
        player.getEventListener().onEvent(new MediaPlayer.Event(MediaPlayer.Event.PositionChanged));
        assertEquals(0f, player.getPosition(), 0f);
        // "1:reSize" comes from startPlayer itself, before any event is delivered.
        assertEquals(Arrays.asList("1:reSize", "1:" + MediaPlayer.Event.EndReached, "1:" + MediaPlayer.Event.PositionChanged),
                handler.sent);
    }
}
