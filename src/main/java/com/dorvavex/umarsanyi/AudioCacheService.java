/*
 * Keeps an in-memory map of cached audio items for one named cache file, and runs downloads, saves
 * and loads through helper services that report back by local broadcast. Requests arrive as
 * start-command actions or as direct calls. downloadFile counts the download, enters the
 * foreground and starts FileDownloader; four receivers turn helper results into map updates and
 * AudioCache broadcasts. activeDownloads and pendingDownloads tie results to requests, and at zero
 * downloads the map is saved if changed and the foreground ends. Maps pass to the saver, and back
 * from loads, through the static cacheMaps registry keyed by cache file name.
 */
package com.dorvavex.umarsanyi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dorvavex.umarsanyi.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Shared by every instance and keyed by cache file name. Created lazily by registerMap, so
     * getCacheMap returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when there is none. saveFile will not start a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "" when there is none; loadFile uses it to drop duplicate
     * requests, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR results
     * against it.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Item keys whose download outcome should decrement activeDownloads. Null whenever it would be
     * empty: it is created on the first add and dropped on the last remove, so every reader checks
     * for null.
     */
    private Set<String> pendingDownloads;
    /**
     * The cache file that currentMap belongs to. Downloads carry it as AUDIO_CACHE_FILENAME, and a
     * result carrying the same name is treated as active; a plain LOADED result is applied only
     * for this name.
     */
    String currentFileName = "";
    /**
     * A load to start once the save in flight ends; each saver outcome starts it and then clears
     * it, and loadFile clears it if that name is loaded first.
     */
    private String nextFileName = "";
    /**
     * Stamped by serviceListener on each status change and by the loader receiver after a load;
     * compared with lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set only when a save this service started is confirmed, and then to the time that save
     * began.
     */
    private long lastSaveTime;
    // When the save in flight (savingFileName) was started.
    private long saveStartTime;
    /**
     * Optional extra listener that serviceListener forwards each status change to after
     * broadcasting it.
     */
    private AudioCacheControl.AudioCacheStatusListener statusListener;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads this service has started and not yet seen finish. Incremented in
     * downloadFile, decremented on a tracked DOWNLOADED, CANCELLED or ERROR, and clamped at 0;
     * reaching 0 triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Turns a map's delete result into a DELETED broadcast, or into an ERROR broadcast whose
     * message names the path that could not be deleted.
     */
    private AudioCacheMap.MapDeleteCallback mapListener = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public final void onDeleteResult(String itemKey, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(itemKey, toPath);
            } else {
                broadcastErrorMessage(itemKey, getString(R.string.unable_to_delete_file, new Object[]{toPath}));
            }
        }
    };
    /**
     * Built with mapListener at construction; onCreate attaches serviceListener, so status changes
     * made before onCreate are not stamped or broadcast.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);
    /**
     * Wired into every map that becomes current. Each status change stamps lastChangeTime first,
     * which marks the map as due for saving, then sends STATUS_CHANGE with the status name and
     * item key.
     */
    private AudioCacheControl.AudioCacheStatusListener serviceListener = new AudioCacheControl.AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String itemKey, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dorvavex.umarsanyi.extra.STATUS", status.name());
            intent.putExtra("com.dorvavex.umarsanyi.extra.FILE", itemKey);
            localBroadcast.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(itemKey, status);
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the name's entry, so registerMap(name,
     * null) unregisters.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns the text after the last '/' (code 47), or after the last '\' (code 92) when there is
     * no '/'. For example "a/b/song.mp3" gives "song.mp3" and "C:\x\y.mp3" gives "y.mp3", but
     * "a/b\c" gives "b\c" because a '/' was found. Null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int posn = path.lastIndexOf(47);
        if (posn < 0) posn = path.lastIndexOf(92);
        if (posn >= 0) path = path.substring(posn + 1);
        return path;
    }

    /**
     * Reads the "notfound_" flag that markNotFound writes to the private "AudioCacheService"
     * preferences. An empty name, or a name never marked, gives false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) notFound = preferences.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Writes currentMap under currentFileName only when a change has been stamped after the start
     * of the last confirmed save; called whenever activeDownloads drops to 0, and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            saveFile(currentFileName, currentMap);
        }
    }

    /**
     * Skips empty names, a null map, and a name already being saved. The map is registered under
     * the name before the saver starts so that getCacheMap can return it for that name. Starting a
     * save for another name while one is in flight replaces savingFileName, and the saver receiver
     * then ignores the earlier save's result.
     */
    private void saveFile(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerMap(fileName, cacheMap);
            intent.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Applies FileDownloader results to currentMap. A result counts when it names currentFileName
     * or when currentMap already holds the item; any other result is ignored, except that
     * DOWNLOADED is forwarded to the updater for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean decrement = false;
            String itemKey;
            long progress;
            long total;
            Notification notif;
            String targetPath;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME makes the result inactive, so only the hasItem test can
            // let it through.
            boolean isActive = fileName != null && fileName.equals(currentFileName);
            if ("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                itemKey = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0 && (isActive || currentMap.hasItem(itemKey))) {
                    targetPath = intent.getStringExtra("com.dorvavex.umarsanyi.extra.TO_PATH");
                    currentMap.setStatus(itemKey, CacheItemStatus.DOWNLOADING);
                    // Tracking the key here means its final DOWNLOADED, CANCELLED or ERROR will
                    // count against activeDownloads, even for a download that downloadFile did not
                    // start; the clamp at 0 keeps the count from going negative.
                    trackPendingDownload(itemKey);
                    broadcastDownloading(itemKey, targetPath);
                }
            }
            if ("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                itemKey = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isActive || currentMap.hasItem(itemKey)) {
                        targetPath = intent.getStringExtra("com.dorvavex.umarsanyi.extra.TO_PATH");
                        // The downloaded flag is set before the status so that the STATUS_CHANGE
                        // listeners already see the item as downloaded.
                        currentMap.setDownloaded(itemKey, true);
                        currentMap.setStatus(itemKey, CacheItemStatus.DOWNLOADED);
                        // The PendingIntent travels with the download request and is fired once
                        // the file is in place; a cancelled intent is ignored.
                        if (intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // Computed before the key is removed below, because isPendingDownload is
                        // false for the key once it has been removed.
                        decrement = isActive || AudioCacheService.this.isPendingDownload(itemKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(itemKey, targetPath);
                        // Only the last outstanding download triggers the save and leaves the
                        // foreground; the true argument also removes the progress notification.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above applied the result to currentMap by hasItem,
                    // so a download for another cache file updates both maps.
                    if (!isActive) {
                        // The download belongs to another cache file: let the updater record it there
                        targetPath = intent.getStringExtra("com.dorvavex.umarsanyi.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && itemKey != null && itemKey.length() > 0 && targetPath != null && targetPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.dorvavex.umarsanyi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra (such as AUTOPLAY and AUTOPLAY_INTENT)
                            // first, so the three explicit extras that follow replace any entries
                            // of the same name.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.dorvavex.umarsanyi.extra.KEY", itemKey);
                            updaterIntent.putExtra("com.dorvavex.umarsanyi.extra.PATH", targetPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the download notification only; the map and the broadcasts are untouched.
            // Missing byte counts default to 0.
            if ("com.dorvavex.umarsanyi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                itemKey = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0 && (isActive || currentMap.hasItem(itemKey))) {
                    progress = intent.getLongExtra("com.dorvavex.umarsanyi.extra.PROGRESS_BYTES", 0);
                    total = intent.getLongExtra("com.dorvavex.umarsanyi.extra.TOTAL_BYTES", 0);
                    targetPath = intent.getStringExtra("com.dorvavex.umarsanyi.extra.TO_PATH");
                    // fileName now holds only the text shown in the notification, for example
                    // "/data/cache/song.mp3" shows "song.mp3".
                    if (targetPath != null) fileName = fileNameOf(targetPath);
                    else fileName = "";
                    notif = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    // Uses the same id that downloadFile passed to startForeground, so this call
                    // updates the foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }
            // The status becomes CANCELLED whenever the result counts; the counter changes only
            // for active or tracked downloads, so an untracked key cannot decrement it.
            if ("com.dorvavex.umarsanyi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                itemKey = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0 && (isActive || currentMap.hasItem(itemKey))) {
                    currentMap.setStatus(itemKey, CacheItemStatus.CANCELLED);
                    if (isActive || isPendingDownload(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dorvavex.umarsanyi.FileDownloader.broadcast.ERROR".equals(action)) {
                itemKey = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0 && (isActive || currentMap.hasItem(itemKey))) {
                    currentMap.setStatus(itemKey, CacheItemStatus.ERROR);
                    // fileName is reused here for the downloader's error text, which goes out in
                    // the ERROR_MESSAGE extra with the item key in FILE. Without a message,
                    // broadcastError sends an empty FILE.
                    fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE");
                    if (fileName != null && fileName.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE", fileName);
                        errorIntent.putExtra("com.dorvavex.umarsanyi.extra.FILE", itemKey);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else broadcastError();
                    // Same bookkeeping as CANCELLED: untrack the key, decrement, and at zero save
                    // and leave the foreground.
                    if (isActive || isPendingDownload(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }

    /**
     * Handles AudioCacheSaver outcomes only for the name in savingFileName. Each outcome clears
     * savingFileName and then starts the deferred nextFileName load, so the load never runs
     * alongside the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the time the save started makes hasChangedSinceSave false until the
                    // next status change; a change made while the save was in flight stays due.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.SAVED");
                    saved.addCategory("android.intent.category.DEFAULT");
                    saved.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(saved);
                    savingFileName = "";
                    // The deferred load begins only after the saved map is confirmed, so it cannot
                    // replace the map while the save still needs it.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            // Passes the saver's cancellation on as an AudioCache CANCELLED broadcast carrying the
            // file name; lastSaveTime is left unchanged, so the map is still due.
            if ("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
            // The error goes out with an empty FILE and no message, and the map stays due for the
            // next save.
            if ("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Sets the "notfound_" flag read by isMarkedNotFound. Null or empty paths are ignored, and
     * apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filePath, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the map loaded from fileName into the current one, then deletes that file and marks it as not found
    private boolean mergeAndDelete(String fileName) {
        // Merging a file into itself is refused, as is any name with no registered map; both
        // return false and change nothing.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap newMap = getCacheMap(fileName);
            if (newMap != null) {
                if (newMap != null) {
                    newMap.deleteCallback = mapListener;
                    newMap.statusListener = serviceListener;
                    // Entries of the current map are merged into the loaded one, and the loaded
                    // map then becomes current under currentFileName, not under the name it was
                    // loaded from.
                    if (!(newMap == currentMap || currentMap == null)) newMap.merge(currentMap);
                    currentMap = newMap;
                    registerMap(currentFileName, currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs on a background task and its result is ignored.
                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                    }
                }).execute(new String[]{path});
                // The name is marked and then dropped from the registry, so a later getCacheMap
                // for it returns null.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves currentMap under the given name, which may differ from currentFileName; the same
     * guards as saveFile apply.
     */
    final void saveCache(String fileName) {
        saveFile(fileName, currentMap);
    }

    public final void setItemProgress(String itemKey, int progress) {
        if (currentMap != null) currentMap.setProgress(itemKey, progress);
    }

    public final void setItemStatus(String itemKey, CacheItemStatus status) {
        if (currentMap != null) currentMap.setStatus(itemKey, status);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE; it is used by every error path that has no text
     * or item key to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String itemKey, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", itemKey);
        intent.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", targetPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with the item key in FILE and a message text.
     */
    final void broadcastErrorMessage(String itemKey, String error) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.dorvavex.umarsanyi.extra.FILE", itemKey);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String itemKey, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", itemKey);
        intent.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", targetPath);
        localBroadcast.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        // True only when a status change or load happened after the last confirmed save was
        // started. With both stamps at 0 it is false.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or for a name
     * with no entry.
     */
    static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }
    /**
     * Duplicate adds leave the set unchanged, so tracking a key twice still gives only one
     * decrement when it is removed.
     */
    private void trackPendingDownload(String itemKey) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(itemKey);
    }
    /**
     * With a map registered for toLoad, it is wired to this service's listeners, the current
     * entries are merged in when merge is set, and it becomes current. With none, a fresh empty
     * map is registered and made current, the old entries are dropped, and a load is started whose
     * LOADED result calls back here with merge true.
     */
    final void switchToMap(String toLoad, boolean merge) {
        AudioCacheMap newMap = getCacheMap(toLoad);
        if (newMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = serviceListener;
            AudioCacheService.registerMap(toLoad, currentMap);
            loadFile(toLoad);
        } else {
            newMap.deleteCallback = mapListener;
            newMap.statusListener = serviceListener;
            if (merge && currentMap != null && newMap != currentMap) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        // Set after loadFile has been started, which is safe because loadFile does not read
        // currentFileName; the loader receiver compares against it only when the result arrives.
        currentFileName = toLoad;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again after all clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; the low importance, secret lock-screen visibility and
        // disabled lights, vibration and badge keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced so that listeners and entries never get attached to
        // that shared object.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = serviceListener;
        // Each receiver is created and registered only once, guarded by its field being null;
        // onDestroy unregisters all four and nulls them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvavex.umarsanyi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvavex.umarsanyi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.umarsanyi.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts as "" so that the equals checks in saveFile and the saver receiver
                // compare against a real string.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Tells listeners a download has begun, with the item key in FROM_URI and the target path in
     * TO_PATH.
     */
    final void broadcastDownloading(String itemKey, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", itemKey);
        intent.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", targetPath);
        localBroadcast.sendBroadcast(intent);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A MERGE_AND_DELETE load is folded into the current map by mergeAndDelete. An
            // ordinary load is applied only if it is still the current file, so loads for names
            // switched away from are dropped.
            if ("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // On the merge path loadingFileName is not cleared, because mergeAndDelete
                    // loads are not the ones recorded in it.
                    if (intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(fileName)) {
                            // Stamping a change makes the merged map due for saving, so the next
                            // saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Merging the in-memory map into the loaded one keeps any items added or
                        // changed while the load was running.
                        switchToMap(fileName, true);
                        if (fileName.equals(nextFileName)) nextFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                // For a merge load, a missing file is only recorded with markNotFound; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            if ("com.dorvavex.umarsanyi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                // Errors from merge loads are ignored; only the tracked ordinary load produces an
                // error broadcast.
                if (!intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
     * SAVED fires the auto-play intent and reports the download; CANCELLED and ERROR only settle
     * the counters for tracked keys and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.umarsanyi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorvavex.umarsanyi.extra.PATH");
                    if (intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // A tracked key is reported and then decremented, and both branches return; an
                    // untracked key is only reported.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            }
            if ("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.umarsanyi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.dorvavex.umarsanyi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.umarsanyi.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's SAVED broadcast is
        // never seen by this instance.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Detaching the listeners stops the map from calling back into the destroyed service; with
        // currentMap null, the accessors fall back to their empty results.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Built once and reused, so each PROGRESS update changes the same ongoing, alert-once
     * notification that downloadFile started the foreground with.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; every other recognised action is handled below, and
        // unknown actions do nothing.
        if (!action.equals("com.dorvavex.umarsanyi.AudioCache.action.START")) {
            if (action.equals("com.dorvavex.umarsanyi.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                // An empty FILENAME falls back to currentFileName; if both are empty, saveFile's
                // own guard makes the request do nothing.
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only if
                // a change was stamped after the last confirmed save began.
                if (!intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(fileName);
                }
            }
            if (action.equals("com.dorvavex.umarsanyi.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
                // loadFile does not change currentFileName, so a load for another name is dropped
                // by the loader receiver when its LOADED result arrives.
                loadFile(fileName);
            }
            if (action.equals("com.dorvavex.umarsanyi.AudioCache.action.SET_ITEM")) {
                // nothing to do for this request
            }
            if (action.equals("com.dorvavex.umarsanyi.AudioCache.action.DOWNLOAD")) {
                downloadFile(intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI"), intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.OVERWRITE", false), intent.getBooleanExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT"));
            }
            if (action.equals("com.dorvavex.umarsanyi.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * False for a null key or when nothing is tracked, so a null set needs no special case in
     * callers.
     */
    final boolean isPendingDownload(String itemKey) {
        return pendingDownloads != null && itemKey != null && pendingDownloads.contains(itemKey);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download request was sent. Returns false when there is no map, the uri is empty, or the
     * device is offline. A cached entry whose file has gone missing falls through and is
     * downloaded again.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(uri)) return true;
        if (currentMap != null && uri != null && uri.length() > 0) {
            // overwrite only skips this cache check; the request below always sends OVERWRITE as
            // false.
            if (!overwrite && currentMap.isCached(uri)) {
                String targetPath = currentMap.getFilePath(uri);
                if (new File(targetPath).exists()) {
                    currentMap.setStatus(uri, CacheItemStatus.READY);
                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.dorvavex.umarsanyi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory("android.intent.category.DEFAULT");
                    alreadyInCache.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", uri);
                    alreadyInCache.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", targetPath);
                    localBroadcast.sendBroadcast(alreadyInCache);
                    return true;
                }
            }
            if (NetworkUtils.isOnline(this)) {
                currentMap.setStatus(uri, CacheItemStatus.QUEUED);
                // The directory is created before the file name is made and stored, so the path
                // sent as TO_PATH has an existing parent.
                new File(currentMap.getDirectory()).mkdirs();
                String filename = currentMap.makeFileName(uri);
                currentMap.setFileName(uri, filename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", currentMap.getFilePath(uri));
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", autoPlay);
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // TIMESTAMP records when the request was sent; TEXT/HTML is listed as
                // unacceptable, so an HTML response is not accepted as audio.
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.OVERWRITE", false);
                ArrayList<String> forbidden = new ArrayList<>();
                forbidden.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dorvavex.umarsanyi.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
                // The download is counted and the service enters the foreground with its
                // notification right before the request is sent.
                Notification notif = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notif);
                startService(downloadIntent);
                // Tracked after the request is sent, so the DOWNLOADED, CANCELLED or ERROR result
                // for this key decrements activeDownloads.
                trackPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    final void loadFile(String loadFileName) {
        // Requests for an empty name or for the load already in flight are dropped; any other
        // request replaces loadingFileName, so an earlier load's CANCELLED or ERROR is then
        // ignored.
        if (loadFileName != null && loadFileName.length() > 0 && !loadFileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", loadFileName);
            loadingFileName = loadFileName;
            startService(intent);
            if (loadFileName.equals(nextFileName)) nextFileName = "";
        }
    }

    /**
     * Plain download with no overwrite and no auto-play; returns the result of downloadFile.
     */
    public final boolean download(final String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns false unless a map exists, the uri is non-empty, the device is online and the item
     * is cached. An empty stored path returns true with nothing changed.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentMap != null && uri != null && uri.length() > 0 && NetworkUtils.isOnline(this) && currentMap.isCached(uri)) {
            final String path = currentMap.getFilePath(uri);
            if (path == null || path.length() <= 0) return true;
            if (new File(path).exists()) {
                // The delete runs in the background and true is returned at once; the map is
                // updated and DELETED or an error message is broadcast only when the delete
                // completes.
                new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            currentMap.setDownloaded(uri, false);
                            currentMap.setStatus(uri, CacheItemStatus.READY);
                            broadcastDeleted(uri, path);
                            return;
                        }
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, new Object[]{path}));
                    }
                }).execute(new String[]{path});
                return true;
            }
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            currentMap.setDownloaded(uri, false);
            currentMap.setStatus(uri, CacheItemStatus.READY);
            return true;
        }
        return false;
    }

    public final void setItemDownloaded(String itemKey, boolean downloaded) {
        if (currentMap != null) currentMap.setDownloaded(itemKey, downloaded);
    }

    public final CacheItem getItem(String itemKey) {
        // After onDestroy, or whenever no map exists, an empty item is returned instead of null.
        return currentMap != null ? currentMap.getItem(itemKey) : CacheItem.empty();
    }

    public final boolean hasItem(String itemKey) {
        if (currentMap != null) return currentMap.hasItem(itemKey);
        return false;
    }

    public final boolean isCached(String itemKey) {
        if (currentMap != null) return currentMap.isCached(itemKey);
        return false;
    }

    public final String getFilePath(String itemKey) {
        return currentMap != null ? currentMap.getFilePath(itemKey) : "";
    }

    /**
     * The absolute path of a cached file: a bare file name is taken to be in the cache directory.
     */
    public final String getCacheFilePath(String path) {
        // Null, empty and absolute paths come back unchanged. For example "song.mp3" becomes that
        // name inside the directory of the shared EMPTY map, not inside the current map's
        // directory.
        if (path == null || path.length() == 0 || new File(path).isAbsolute()) return path;
        return new File(AudioCacheMap.EMPTY.getDirectory(), path).getAbsolutePath();
    }
}
