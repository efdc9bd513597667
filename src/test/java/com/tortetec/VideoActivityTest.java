package com.tortetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tortetec.canLiDe.R;
import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.nvtkit.VideoEngine;
import com.tortetec.util.Util;
import com.tortetec.util.WifiAPUtil;

import dashcam.CameraStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspot.class)
public class VideoActivityTest {
    private CameraStandIn camera;
    private ActivityController<VideoActivity> controller;

    /** Opens the screen with the camera stand-in at ip (none when ip is null) and the hotspot in apState. */
    private VideoActivity open(String ip, int apState) throws Exception {
        // With ip null, Util's device IP is left as the test set it before the call.
        if (ip != null) {
            camera = new CameraStandIn(ip);
            Util.setDeciceIP(ip);
        }
        // Set before the build, since the activity reads the hotspot state while starting.
        ShadowHotspot.apState = apState;
        // setup() runs create through resume, so the startup work is already queued when open
        // returns.
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        return controller.get();
    }

    /** Waits for what the screen queued on its command thread, then lets about a second of frames run. */
    private static void settle(VideoActivity activity) throws Exception {
        // get() blocks until the empty task has run on single.
        activity.single.submit(() -> { }).get();
        // 100 steps of 10 ms give the main looper one second of time, so posted messages and
        // delayed runnables due in that second run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @After
    public void tearDown() throws Exception {
        NVTKitModel.closeNotifySocket();
        NVTKitModel.videoStop();
        if (controller != null) {
            controller.destroy();
        }
        if (camera != null) {
            camera.close();
        }
        Thread.sleep(200);
    }

    @Test
    public void hotspotOffStartsLiveViewFromTheCamera() throws Exception {
        VideoActivity activity = open("127.0.0.2", 11);
        // The dialog shown most recently is the loading dialog the screen opened while starting.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // One notify connection plus a playing player means both halves of videoPlayForLiveView
        // have run.
        Host.await(() -> camera.notifyConnections() == 1 && VideoEngine.isPlaying());
        settle(activity);
        assertTrue(camera.requests().contains("/?custom=1&cmd=3001&par=1"));
        assertEquals(1, camera.mode());
        MediaPlayer player = VideoEngine.getPlayer();
        assertEquals("rtsp://127.0.0.2/xxx.mov", player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        assertSame(activity.findViewById(R.id.mSurfaceView), player.getVLCVout().getVideoView());
        assertFalse(loading.isShowing());
    }

    @Test
    public void noLiveViewWhenTheCameraDoesNotAnswer() throws Exception {
        Util.setDeciceIP("127.0.0.3");
        VideoActivity activity = open(null, 11);
        settle(activity);
        assertFalse(VideoEngine.isPlaying());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hotspotOnFindsTheCameraByItsMac() throws Exception {
        File arp = File.createTempFile("arp", ".txt");
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.9        0x1         0x2         00:11:22:33:44:55     *        wlan0\n"
                + "127.0.0.4        0x1         0x2         aa:bb:cc:dd:ee:ff     *        wlan0\n").getBytes());
        WifiAPUtil.arpTablePath = arp.getPath();
        // With no IP set, the address can come only from the ARP lookup.
        Util.setDeciceIP(null);
        camera = new CameraStandIn("127.0.0.4");
        // The MAC the screen looks for among the hotspot's clients.
        RuntimeEnvironment.getApplication().getSharedPreferences("device_info", 0)
                .edit().putString("device_mac", "AA:BB:CC:DD:EE:FF").commit();

        // 13 is the hotspot on.
        open(null, 13);
        Host.await(() -> VideoEngine.isPlaying());
        assertEquals("127.0.0.4", Util.getDeciceIP());
        assertTrue(camera.requests().contains("/?custom=1&cmd=3001&par=1"));
        assertEquals("rtsp://127.0.0.4/xxx.mov", VideoEngine.getPlayer().getMedia().getUri().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void hotspotWithoutTheCameraStartsNothingAndClosesTheDialog() throws Exception {
        VideoActivity activity = open("127.0.0.4", 13);
        Dialog loading = ShadowDialog.getLatestDialog();
        settle(activity);
        assertFalse(loading.isShowing()); // no MAC saved

        RuntimeEnvironment.getApplication().getSharedPreferences("device_info", 0)
                .edit().putString("device_mac", "AA:BB:CC:DD:EE:FF").commit();
        // An empty ARP table yields no clients, so onDeviceConnect gets null.
        File arp = File.createTempFile("arp", ".txt");
        WifiAPUtil.arpTablePath = arp.getPath();
        // Pausing then resuming reruns the startup, which shows the dialog again.
        controller.pause().resume();
        assertTrue(loading.isShowing());
        Host.await(() -> !loading.isShowing()); // the MAC is no hotspot client

        Files.write(arp.toPath(), "127.0.0.3        0x1         0x2         aa:bb:cc:dd:ee:ff     *        wlan0\n".getBytes());
        controller.pause().resume();
        assertTrue(loading.isShowing());
        Host.await(() -> !loading.isShowing()); // the client at 127.0.0.3 does not answer
        assertEquals("127.0.0.3", Util.getDeciceIP());

        // getWifiApState maps 12 to values()[12 - 10], WIFI_AP_STATE_ENABLING.
        ShadowHotspot.apState = 12; // the hotspot is still starting
        controller.pause().resume();
        settle(activity);
        assertFalse(loading.isShowing());
        assertFalse(VideoEngine.isPlaying());
        assertTrue(camera.requests().isEmpty());
    }

    @Test
    public void recordButtonTogglesRecordingOnTheCamera() throws Exception {
        VideoActivity activity = open("127.0.0.2", 11);
        Host.await(() -> VideoEngine.isPlaying());
        View record = activity.findViewById(R.id.button_record);
        MediaPlayer first = VideoEngine.getPlayer();

        // Starting to record releases the first player, sends cmd 2001 with par 1 and plays a new
        // player that fills the 320-pixel-wide surface.
        record.performClick();
        settle(activity);
        assertTrue(first.isReleased());
        assertTrue(camera.requests().contains("/?custom=1&cmd=2001&par=1"));
        assertTrue(activity.isRecording);
        assertTrue(camera.recording());
        assertTrue(VideoEngine.getPlayer().isPlaying());
        assertEquals(320, activity.findViewById(R.id.mSurfaceView).getWidth());

        record.performClick();
        settle(activity);
        assertTrue(camera.requests().contains("/?custom=1&cmd=2001&par=0"));
        assertFalse(activity.isRecording);

        camera.close();
        record.performClick();
        settle(activity);
        assertFalse(activity.isRecording);
    }

    @Test
    public void pauseHidesRecordAndStopsStreamAndNotifySocketUntilResume() throws Exception {
        VideoActivity activity = open("127.0.0.2", 11);
        Host.await(() -> camera.notifyConnections() == 1 && VideoEngine.isPlaying());
        // Pausing hides the record button, stops the player, detaches its views and drops the
        // notify connection.
        controller.pause();
        settle(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.button_record).getVisibility());
        assertFalse(VideoEngine.getPlayer().isPlaying());
        assertFalse(VideoEngine.getPlayer().getVLCVout().areViewsAttached());
        Host.await(() -> camera.notifyConnections() == 0);

        controller.resume();
        Host.await(() -> camera.notifyConnections() == 1 && VideoEngine.isPlaying());
        settle(activity);
        // One mode change at the first start and one on resume.
        assertEquals(2, camera.requests().stream().filter("/?custom=1&cmd=3001&par=1"::equals).count());
        assertTrue(VideoEngine.getPlayer().isPlaying());
        assertEquals("rtsp://127.0.0.2/xxx.mov", VideoEngine.getPlayer().getMedia().getUri().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_record).getVisibility());
    }

    @Test
    public void layoutChangeFitsTheVideoToTheWindow() throws Exception {
        VideoActivity activity = open("127.0.0.2", 11);
        Host.await(() -> VideoEngine.isPlaying());
        MediaPlayer player = VideoEngine.getPlayer();
        Host.await(() -> player.getVLCVout().getWindowWidth() > 0);
        // Window size the VLC output reports once the layout listener has run.
        assertEquals(320, player.getVLCVout().getWindowWidth());
        assertEquals(470, player.getVLCVout().getWindowHeight());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.mSurfaceView).getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.video_surface_frame).getLayoutParams().height);

        // Mode 1 without a decoded track leaves scale 0; with a 1280x720 track the scale is 470 /
        // 720, about 0.653, the window height over the video height.
        VideoEngine.setAspectMode(1); // fit screen, but no track decoded yet
        assertEquals(0f, player.getScale(), 0f);
        player.setCurrentVideoTrack(new Media.VideoTrack(1280, 720, 1, 1, null));
        VideoEngine.setAspectMode(1);
        assertEquals(470f / 720f, player.getScale(), 1e-4);
        assertNull(player.getAspectRatio());
        // Mode 2 sets the window's own ratio, 320:470, and scale 0; a track with LeftBottom
        // orientation swaps it to 470:320.
        VideoEngine.setAspectMode(2);
        assertEquals("320:470", player.getAspectRatio());
        assertEquals(0f, player.getScale(), 0f);
        player.setCurrentVideoTrack(new Media.VideoTrack(1280, 720, 1, 1, Media.VideoTrack.Orientation.LeftBottom));
        VideoEngine.setAspectMode(2);
        assertEquals("470:320", player.getAspectRatio());
        VideoEngine.setAspectMode(3);
        assertEquals("16:9", player.getAspectRatio());
        VideoEngine.setAspectMode(4);
        assertEquals("4:3", player.getAspectRatio());
        // Mode 5 clears the ratio and sets scale 1, and mode 0 sets scale 0.
        VideoEngine.setAspectMode(5);
        assertNull(player.getAspectRatio());
        assertEquals(1f, player.getScale(), 0f);
        VideoEngine.setAspectMode(0);
        assertEquals(0f, player.getScale(), 0f);
    }
}
