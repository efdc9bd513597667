package com.tortetec.gps;

/**
 * One second of a GPS track: whether the fix is valid, and where.
 */
public class NVTKitGPS {
    public final boolean valid;
    public final double latitude;
    public final double longitude;

    public NVTKitGPS(boolean valid, double latitude, double longitude) {
        this.valid = valid;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
