package com.dorvavex.umarsanyi;

/**
 * One entry of an AudioCacheMap: whether the file is on storage, what is happening to it, the
 * name of its file in the cache directory and the playback progress.
 */
public class CacheItem {
    public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A fresh item with nothing set, for keys a map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
