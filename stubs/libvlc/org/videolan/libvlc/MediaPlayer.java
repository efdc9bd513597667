/*
 * Stand-in for libVLC's MediaPlayer (see LibVLC.java). It plays nothing: it keeps its media,
 * listener, scale, aspect ratio, position, whether it is playing and whether it was released. It
 * has no video track until a run gives it one with setCurrentVideoTrack, as a decoder would.
 */
package org.videolan.libvlc;

public class MediaPlayer {
    private final IVLCVout vout = new IVLCVout();
    private Media media;
    private EventListener listener;
    private Media.VideoTrack videoTrack;
    private String aspectRatio;
    private float scale;
    private float position;
    private boolean playing;
    private boolean released;

    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public EventListener getEventListener() {
        return listener;
    }

    public void play() {
        playing = media != null;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        released = true;
    }

    public boolean isReleased() {
        return released;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public float getPosition() {
        return position;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setCurrentVideoTrack(Media.VideoTrack track) {
        videoTrack = track;
    }

    public Media.VideoTrack getCurrentVideoTrack() {
        return videoTrack;
    }

    public static class Event extends VLCEvent {
        public static final int EndReached = 1;
        public static final int PositionChanged = 2;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }
}
