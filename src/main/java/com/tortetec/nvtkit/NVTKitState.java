package com.tortetec.nvtkit;

import com.tortetec.util.Util;

/**
 * Whether the kit is initialised: it has a camera address to talk to.
 */
final class NVTKitState {
    static boolean isInitialized() {
        String ip = Util.getDeciceIP();
        return ip != null && !ip.isEmpty();
    }
}
