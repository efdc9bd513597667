package com.tortetec.util;

import android.os.Environment;

import java.io.File;
import java.util.regex.Pattern;

/**
 * The camera address the kit talks to, the folder for device list files, and text matching.
 */
public class Util {

    /**
     * The phone joins the camera's own Wi-Fi, where the camera is the access point at this address.
     */
    private static String deviceIP = "192.168.1.254";

    public static String device_list_path = Environment.getExternalStorageDirectory().getPath() + "/canLiDe/device_list/";

    public static String getDeciceIP() {
        return deviceIP;
    }

    public static void setDeciceIP(String ip) {
        deviceIP = ip;
    }

    public static void checkLocalFolder() {
        File folder = new File(device_list_path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * True when word stands in text as a whole word: where word begins or ends with a letter or
     * digit, no letter or digit may touch it on that side. "rtsp" is in "rtsp://" but not in
     * "rtsps://"; "-256" is in "&lt;Status&gt;-256&lt;/Status&gt;".
     */
    public static boolean isContainExactWord(String text, String word) {
        if (text == null || word == null || word.isEmpty()) {
            return false;
        }
        String regex = (isWordChar(word.charAt(0)) ? "(?<!\\w)" : "") + Pattern.quote(word)
                + (isWordChar(word.charAt(word.length() - 1)) ? "(?!\\w)" : "");
        return Pattern.compile(regex).matcher(text).find();
    }

    /** The same letters, digits and underscore as the regex class \w. */
    private static boolean isWordChar(char c) {
        return c < 128 && (Character.isLetterOrDigit(c) || c == '_');
    }
}
