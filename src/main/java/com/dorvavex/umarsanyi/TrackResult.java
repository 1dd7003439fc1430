package com.dorvavex.umarsanyi;

/** A live stream's statistics, as SHOUTcast's 7.html page gives them. */
public class TrackResult {
    private static final TrackResult EMPTY = new TrackResult();

    public int online, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;
    String title = "";

    /** The one shared "no data" result; the screen compares it by identity. */
    public static TrackResult empty() {
        return EMPTY;
    }

    /** The stream's song title, "" when none. */
    public String getTitle() {
        return title != null ? title : "";
    }
}
