/*
 * Relays LibVLC player events to VideoEngine.handler as what-1 messages whose object is the event
 * type. End of media also rewinds the player to position 0, and every other event type is ignored.
 */
package com.tortetec.nvtkit;

import android.os.Message;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

final class PlayerEventListener implements MediaPlayer.EventListener {

    PlayerEventListener() {
    }

    /**
     * Same dispatch as onEvent, taking an already typed event.
     */
    private static void handleEvent(MediaPlayer.Event event) {
        switch (event.type) {
                case MediaPlayer.Event.EndReached:
                    VideoEngine.mediaPlayer.setPosition(0);
                    Message msgEndReached = VideoEngine.handler.obtainMessage(1, MediaPlayer.Event.EndReached);
                    VideoEngine.handler.sendMessage(msgEndReached);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    Message msgPositionChanged = VideoEngine.handler.obtainMessage(1, MediaPlayer.Event.PositionChanged);
                    VideoEngine.handler.sendMessage(msgPositionChanged);
                    break;
                default:
                    break;
            }
    }

    @Override
    public final void onEvent(VLCEvent event) {
        // The event is cast to MediaPlayer.Event, so only player events may be passed in;
        // VideoEngine.handler must already be set by startPlayer.
        switch (((MediaPlayer.Event) event).type) {
                case MediaPlayer.Event.EndReached:
                    VideoEngine.mediaPlayer.setPosition(0);
                    // The int type constant is boxed into the message's obj field.
                    Message msgEndReached = VideoEngine.handler.obtainMessage(1, MediaPlayer.Event.EndReached);
                    VideoEngine.handler.sendMessage(msgEndReached);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    Message msgPositionChanged = VideoEngine.handler.obtainMessage(1, MediaPlayer.Event.PositionChanged);
                    VideoEngine.handler.sendMessage(msgPositionChanged);
                    break;
                default:
                    break;
            }
    }
}
