/*
 * Handles one SET_DOWNLOADED intent at a time on the IntentService worker thread. The service is
 * in the foreground from onStartCommand until stopForeground after the broadcast. The map is
 * marked through setDownloaded, setFileName and setStatus, then written with AudioCacheMap.save,
 * whose lock keeps it from overlapping the saver and loader. The reply carries the request's KEY
 * and PATH whatever the outcome.
 */
package com.dorvavex.umarsanyi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one. The map is
 * written back and SAVED, CANCELLED or ERROR is broadcast with KEY, PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Written by onDestroy on the main thread, read by the worker thread.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvavex.umarsanyi.extra.KEY");
        String path = intent.getStringExtra("com.dorvavex.umarsanyi.extra.PATH");
        String result = "com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.ERROR";
        // A request with another action, or with a missing or empty file name, key or path, skips
        // the work and is answered with ERROR.
        if (destroyed) {
            result = "com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.CANCELLED";
        } else if ("com.dorvavex.umarsanyi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The registered map is tried first; the file is read only when none is
                // registered, and a missing file starts an empty map.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setDownloaded(key, true);
                // Only the file's name is stored, and getFilePath later joins it to
                // getDirectory(). For example, a path ending in audio_cache/1a2b_track.mp3 is
                // stored as 1a2b_track.mp3.
                map.setFileName(key, new File(path).getName());
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.KEY", key);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.PATH", path);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false));
        Parcelable autoPlayIntent = intent.getParcelableExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT");
        // Passed on only when the request carried one.
        if (autoPlayIntent != null) broadcast.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT", autoPlayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Leaves the foreground entered in onStartCommand; true also removes the notification.
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
