package com.tortetec;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's hotspot state (WifiManager's hidden getWifiApState), which Robolectric does not let
 * a run set: 11 is off, 13 is on.
 */
@Implements(WifiManager.class)
public class ShadowHotspot extends ShadowWifiManager {
    public static int apState = 11;

    @Implementation
    protected int getWifiApState() {
        return apState;
    }
}
