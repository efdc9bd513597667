package com.tortetec.util;

/**
 * One file on the camera, as its file list reply gives it.
 */
public class FileItem {
    public String NAME;
    public String FPATH;
    public String SIZE;
    public String TIMECODE;
    public String TIME;
    public String ATTR;

    public FileItem() {
    }

    public FileItem(String NAME, String FPATH, String SIZE, String TIMECODE, String TIME, String ATTR) {
        this.NAME = NAME;
        this.FPATH = FPATH;
        this.SIZE = SIZE;
        this.TIMECODE = TIMECODE;
        this.TIME = TIME;
        this.ATTR = ATTR;
    }
}
