package com.tortetec.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The phone's hotspot: its state, and the clients that joined it.
 */
public class WifiAPUtil {
    private static final String TAG = "WifiAPUtil";

    /** Where the kernel lists the clients it has seen; a run can point it at a file of its own. */
    public static String arpTablePath = "/proc/net/arp";

    /** In the order of WifiManager's hotspot states 10 to 14. */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    private final WifiManager mWifiManager;

    public WifiAPUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WifiManager keeps its hotspot state hidden, so it is reached by reflection. A state outside
     * 10 to 14, or none at all, is a failure.
     */
    public WIFI_AP_STATE getWifiApState() {
        try {
            int state = (Integer) mWifiManager.getClass().getMethod("getWifiApState").invoke(mWifiManager);
            if (state >= 10 && state <= 14) {
                return WIFI_AP_STATE.values()[state - 10];
            }
        } catch (Exception e) {
            Log.e(TAG, "getWifiApState", e);
        }
        return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
    }

    /**
     * Reads the hotspot's clients off the main thread. With reachableOnly, only complete ARP
     * entries (flag 0x2) are kept. The listener gets the clients, then the IP whose MAC is mac,
     * ignoring case, or null.
     */
    public void checkDeviceConnect(final String mac, final boolean reachableOnly, final FinishScanListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ClientScanResult> clients = new ArrayList<ClientScanResult>();
                String deviceIp = null;
                try (BufferedReader reader = new BufferedReader(new FileReader(arpTablePath))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // IP address, HW type, Flags, HW address, Mask, Device
                        String[] parts = line.trim().split(" +");
                        if (parts.length < 4 || !parts[3].matches("..:..:..:..:..:..")) {
                            continue;
                        }
                        if (reachableOnly && (Integer.decode(parts[2]) & 0x2) == 0) {
                            continue;
                        }
                        clients.add(new ClientScanResult(parts[0], parts[3]));
                        if (parts[3].equalsIgnoreCase(mac)) {
                            deviceIp = parts[0];
                        }
                    }
                } catch (IOException | NumberFormatException e) {
                    Log.e(TAG, "checkDeviceConnect", e);
                }
                listener.onFinishScan(clients);
                listener.onDeviceConnect(deviceIp);
            }
        }).start();
    }
}
