package com.tortetec.nvtkit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.tortetec.Host;
import com.tortetec.util.Util;

import dashcam.CameraStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LogcatMonitorTest {
    private static final String DOWN = "1:BRC_LEVEL_DOWN";
    /**
     * Paths.get throws NullPointerException when the variable is unset, so no test in this class
     * can even be built without it.
     */
    private final Path log = Paths.get(System.getenv("LOGCAT_FILE"));

    @After
    public void tearDown() {
        // The engine is reached through static members, so its player must be stopped or it
        // carries into the next test.
        VideoEngine.stopPlayer();
    }

    /** Keeps a dropped frame in the log, as the player writes one at each late frame. */
    private boolean dropFrame() {
        try {
            // Files.write with no options truncates, so the log holds one line after each call
            // instead of growing.
            Files.write(log, "V/VLC: dropping frame (late)\n".getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returning true lets this sit first in an && inside Host.await, writing a fresh line each
        // time the condition is evaluated.
        return true;
    }

    @Test
    public void troubleScansUseTheRetryBudgetThenReplay() throws Exception {
        // A leftover dropped frame from an earlier run would break the first phase, which expects
        // zero level-downs.
        Files.deleteIfExists(log);
        Context context = RuntimeEnvironment.getApplication();
        Host.Messages handler = new Host.Messages();
        List<String> sent = handler.sent;
        try (CameraStandIn camera = new CameraStandIn("127.0.0.7")) {
            Util.setDeciceIP("127.0.0.7");
            new VideoEngine(context);
            VideoEngine.startPlayer("rtsp://127.0.0.7/xxx.mov", new FrameLayout(context), true, handler, null,
                    new TextureView(context), (v, l, t, r, b, ol, ot, or, ob) -> { });
            // Swapped in after startPlayer so that play records "replay"; nothing else adds that
            // string, so its count is the number of replays.
            VideoEngine.mediaPlayer = new MediaPlayer(null) {
                @Override
                public void play() {
                    sent.add("replay");
                }
            };
            Host.await(() -> sent.contains("1:BRC_LEVEL_UP"));
            assertEquals(0, Collections.frequency(sent, DOWN));

            Host.await(() -> dropFrame() && sent.contains("replay"));
            // Only messages before the first replay are counted: if "replay" sits at index 20, the
            // level-downs among indexes 0 to 19 must be exactly 12.
            assertEquals(12, Collections.frequency(sent.subList(0, sent.indexOf("replay")), DOWN));
            assertEquals(DeviceCommands.defaultRetries, DeviceCommands.maxRetries);

            // Without a heartbeat answer, scans with dropped frames count no trouble.
            camera.close();
            // Baseline, so the wait below needs five level-downs beyond those already sent.
            int downs = Collections.frequency(sent, DOWN);
            Host.await(() -> dropFrame() && Collections.frequency(sent, DOWN) >= downs + 5);
            assertEquals(DeviceCommands.defaultRetries, DeviceCommands.maxRetries);
            // Closing the camera a second time at the end of the try block closes already closed
            // server sockets, which has no effect.
            assertEquals(1, Collections.frequency(sent, "replay"));
        }
    }
}
