/*
 * Stand-in for libVLC's event type (see LibVLC.java): an event is only its type.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
