/*
 * A Playlist keeps its tracks together with a cursor (index, -1 when none is selected) and moves
 * that cursor through either 0..size-1 or a validated shuffleOrder, as the shuffle and repeat
 * modes direct. Builder and Expander both produce a playlist whose shuffleOrder is the identity
 * order and whose index is -1; Builder also carries over the modes it was given. Serializer.write
 * turns a playlist into JSON text with enum names and a timestamp. Serializer.load parses that
 * text into a private playlist, which the public constructor then adopts field by field. The
 * static Random is created lazily and shared by every shuffle.
 */
package com.dorvavex.umarsanyi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, shuffle and repeat modes. Built from the resource arrays
 * (Builder, Expander) or read back from a saved JSON file (Serializer).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceSource { MANUAL, COMPLETION }

    public enum SourceType { AUTOMATIC, MANUAL }

    // Shared by every shuffle(); made by prepare()
    private static Random random;

    public String id, title, author, summary, category, imageUrl, key, folder, ownerClass;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * May be null after loading, or out of step with items. playOrder checks it before each use.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Builder sets shuffleMode from this value, so it holds the mode a playlist starts in.
     */
    public ShuffleMode sortMode = ShuffleMode.SEQUENTIAL;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public Builder.LoadMode loadMode = Builder.LoadMode.ASSET;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Either a valid position in items or -1; setCurrentIndex keeps to that rule, but a value read
     * from a file is taken as it is.
     */
    private int index = -1;

    private Playlist() {
    }

    /** Takes over the playlist read by serializer.load(). */
    public Playlist(Serializer serializer, Context context, byte flags) {
        // Must follow a successful serializer.load(), because loaded is still null before it. The
        // lists are shared with the loaded playlist, not copied.
        Playlist p = serializer.loaded;
        id = p.id;
        title = p.title;
        author = p.author;
        summary = p.summary;
        category = p.category;
        imageUrl = p.imageUrl;
        key = p.key;
        folder = p.folder;
        ownerClass = p.ownerClass;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        sortMode = p.sortMode;
        sourceType = p.sourceType;
        loadMode = p.loadMode;
        playbackState = p.playbackState;
        index = p.index;
    }

    /** Whether the screen's resources define its track arrays, so the manager can expand its playlist. */
    public static boolean exists(Context context) {
        // getIdentifier returns 0 for a missing resource. For a screen class MainActivity, the
        // lookup is the array "MainActivity_track_files".
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_files", "array",
                context.getPackageName()) != 0;
    }

    /** Makes the shared random source used by shuffle(). */
    public static synchronized void prepare() {
        // Synchronized, so that concurrent first calls cannot create two Random instances.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public boolean isAvailable(int index) {
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    public int currentIndex() {
        return index;
    }

    public AudioItem currentItem() {
        return itemAt(index);
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, negative numbers included, clears the selection to -1 rather
        // than throwing.
        this.index = isValidIndex(index) ? index : -1;
    }

    public boolean advance(AdvanceSource source) {
        // A track that finishes under ONE_TRACK repeats in place. A manual skip ignores ONE_TRACK
        // and moves on like OFF.
        if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index)) {
            return true;
        }
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // For example, with order [2,0,1] and index 0, pos is 1, so index becomes 1. From index 1,
        // pos is 2, the last one, so index wraps to 2 under ALL_TRACKS, or advance returns false
        // with index unchanged.
        int pos = order.indexOf(index);
        // With no current track (index -1), or an index that is not in the order, playback starts
        // at the first position of the order.
        if (pos == -1) {
            index = order.get(0);
        } else if (pos + 1 < order.size()) {
            index = order.get(pos + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    public boolean moveToPrevious() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // A pos of -1 (no current track) is handled like the first position: it wraps to the end
        // only under ALL_TRACKS.
        int pos = order.indexOf(index);
        if (pos > 0) {
            index = order.get(pos - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    // The shuffle order when shuffling with a usable order, else 0..size-1
    private List<Integer> playOrder() {
        int n = items.size();
        // The size check comes first so that the seen array below can be indexed with any value
        // that passes the range test.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == n) {
            // Rejects orders that are not permutations. For example, with n=3, [0,2,2] fails on
            // the repeated 2 and [0,1,3] fails the range test; both fall back to 0..2.
            boolean[] seen = new boolean[n];
            boolean valid = true;
            for (Integer i : shuffleOrder) {
                if (i == null || i < 0 || i >= n || seen[i]) {
                    valid = false;
                    break;
                }
                seen[i] = true;
            }
            if (valid) {
                // This is the live list, not a copy, so callers must not change it.
                return shuffleOrder;
            }
        }
        return identity(n);
    }

    public void shuffle() {
        prepare();
        List<Integer> order = identity(items.size());
        // shuffle only builds a new order. It sets neither shuffleMode nor index, so the current
        // index keeps pointing at the same track at a new position in the order.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** Same playlist: same key and the same track urls in order. */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Titles and other details are ignored, so two playlists with equal keys and equal url
        // sequences match even if their text differs.
        if (!Objects.equals(key, other.key) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!Objects.equals(urlAt(i), other.urlAt(i))) {
                return false;
            }
        }
        return true;
    }

    static List<Integer> identity(int n) {
        List<Integer> order = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            order.add(i);
        }
        return order;
    }

    // "a/b/c" -> "a/b"; "" without a '/'
    static String folderOf(String key) {
        if (key == null) {
            return null;
        }
        int slash = key.lastIndexOf('/');
        return slash < 0 ? "" : key.substring(0, slash);
    }

    /**
     * The files array sets the count; a missing title, description or type array just yields empty
     * strings for those fields.
     */
    static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                list.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.StreamType.fromTrackType(entry(types, i))));
            }
        }
        return list;
    }

    private static String entry(String[] values, int i) {
        // Covers arrays shorter than files as well as null entries, so each AudioItem gets ""
        // rather than null.
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /** Builds a playlist straight from the resource arrays. */
    public static class Builder {
        public enum LoadMode { ASSET, URL }

        public String key;
        public LoadMode loadMode = LoadMode.ASSET;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode sortMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatSetting = RepeatMode.OFF;
        public String ownerClass;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            ownerClass = context.getClass().getName();
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = tracks(files, titles, descriptions, types);
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = key;
            p.key = key;
            p.folder = folderOf(key);
            // For example, the key "music/rock" gives the title "rock"; a key without a slash
            // gives lastIndexOf -1 and keeps the whole key.
            p.title = key != null ? key.substring(key.lastIndexOf('/') + 1) : null;
            p.ownerClass = ownerClass;
            // Copied, so a later setTracks on this Builder does not change playlists that are
            // already built.
            p.items = new ArrayList<>(items);
            p.shuffleOrder = identity(p.items.size());
            // A new playlist starts in its sort mode, which matches the identity shuffleOrder set
            // just above.
            p.shuffleMode = sortMode;
            p.sortMode = sortMode;
            p.repeatMode = repeatSetting;
            p.sourceType = sourceType;
            p.loadMode = loadMode;
            return p;
        }
    }

    /** Rebuilds a known playlist (id, title, details) with the tracks of the resource arrays. */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so that cancel() from another thread is seen by the checks inside build().
         */
        public volatile State state = State.PENDING;
        public String author, summary, category, imageUrl;
        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.addAll(tracks(files, titles, descriptions, types));
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // Checked before, during and after the copy, so a cancel at any point yields null;
            // state then stays CANCELLED instead of becoming DONE.
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist p = new Playlist();
            p.id = id;
            p.key = id;
            p.folder = folderOf(id);
            p.title = title;
            p.author = author;
            p.summary = summary;
            p.category = category;
            p.imageUrl = imageUrl;
            for (AudioItem item : items) {
                if (isCancelled()) {
                    return null;
                }
                p.items.add(item);
            }
            // The identity order is computed from the items actually copied, so it always matches
            // their count.
            p.shuffleOrder = identity(p.items.size());
            if (isCancelled()) {
                return null;
            }
            // The result keeps the default modes and index -1; only the identity, details and
            // tracks come from the Expander.
            state = State.DONE;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Saves a playlist as JSON text and reads one back. */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Only load() moves this through RUNNING, DONE and FAILED; write() leaves it unchanged.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private Playlist playlist;
        /**
         * Filled by load() and read directly by the Playlist constructor.
         */
        private Playlist loaded;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads fileName from the app's files dir; FileNotFoundException when it is absent. */
        public void load(Context context, String fileName) throws IOException {
            // Errors from opening or reading the file propagate as they are and leave state at
            // RUNNING.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                JSONObject o = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                loaded = fromJson(o);
                // The timestamp key is required, so a file without it fails to load even if the
                // playlist itself parsed.
                timestamp = o.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                // Unknown enum names throw IllegalArgumentException from Enum.valueOf, so they are
                // reported as a bad file like malformed JSON.
                state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            }
            // If state was changed while loading, for example to CANCELLED, that value is kept
            // instead of being overwritten with DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Each write stamps the current time, and load returns it, so a caller can compare
                // the ages of saved copies.
                timestamp = System.currentTimeMillis();
                JSONObject o = toJson(playlist);
                o.put("timestamp", timestamp);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            put(o, "id", p.id);
            put(o, "title", p.title);
            put(o, "author", p.author);
            put(o, "summary", p.summary);
            put(o, "category", p.category);
            put(o, "imageUrl", p.imageUrl);
            put(o, "key", p.key);
            put(o, "folder", p.folder);
            put(o, "ownerClass", p.ownerClass);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                put(track, "url", item.url);
                put(track, "title", item.title);
                put(track, "description", item.description);
                put(track, "album", item.album);
                put(track, "artist", item.artist);
                put(track, "year", item.year);
                put(track, "stream", item.stream);
                items.put(track);
            }
            o.put("items", items);
            // A null order is written as JSON null, and fromJson turns it back into null rather
            // than an empty list.
            o.put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : JSONObject.NULL);
            put(o, "shuffleMode", p.shuffleMode);
            put(o, "repeatMode", p.repeatMode);
            put(o, "sortMode", p.sortMode);
            put(o, "sourceType", p.sourceType);
            put(o, "loadMode", p.loadMode);
            put(o, "playbackState", p.playbackState);
            // The index is written as it stands, -1 included, and read back without range checks.
            o.put("currentIndex", p.index);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = str(o, "id");
            p.title = str(o, "title");
            p.author = str(o, "author");
            p.summary = str(o, "summary");
            p.category = str(o, "category");
            p.imageUrl = str(o, "imageUrl");
            p.key = str(o, "key");
            p.folder = str(o, "folder");
            p.ownerClass = str(o, "ownerClass");
            // items, stream and currentIndex are required: a missing one throws JSONException. The
            // other keys may be absent or null and are then read as null.
            JSONArray items = o.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject track = items.getJSONObject(n);
                // Every track needs a valid stream name, because valueOf fails on a missing or
                // unknown one and the whole load fails with it.
                AudioItem item = new AudioItem(str(track, "url"), str(track, "title"), str(track, "description"),
                        AudioItem.StreamType.valueOf(track.getString("stream")));
                item.album = str(track, "album");
                item.artist = str(track, "artist");
                item.year = str(track, "year");
                p.items.add(item);
            }
            // isNull is also true for a missing key, so an older file without shuffleOrder loads
            // with a null order.
            if (o.isNull("shuffleOrder")) {
                p.shuffleOrder = null;
            } else {
                JSONArray order = o.getJSONArray("shuffleOrder");
                for (int n = 0; n < order.length(); n++) {
                    p.shuffleOrder.add(order.getInt(n));
                }
            }
            p.shuffleMode = value(ShuffleMode.class, str(o, "shuffleMode"));
            p.repeatMode = value(RepeatMode.class, str(o, "repeatMode"));
            p.sortMode = value(ShuffleMode.class, str(o, "sortMode"));
            p.sourceType = value(SourceType.class, str(o, "sourceType"));
            p.loadMode = value(Builder.LoadMode.class, str(o, "loadMode"));
            p.playbackState = value(AudioService.PlaybackState.class, str(o, "playbackState"));
            // The index is copied unchecked. An out-of-range value stays in place until
            // setCurrentIndex or advance replaces it.
            p.index = o.getInt("currentIndex");
            return p;
        }

        private static void put(JSONObject o, String name, Object value) throws JSONException {
            // Enums are stored by name and nulls as JSON null, which lets str and value rebuild
            // them exactly.
            o.put(name, value == null ? JSONObject.NULL : value instanceof Enum ? ((Enum<?>) value).name() : value);
        }

        private static String str(JSONObject o, String name) throws JSONException {
            // Returns null for both a missing key and JSON null, so optional fields survive a
            // round trip.
            return o.isNull(name) ? null : o.getString(name);
        }

        private static <E extends Enum<E>> E value(Class<E> type, String name) {
            // A null name gives a null enum, so a saved null mode is loaded as null, not as the
            // field's default.
            return name == null ? null : Enum.valueOf(type, name);
        }
    }
}
