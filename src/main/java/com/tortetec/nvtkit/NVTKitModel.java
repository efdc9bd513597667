package com.tortetec.nvtkit;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.tortetec.util.Util;

/**
 * The kit's front: camera commands go to DeviceCommands, the live stream to VideoEngine.
 */
public final class NVTKitModel {

    // Set by the notify socket: status 9 allows recording, 10 forbids it.
    public static boolean isRecAble = false;
    public static boolean isMacHotSpotAble = false;

    public static String changeMode(int mode) {
        return DeviceCommands.sendCommand3001(mode);
    }

    public static String recordStart() {
        return DeviceCommands.setRecording("1");
    }

    public static String recordStop() {
        return DeviceCommands.setRecording("0");
    }

    public static String devHeartBeat() {
        return DeviceCommands.getStatusCode();
    }

    /**
     * Opens the notify socket and plays the camera's RTSP live stream in textureView.
     */
    public static void videoPlayForLiveView(Context context, FrameLayout frame, Handler handler,
                                            TextureView textureView, View.OnLayoutChangeListener layoutListener) {
        new VideoEngine(context);
        DeviceCommands.setHandler(handler);
        DeviceCommands.startHeartbeat();
        VideoEngine.startPlayer("rtsp://" + Util.getDeciceIP() + "/xxx.mov", frame, true, handler,
                null, textureView, layoutListener);
    }

    public static void videoStop() {
        VideoEngine.stopPlayer();
    }

    public static void updateVideoSurfaces() {
        VideoEngine.updateVideoLayout();
    }

    public static void closeNotifySocket() {
        DeviceCommands.stopHeartbeat();
    }
}
