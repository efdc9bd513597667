/*
 * Stand-in for libVLC, a renderer served only as native Android libraries that cannot load on
 * this JVM. It decodes nothing: it keeps what the app tells it so that a run can read it back.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    private final ArrayList<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options;
    }

    /** Holds no native instance, so there is nothing to free. */
    public void release() {
    }

    public String version() {
        return "stand-in, options " + options;
    }
}
