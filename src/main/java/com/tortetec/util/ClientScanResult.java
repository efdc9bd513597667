package com.tortetec.util;

/**
 * One client of the phone's hotspot, as the ARP table lists it.
 */
public class ClientScanResult {
    private final String ipAddr;
    private final String hwAddr;

    public ClientScanResult(String ipAddr, String hwAddr) {
        this.ipAddr = ipAddr;
        this.hwAddr = hwAddr;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public String getHWAddr() {
        return hwAddr;
    }
}
