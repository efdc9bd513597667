/*
 * Holds what one parse of a camera reply yielded; each field stays null until a parser sets it, so
 * a caller must check the field it needs. As DeviceCommandsTest shows, a reply with one Cmd fills
 * cmd, status, value and string, a reply with several Cmd elements fills deviceStatusMap and
 * leaves status null, and a LIST reply fills fileItemList, SSID and PASSPHRASE.
 */
package com.tortetec.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * What the parsers read from one camera reply.
 */
public class ParseResult {
    private String cmd;
    private String status;
    private String value;
    private String string;
    /**
     * Raw map; in the tests its keys are the Cmd texts and its values the Status text that follows
     * each.
     */
    private Map deviceStatusMap;
    /**
     * Files in the order the reply lists them.
     */
    private ArrayList<FileItem> fileItemList;
    private ArrayList<String> recIndexList;
    private ArrayList<String> recInfoList;
    /**
     * The camera's Wi-Fi name and passphrase, read from the SSID and PASSPHRASE elements of a LIST
     * reply.
     */
    private String SSID;
    private String PASSPHRASE;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public Map getDeviceStatusMap() {
        return deviceStatusMap;
    }

    public void setDeviceStatusMap(Map deviceStatusMap) {
        this.deviceStatusMap = deviceStatusMap;
    }

    public ArrayList<FileItem> getFileItemList() {
        return fileItemList;
    }

    public void setFileItemList(ArrayList<FileItem> fileItemList) {
        this.fileItemList = fileItemList;
    }

    public void setRecIndexList(ArrayList<String> recIndexList) {
        this.recIndexList = recIndexList;
    }

    public void setRecInfoList(ArrayList<String> recInfoList) {
        this.recInfoList = recInfoList;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getPASSPHRASE() {
        return PASSPHRASE;
    }

    public void setPASSPHRASE(String PASSPHRASE) {
        this.PASSPHRASE = PASSPHRASE;
    }
}
