package com.dorvavex.umarsanyi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dorvavex.umarsanyi.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by key (the track url). The service, the sync task and the saver threads use it
 * at once, so the entries live in a concurrent map.
 */
public class AudioCacheMap {
    public interface MapDeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int VERSION = 1;
    // The saver, loader and updater run on separate threads and may touch the same file
    private static final Object FILE_LOCK = new Object();

    public AudioCacheControl.AudioCacheStatusListener statusListener;
    public MapDeleteCallback deleteCallback;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    // The entry for key, created when missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            CacheItem old = items.putIfAbsent(key, item);
            if (old != null) item = old;
        }
        return item;
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Tells the status listener when the status really changes.
     */
    public void setStatus(String key, CacheItemStatus status) {
        if (key == null) return;
        CacheItem item = obtain(key);
        if (item.status == status) return;
        item.status = status;
        AudioCacheControl.AudioCacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (key != null) obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        if (key != null) obtain(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        if (key != null) obtain(key).filePath = fileName != null ? fileName : "";
    }

    /**
     * A file name for uri that is safe on any file system and unique per uri: a hash of the uri,
     * then its last path segment (which keeps the extension), e.g. "1a2b3c4d_track3.mp3".
     */
    public String makeFileName(String uri) {
        String segment = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (segment == null || segment.length() == 0) segment = "audio";
        return Integer.toHexString(uri != null ? uri.hashCode() : 0) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getFilePath(String key) {
        CacheItem item = find(key);
        if (item == null || item.filePath == null || item.filePath.length() == 0) return "";
        return getDirectory() + "/" + item.filePath;
    }

    /**
     * The app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dorvavex.umarsanyi/files/audio_cache").getAbsolutePath();
    }

    /**
     * Takes over the entries of other that this map lacks, and the downloaded files other knows of.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            if (mine == null) {
                CacheItem copy = new CacheItem();
                copy.downloaded = theirs.downloaded;
                copy.status = theirs.status;
                copy.filePath = theirs.filePath;
                copy.progress = theirs.progress;
                items.put(entry.getKey(), copy);
            } else if (theirs.downloaded && !mine.downloaded) {
                mine.downloaded = true;
                mine.filePath = theirs.filePath;
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeInt(item.progress);
        }
    }

    void read(DataInputStream in) throws IOException {
        if (in.readInt() != VERSION) throw new IOException("Unknown audio cache format");
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.downloaded = in.readBoolean();
            try {
                item.status = CacheItemStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache item status", e);
            }
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    /**
     * Writes this map to the app's private file fileName.
     */
    void save(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
            try {
                write(out);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Reads the private file fileName; FileNotFoundException when it does not exist.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        synchronized (FILE_LOCK) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(in);
                return map;
            } finally {
                in.close();
            }
        }
    }
}
