package com.tortetec.util;

import java.util.ArrayList;

/**
 * Told, off the main thread, what a scan of the hotspot's clients found.
 */
public interface FinishScanListener {
    void onFinishScan(ArrayList<ClientScanResult> clients);

    /** The IP of the client with the MAC that was looked for, or null when none has it. */
    void onDeviceConnect(String device_ip);
}
