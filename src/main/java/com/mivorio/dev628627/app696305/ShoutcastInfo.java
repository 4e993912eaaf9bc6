package com.mivorio.dev628627.app696305;

/**
 * A SHOUTCAST server's status as its /7.html page reports it: the page's body holds one line
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** The stream status: 0 offline, anything else online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no status page"; callers compare against it with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page; null when the page holds no status line.
     */
    public static ShoutcastInfo parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] values = body.split(",", 7);
        if (values.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (values.length > 6) {
            info.songTitle = values[6].trim();
        }
        return info;
    }
}
