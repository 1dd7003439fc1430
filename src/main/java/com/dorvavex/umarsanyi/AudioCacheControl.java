package com.dorvavex.umarsanyi;

/**
 * Implemented by AudioCacheService; holds the listener type for item status changes.
 */
public interface AudioCacheControl {
    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
