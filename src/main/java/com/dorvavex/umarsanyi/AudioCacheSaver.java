package com.dorvavex.umarsanyi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, CANCELLED (the service went away first) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the saver and the updater show while they run in the foreground.
     */
    static Notification notification(Context context, int textId) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true).setShowWhen(false).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.ERROR";
        if (destroyed) {
            result = "com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
