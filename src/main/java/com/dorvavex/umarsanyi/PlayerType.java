package com.dorvavex.umarsanyi;

/**
 * How tracks reach the player: streamed from their URL or played from the offline cache.
 */
public enum PlayerType {
    STREAM,
    CACHED
}
