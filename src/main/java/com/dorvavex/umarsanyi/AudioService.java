package com.dorvavex.umarsanyi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist through the framework's MediaPlayer and reports its state to
 * the screen through local broadcasts. Assets come from assets/<folder>/<url>, downloaded tracks
 * from the offline cache file, anything else is streamed from its URL.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The live instance, so the playlist manager's static callbacks can reach it. Set in
     * onCreate, cleared in onDestroy.
     */
    private static WeakReference<AudioService> instanceRef;

    public int playIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared;
    private volatile boolean streaming;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * True while a PLAY waits for the saved playlist that its load intent asked for;
     * pendingIndex is the track to play once it arrives.
     */
    private volatile boolean waitingForPlaylist;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // A pause that came while preparing keeps the track paused at its start.
            if (state == PlaybackState.Preparing) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.COMPLETION)) {
                startTrack(playlist.currentIndex());
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Handled: no completion call follows.
            return true;
        }
    };

    public static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /**
     * The manager finished expanding a playlist and hands over the expanded one. A service still
     * waiting for its saved playlist stops waiting, takes it as its playlist and plays the pending
     * track in it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    // Runs on the manager's worker thread; the waiting instance takes the playlist on the main thread.
    private static void deliver(final Playlist playlist) {
        final AudioService service = instanceRef != null ? instanceRef.get() : null;
        if (service != null && playlist != null && service.waitingForPlaylist) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.waitingForPlaylist) {
                        service.waitingForPlaylist = false;
                        service.setPlaylist(playlist);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return "com.dorvavex.umarsanyi.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dorvavex.umarsanyi.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dorvavex.umarsanyi.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dorvavex.umarsanyi.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dorvavex.umarsanyi.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-play set, the new playlist starts at playIndex.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playbackState = state;
            if (autoPlay) {
                play(playIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True when the current track comes from its URL rather than an asset or a cached file.
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return player != null && prepared;
    }

    public String getTitle() {
        AudioItem item = currentItem;
        if (item != null && item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = broadcastIntent("com.dorvavex.umarsanyi.broadcast.POSITION_CHANGED");
            intent.putExtra("com.dorvavex.umarsanyi.extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instanceRef = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.dorvavex.umarsanyi.extra.TRACK_INDEX", -1);
            PendingIntent loadIntent = intent.getParcelableExtra("com.dorvavex.umarsanyi.extra.PLAYLIST_LOAD_INTENT");
            if ((playlist == null || playlist.size() == 0) && loadIntent != null) {
                // No playlist (the app was closed): ask the manager for the saved one and play
                // the track once onPlaylistLoaded hands it over.
                pendingIndex = index;
                waitingForPlaylist = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    waitingForPlaylist = false;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack(playlist.currentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                startTrack(playlist.currentIndex());
            }
        }
        // START only keeps the service running for its client.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (instanceRef != null && instanceRef.get() == this) {
            instanceRef = null;
        }
        super.onDestroy();
    }

    /**
     * Index -1 means the playlist's current track, or its first one. The track being paused is
     * resumed where it was; any other track starts from the beginning.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            if (playlist.currentIndex() == -1 && !playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                return;
            }
            index = playlist.currentIndex();
        }
        if (state == PlaybackState.Paused && player != null && AudioItem.isSame(currentItem, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        if (!playlist.isAvailable(index)) {
            return;
        }
        AudioItem item = playlist.itemAt(index);
        playlist.setCurrentIndex(index);
        releasePlayer();
        boolean changed = !item.equals(currentItem);
        currentItem = item;
        setState(PlaybackState.Preparing);
        Intent textIntent = broadcastIntent("com.dorvavex.umarsanyi.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.dorvavex.umarsanyi.extra.NOW_PLAYING_TEXT", item.title != null ? item.title : "");
        broadcastManager.sendBroadcast(textIntent);
        if (changed) {
            broadcastManager.sendBroadcast(broadcastIntent("com.dorvavex.umarsanyi.broadcast.TRACK_CHANGED"));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String path = cachedPath(item.url);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.url);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    // The downloaded file of url in the app's offline cache, or null when it has none.
    static String cachedPath(String url) {
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(url)) {
            String path = map.getFilePath(url);
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    // Stopped comes first, so the error message is what the screen's title shows last.
    private void fail() {
        AudioItem item = currentItem;
        stop();
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        Intent intent = broadcastIntent("com.dorvavex.umarsanyi.broadcast.ERROR");
        intent.putExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE", getString(R.string.player_error_track, name));
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcastIntent("com.dorvavex.umarsanyi.broadcast.STATE_CHANGED");
        intent.putExtra("com.dorvavex.umarsanyi.extra.STATE", newState.name());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
