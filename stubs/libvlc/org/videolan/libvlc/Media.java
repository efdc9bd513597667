/*
 * Stand-in for libVLC's Media (see LibVLC.java): it keeps the URI or the path it was given.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;
    private final String path;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
        this.path = null;
    }

    public Media(LibVLC libVLC, String path) {
        this.uri = null;
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }

    /** The player that was handed this media keeps it, so there is nothing to free here. */
    public void release() {
    }

    public static class VideoTrack {
        public enum Orientation { LeftBottom, RightTop }

        public final int width, height, sarNum, sarDen;
        /** Null for an upright track. */
        public final Orientation orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, Orientation orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }
}
