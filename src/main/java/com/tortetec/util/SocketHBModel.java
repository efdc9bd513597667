package com.tortetec.util;

/**
 * Told when a heartbeat cannot be sent on the notify socket.
 */
public interface SocketHBModel {
    void onHBReturn();
}
