/*
 * Runs on the IntentService worker thread, one intent at a time. AudioCacheMap.load reads the
 * file, and the outcome becomes the action of a local broadcast. The FILENAME and MERGE_AND_DELETE
 * extras ride along, so the receiver knows which map the answer concerns.
 */
package com.dorvavex.umarsanyi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME, registers the map with AudioCacheService under that
 * name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. MERGE_AND_DELETE is handed
 * back unchanged for the service to act on.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked after the read, so a map loaded while the service was going away is dropped
            // instead of registered.
            if (destroyed) {
                result = "com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                result = "com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
