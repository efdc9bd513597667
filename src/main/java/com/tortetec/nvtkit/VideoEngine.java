/*
 * Drives one LibVLC player held entirely in static fields, so every caller shares it. startPlayer
 * releases any earlier player, builds a new one on the TextureView or SurfaceView it is given,
 * then loads the URL and plays it. The handler passed in receives "reSize", bitrate and
 * player-event messages. updateVideoLayout sizes the video output to the window of the stored
 * Context, which must be an Activity, and applies the aspect mode. The playing flag is shared with
 * LogcatMonitor, which runs only while it is true and calls notifyBitrateLevel and replay from its
 * own thread.
 */
package com.tortetec.nvtkit;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortetec.util.Util;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public final class VideoEngine {
    private static String TAG = "VideoEngine";

    /**
     * One of the six constants below; a value outside 0 to 5 matches no case in the layout
     * switches.
     */
    private static int aspectMode = VideoEngine.ASPECT_ORIGINAL;

    private static final int ASPECT_ORIGINAL = 0;
    private static final int ASPECT_FIT_SCREEN = 1;
    private static final int ASPECT_FIT_VIDEO = 2;
    private static final int ASPECT_16_9 = 3;
    private static final int ASPECT_4_3 = 4;
    private static final int ASPECT_FILL = 5;

    private static FrameLayout container = null;
    private static SurfaceView surfaceView = null;
    private static TextureView textureView = null;
    private static SurfaceHolder surfaceHolder;

    static {
        // Created only for its side effect; needs a Looper on the class-loading thread.
        new Handler();
    }

    /**
     * Non-null once startPlayer has created it; stopPlayer and startPlayer test it to tell whether
     * a player exists.
     */
    private static LibVLC libVlc = null;
    static MediaPlayer mediaPlayer = null;
    private static Context context;
    private static final Handler nullHandler = null;
    /**
     * Set by startPlayer; PlayerEventListener and notifyBitrateLevel post through it, so they need
     * startPlayer to have run.
     */
    static Handler handler;

    private static String lastUrl;

    private static View.OnLayoutChangeListener layoutListener;
    private static int reserved1, reserved2, reserved3, reserved4, reserved5, reserved6;

    public static boolean playing = false;
    private static int  delayMs = 300;
    /**
     * Set when a URL contains "rtsp" and never cleared in this class, so later calls keep it true.
     */
    private static boolean rtspEnabled = false;
    private static MediaPlayer.EventListener eventListener = new PlayerEventListener();

    /**
     * Every instance overwrites the one static context used by startPlayer and updateVideoLayout.
     */
    public VideoEngine(Context context) {
        super();
        this.context = context;
    }

    public static MediaPlayer getPlayer() {
       return mediaPlayer;
    }

    public static void setDelayMs(int delayMs) {
        VideoEngine.delayMs = delayMs;
    }

    /**
     * Sets scale and aspect ratio for a screen of sw by sh, with the same rules as the switch in
     * updateVideoLayout.
     */
    private static void applyAspectMode(int sw, int sh) {
        switch (aspectMode) {
            case ASPECT_ORIGINAL:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case ASPECT_FIT_SCREEN:
            case ASPECT_FIT_VIDEO: {
                final org.videolan.libvlc.Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                if (vtrack == null)
                    break;
                final boolean videoSwapped = vtrack.orientation == org.videolan.libvlc.Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == org.videolan.libvlc.Media.VideoTrack.Orientation.RightTop;
                if (aspectMode == ASPECT_FIT_SCREEN) {
                    int vw = vtrack.width;
                    int vh = vtrack.height;
                    if (videoSwapped) {
                        vw = vtrack.height;
                        vh = vtrack.width;
                    }
                    // Corrects the width for non-square pixels; for example, 720 wide with a 16:15
                    // ratio becomes 720 * 16 / 15 = 768.
                    if (vtrack.sarNum != vtrack.sarDen)
                        vw = vw * vtrack.sarNum / vtrack.sarDen;

                    float ar = vw / (float) vh;
                    float dar = sw / (float) sh;

                    float scale;
                    if (dar >= ar)
                        scale = sw / (float) vw; /* horizontal */
                    else
                        scale = sh / (float) vh; /* vertical */
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(!videoSwapped ? ""+sw+":"+sh
                            : ""+sh+":"+sw);
                }
                break;
            }
            case ASPECT_16_9:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case ASPECT_4_3:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case ASPECT_FILL:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Stops and frees any previous player, then builds a new LibVLC and MediaPlayer on every call.
     * hd must not be null, because messages are sent through it right away.
     */
    public static void startPlayer(String url, FrameLayout vg, boolean isRtsp,
                                   Handler hd, SurfaceView sv, TextureView tv, View.OnLayoutChangeListener listener){

        Log.e("VideoEngine", "createPlayer");
        // Stopping first detaches the views from the old player before it is released.
        stopPlayer();
        if (libVlc != null) {
            mediaPlayer.release();
            libVlc.release();
        }
        playing = false;
        handler = hd;

        if(Util.isContainExactWord(url, "rtsp")) {
            rtspEnabled = true;
        }

        // The logcat monitor is started only when the caller asks for RTSP and the flag is set.
        // This is also the only path here that marks playback as running. The flag is set first,
        // as the monitor ends at once while it is false.
        if(isRtsp && rtspEnabled){
            playing = true;
            DeviceCommands.startLogcatMonitor();
        }


        final ArrayList<String> args = new ArrayList<>();
        libVlc = new LibVLC(context, args);
        Log.e("VideoEngine", "mLibVLC.version : " + libVlc.version());
        mediaPlayer = new MediaPlayer(libVlc);

        container = vg;
        container.addOnLayoutChangeListener(listener);
        surfaceView = sv;
        textureView = tv;

        // The resize request is posted before any view is attached to the new player.
        Message msgReSize = handler.obtainMessage(1, "reSize");
        handler.sendMessage(msgReSize);


        final IVLCVout vlcVout = mediaPlayer.getVLCVout();

        // The TextureView is used when both views are given.
        if(textureView != null) {
            vlcVout.setVideoView(textureView);
        } else {
            vlcVout.setVideoView(surfaceView);
        }
        vlcVout.attachViews();
        Media media;

         // Text with "://" is parsed as a URI; anything else is passed as a plain path.
         if( Util.isContainExactWord(url, "://")) {
            media = new Media(libVlc, Uri.parse(url));
        } else {
            media = new Media(libVlc, url);
        }

        mediaPlayer.setMedia(media);
        mediaPlayer.setEventListener(eventListener);
        // The local Media reference is released once the player has been given it.
        media.release();
        mediaPlayer.play();

    }

    /**
     * false posts "BRC_LEVEL_DOWN" and true posts "BRC_LEVEL_UP"; LogcatMonitor calls this once
     * per log check.
     */
    public static void notifyBitrateLevel( boolean up) {
        if(!up) {
            Message msgBitrateDown = handler.obtainMessage(1, "BRC_LEVEL_DOWN");
            handler.sendMessage(msgBitrateDown);
        } else {
            Message msgBitrateUp = handler.obtainMessage(1, "BRC_LEVEL_UP");
            handler.sendMessage(msgBitrateUp);
        }
    }

    /**
     * Clears playing while the logcat monitor is restarted, then sets it again. It blocks the
     * caller for 60 ms first.
     */
    public static void restartStream() {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
            playing = false;
            DeviceCommands.startLogcatMonitor();
            playing = true;
    }

    /**
     * Stores the mode, then reapplies the layout at once, so startPlayer must have run and the
     * context must be an Activity.
     */
    public static void setAspectMode(int aspectMode) {
        VideoEngine.aspectMode = aspectMode;
        updateVideoLayout();
    }

    private static void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    /**
     * Does nothing before the first startPlayer; the player and LibVLC are kept, to be released by
     * the next startPlayer.
     */
    public static void stopPlayer() {
        if(libVlc != null) {
            playing = false;
            mediaPlayer.stop();
            final IVLCVout vlcOut = mediaPlayer.getVLCVout();
            vlcOut.detachViews();
        }
    }

    /**
     * Restarts the current media from a stop; LogcatMonitor calls this when its retries run out.
     */
    public static void replay() {
        mediaPlayer.stop();
        mediaPlayer.play();
    }

    public static boolean isPlaying() {
        return playing;
    }


    private static LibVLC getLibVlc() {
        return libVlc;
    }

    private static boolean isRtspEnabled() {
        return rtspEnabled;
    }


    public static int getDelayMs() {
        return delayMs;
    }


    /**
     * Needs an Activity context and a started player, since it reads the window size, the player's
     * vout and the container.
     */
    public static void updateVideoLayout() {


        int sw = ((Activity) context).getWindow().getDecorView().getWidth();
        int sh = ((Activity) context).getWindow().getDecorView().getHeight();

        // sanity check
        if (sw * sh == 0) {
            // A zero width or height, as before the decor view is laid out, makes the product 0
            // and skips the update.
            Log.e(TAG, "Invalid surface size");
            return;
        }
        // The vout is told the full window size before the aspect rules below use the same
        // numbers.
        mediaPlayer.getVLCVout().setWindowSize(sw, sh);

        ViewGroup.LayoutParams lp;
        if(textureView != null) {
            lp = textureView.getLayoutParams();
        } else {
            lp = surfaceView.getLayoutParams();
        }
        // This runs during layout, and setLayoutParams always requests another one, so a view that
        // already fills its parent is left as it is.
        boolean resize = lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if(resize && textureView != null) {
            textureView.setLayoutParams(lp);
        } else if(resize) {
            surfaceView.setLayoutParams(lp);
        }


        // The container gets the same treatment, again only when it is not yet MATCH_PARENT both
        // ways.
        lp = container.getLayoutParams();
        resize = lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        if(resize)
            container.setLayoutParams(lp);

        switch (aspectMode) {
            case ASPECT_ORIGINAL:
                // Scale 0 lets LibVLC fit the video to the window with no forced ratio.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case ASPECT_FIT_SCREEN:
            case ASPECT_FIT_VIDEO: {
                final org.videolan.libvlc.Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                // Without a current video track the method ends with scale and ratio unchanged.
                if (vtrack == null)
                    return;
                // These two orientations swap width and height in the calculations below.
                final boolean videoSwapped = vtrack.orientation == org.videolan.libvlc.Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == org.videolan.libvlc.Media.VideoTrack.Orientation.RightTop;
                if (aspectMode == ASPECT_FIT_SCREEN) {
                    int vw = vtrack.width;
                    int vh = vtrack.height;
                    if (videoSwapped) {
                        vw = vtrack.height;
                        vh = vtrack.width;
                    }
                    if (vtrack.sarNum != vtrack.sarDen)
                        vw = vw * vtrack.sarNum / vtrack.sarDen;

                    float ar = vw / (float) vh;
                    float dar = sw / (float) sh;

                    float scale;
                    // Example: a 1920x1080 window (dar 1.78) and a 640x480 track (ar 1.33) take
                    // the horizontal branch, with scale 1920 / 640 = 3.0, so the picture is 1440
                    // tall.
                    if (dar >= ar)
                        scale = sw / (float) vw; /* horizontal */
                    else
                        scale = sh / (float) vh; /* vertical */
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    mediaPlayer.setScale(0);
                    // For a 1920x1080 window this is "1920:1080", or "1080:1920" for a swapped
                    // track.
                    mediaPlayer.setAspectRatio(!videoSwapped ? ""+sw+":"+sh
                            : ""+sh+":"+sw);
                }
                break;
            }
            case ASPECT_16_9:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case ASPECT_4_3:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case ASPECT_FILL:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }

    }

}
