package com.tortetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tortetec.nvtkit.NVTKitModel;
import com.tortetec.nvtkit.VideoEngine;
import com.tortetec.util.Util;

import dashcam.CameraStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.videolan.libvlc.MediaPlayer;

/**
 * Starts the app in its host (see README): Robolectric launches VideoActivity with the camera
 * stand-in on loopback and the phone's hotspot off, runs it until live view plays, prints what
 * the camera and the player got, saves a picture of the screen and stops. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspot.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("127.0.0.2")) {
            Util.setDeciceIP("127.0.0.2");
            ShadowHotspot.apState = 11;
            ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
            Host.await(() -> VideoEngine.isPlaying() && camera.notifyConnections() == 1);
            Host.await(() -> VideoEngine.getPlayer().getVLCVout().getWindowWidth() > 0);

            System.out.println("Camera stand-in got:");
            for (String request : camera.requests()) {
                System.out.println("  " + request);
            }
            MediaPlayer player = VideoEngine.getPlayer();
            System.out.println("Player: media " + player.getMedia().getUri() + ", playing " + player.isPlaying());

            View screen = controller.get().getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/live-view.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/live-view.png");

            controller.pause().stop().destroy();
            NVTKitModel.closeNotifySocket();
        }
    }
}
