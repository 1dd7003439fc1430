package com.dorvavex.umarsanyi;

/** Artist, album and year of a track. */
public class TrackMetadata {
    public String artist, album, year;
}
