package com.melvenex.thecopyme.models;

/**
 * One item of the cloud clipboard as the list shows it. For files, content is the download URI
 * and extra the file name.
 */
public class ClipboardBox {

    private String content;
    private String device;
    private String dateTime;
    private DataType type;
    private String extra;

    public ClipboardBox(String content, String device, String dateTime, DataType type, String extra) {
        this.content = content;
        this.device = device;
        this.dateTime = dateTime;
        this.type = type;
        this.extra = extra;
    }

    public String getContent() {
        return content;
    }

    public String getDevice() {
        return device;
    }

    public String getDateTime() {
        return dateTime;
    }

    public DataType getType() {
        return type;
    }

    public String getExtra() {
        return extra;
    }
}
