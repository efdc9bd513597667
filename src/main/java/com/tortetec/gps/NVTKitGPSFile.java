package com.tortetec.gps;

import java.util.HashMap;

/**
 * A GPS file reply: its status, format and the list of NVTKitGPS points, by name.
 */
public class NVTKitGPSFile extends HashMap<String, Object> {
}
