/*
 * Stand-in for libVLC's video output (see LibVLC.java): it keeps the view it draws into, whether
 * that view is attached and the window size it was told.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

public class IVLCVout {
    private View videoView;
    private boolean attached;
    private int windowWidth, windowHeight;

    public void setVideoView(TextureView view) {
        videoView = view;
    }

    public void setVideoView(SurfaceView view) {
        videoView = view;
    }

    public void attachViews() {
        attached = videoView != null;
    }

    public void detachViews() {
        attached = false;
    }

    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public View getVideoView() {
        return videoView;
    }

    public boolean areViewsAttached() {
        return attached;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }
}
