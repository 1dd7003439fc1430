/*
 * Runs a screen that lists one audio playlist, plays it through a bound AudioService and shows
 * each track's download state from a bound AudioCacheService. The playlist is either built at once
 * from this screen's string arrays or requested from Audio455104_PlaylistManager, whose local
 * broadcasts PlaylistManagerReceiver turns into a new playlist that syncServicePlaylist hands to
 * the player. onStart binds both services and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters. isCurrentPlaylistPlaying gates control updates on the player holding a
 * matching playlist. Track info runs from progress dialog 3, through a background fetch, into
 * dialog 2.
 */
package com.dorvavex.umarsanyi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives clicks from the transport buttons, plus play and context-menu callbacks from
 * PlaylistAdapter. In the context menu, each entry's group id picks the action and its item id is
 * the track's playlist index, so one handler serves every track.
 */
public class Audio455104 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean flag = true;
    /**
     * Position of this class in activity_000_classes, found once in onCreate and -1 when there is
     * no match. ActivityLabels.labelFor uses it to build the fallback share text when a track
     * yields no description.
     */
    int parentClassIndex = -1;
    private int toolbarColor;
    /**
     * A pending sound request that must survive a permission dialog or a trip to the system
     * settings screen. The code is the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and the track is the playlist index. Both are -1 when nothing is pending, and the two are
     * always reset together once a request ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and then reused, so each new message replaces the text
     * of the same toast object.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next icons, the title and both time labels.
     * applyToolbarTheme replaces this starting value.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyToolbarTheme
     * derives it from the toolbar theme and activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceStarted turns true as soon
     * as a bind is requested. This keeps onStart and playTrack from requesting a second bind while
     * the first is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether the
     * sound and share groups act in onContextItemSelected. All of them start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonVisible = true;
    /**
     * The visibility the next blink tick applies. The blink runnable flips it after each tick, so
     * the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so anything posted to it runs
     * there. Track info results go through it before they touch the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int initialRotation = -1;
    /**
     * The last text passed to setTitleText. It is saved across recreation, shown again at once in
     * onCreate, and compared with the no_track string to decide whether the title may be replaced
     * or cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. Whichever
     * of onServiceConnected and refreshPlaylistView first sees both the service and a playlist
     * consumes it and resets it to -1, so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Started anew on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content of the track info dialog. It is inflated when dialog 2 is first created and reused
     * while that managed dialog lives.
     */
    private View trackInfoView;
    /**
     * Track info dialog state. onSaveInstanceState stores these fields and onCreate restores them,
     * so dialog 2 shows the same values and scroll offset after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 reads it to start the
     * fetch. It is saved as a parcelable, and a restored non-null value counts as restoring track
     * info in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled and again in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose status fetch failed. isNewHtml returns false for it, so
     * reopening info for that stream shows the item's own data without another fetch. volatile
     * makes its writes visible across threads.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is in the menu. showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists, so that
     * onCreateOptionsMenu can start the spinner later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It becomes true once a saved playlist exists
     * for this screen.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel clear it, and
     * onCreate uses it to choose the max age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When onServiceConnected finds a matching non-empty playlist in the
     * player, it takes the player's instance, so index and shuffle changes are seen by both.
     */
    private Playlist playlist;
    /**
     * True when the screen's track arrays exist, so its playlist can be loaded or expanded.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are present, and the
     * flag is then cleared. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * The bound player. It is null until onServiceConnected and again after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl pendingLoader;
    /**
     * Set right after bindService as well as in onServiceConnected, so it means a bind is either
     * in place or pending. onStop unbinds whenever it is set.
     */
    private boolean cacheBound;
    /**
     * Views cached after their first lookup. onStop and playTrack null some of them, which forces
     * the setters to look them up again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Runs when the player binds. It refreshes the controls, restores blinking for a paused track,
     * reconciles the two playlists, and then starts any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. get() may give null, so audioService
            // can still be null after this line; the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls first reflect the player
            // as it was found. The player's broadcasts keep them current after that.
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases. If the player holds a matching non-empty playlist, its instance is
            // adopted and shown. If it holds no playlist or an empty one, it is given this one. If
            // it holds a different playlist, both are left alone, so its playback is not
            // disturbed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The hand-over pattern used throughout this class: playIndex goes back to
                        // 0 and auto-play is turned off whenever a playlist is given to or taken
                        // from the player.
                        audioService.playIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack takes priority over pendingAutoPlay. Both are cleared after use,
                // so a later reconnect, for example after onStop and onStart, does not start the
                // track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators read the saved shuffle and repeat modes, so they are correct even
            // before any playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It makes "audio_cache.dat" the active map, merges this
     * screen's own cache file into it, and then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                // An active map stored under another name is first registered and saved under that
                // name, so its entries are kept before the switch. A map without a name is
                // replaced with switchToMap's flag set to true; when there is no map at all the
                // flag is false.
                if (cacheService.currentMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchToMap("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFileName, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.switchToMap("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.switchToMap("audio_cache.dat", false);
                }
            }
            // Asks AudioCacheLoader to merge "Audio455104_cache.dat" into the active map and
            // delete the file, unless the cache service has marked that file as not found or it is
            // already the active map.
            if ("Audio455104_cache.dat".length() > 0
                    && !AudioCacheService.isMarkedNotFound(cacheService, "Audio455104_cache.dat")
                    && !"Audio455104_cache.dat".equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.dorvavex.umarsanyi.extra.FILENAME", "Audio455104_cache.dat");
                intent.putExtra("com.dorvavex.umarsanyi.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A new task is created on each connection. activity is set before execute because
            // doInBackground reads the playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio455104.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both fields belong to the connection. onStart binds again once cacheBound is false.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Toggles the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays, reposting itself on the progress bar. It
     * stops on its own once playback stops or onStop has cleared progressBar. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gives "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Loads ads through AdController after the base class has run its own step, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdController.load();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio455104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the share text for a track, wrapped in the listening_to string. With a title, any of
     * album, artist and year follow it in parentheses in that order, and the URL follows after a
     * space when the item has one. For example, title "Song", album "Best", no artist and year
     * "1999" give "Song (Best, 1999)". Without a title the bare URL is used, and with neither the
     * format receives an empty string.
     */
    private String buildDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                int hasAlbum;
                int hasArtist;
                int hasYear;
                if (album == null || album.length() <= 0) {
                    hasAlbum = 0;
                } else {
                    hasAlbum = 1;
                }
                if (artist == null || artist.length() <= 0) {
                    hasArtist = 0;
                } else {
                    hasArtist = 1;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = 0;
                } else {
                    hasYear = 1;
                }
                // Parentheses are added only when at least one detail exists, so a bare title is
                // left unchanged.
                if (hasAlbum != 0 || hasArtist != 0 || hasYear != 0) {
                    String details = title + " (";
                    if (hasAlbum != 0) {
                        details = details + album;
                        if (hasArtist != 0) {
                            details = details + ", " + artist;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist != 0) {
                        details = details + artist;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                description = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the player as
     * service intents and do nothing while it is unbound. Previous and next move the player when
     * it holds this playlist; otherwise they only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (R.id.play == id) {
                // This playlist is handed to the player before it starts, so play also takes over
                // a player that held another playlist. The track index is this playlist's current
                // one, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavex.umarsanyi.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.dorvavex.umarsanyi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == id) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.stop == id) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.prev == id) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.next == id) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (R.id.indicator_shuffle == id) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == id) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. For example, a saved
                // ONE_TRACK becomes ALL_TRACKS on the next tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the entry chosen in a track's context menu. The group id is the action, as added in
     * onCreateItemContextMenu, and the item id is the track's playlist index. Every handled group
     * returns true even when a guard makes it do nothing, so the selection is consumed here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            // Groups 1, 2 and 3 set the track as ringtone, notification sound or alarm sound. From
            // Android M on, writing system settings needs the user's grant first. Without it the
            // request is stored and the system settings screen is offered, and onActivityResult
            // resumes the request afterwards.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            // Shares the track's description as plain text through ACTION_SEND, falling back to
            // the screen label when the description is empty.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.itemAt(itemId);
                        if (item != null) {
                            String description = buildDescription(item);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, ActivityLabels.labelFor(this, parentClassIndex))
                                    : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Stores the item and opens progress dialog 3. onPrepareDialog then reads
            // pendingTrackInfoItem and starts the fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        item.stream.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play, offered only for playable, non-live items. A PLAY intent for the
            // player, carrying this track's index and a pending LOAD intent for the playlist
            // manager, is wrapped in a PendingIntent that the cache service receives along with
            // the download.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null && item.isPlayable() && !item.stream.isLiveStream()) {
                        // PendingIntents are matched by action, data, type, class and categories
                        // but not by extras, and flags 0 return an existing match unchanged. A
                        // fresh request code on each call keeps an earlier PLAY PendingIntent,
                        // which may hold another track index, from being reused.
                        int requestCode = RequestCodes.next();
                        String title = item.title;
                        Intent playIntent = new Intent("com.dorvavex.umarsanyi.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.dorvavex.umarsanyi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorvavex.umarsanyi.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // The PLAYLIST_ID extra carries the playlist's sortMode value.
                            playIntent.putExtra("com.dorvavex.umarsanyi.extra.PLAYLIST_ID", playlist.sortMode);
                        }
                        playIntent.putExtra("com.dorvavex.umarsanyi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio455104_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavex.umarsanyi.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio455104_PlaylistManager.createLoadIntent(this, "Audio455104_playlist.json");
                        playIntent.putExtra("com.dorvavex.umarsanyi.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same URL and the auto-play PendingIntent starts the service.
                        if (cacheService != null) {
                            cacheService.downloadFile(item.url, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvavex.umarsanyi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", item.url);
                            downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Download only. The conditions match group 11, but AUTOPLAY is false and no
            // PendingIntent is attached.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null && item.isPlayable() && !item.stream.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        } else {
                            intent = new Intent("com.dorvavex.umarsanyi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", item.url);
                            intent.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancel is sent only while the active cache map lists the URL as QUEUED or
            // DOWNLOADING. The URL, a timestamp and the cache file name go to FileDownloader
            // together.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        String url = item.url;
                        if (cacheService.currentMap != null && url != null && url.length() > 0) {
                            CacheItem.CacheItemStatus status = cacheService.currentMap.getStatus(url);
                            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                                intent = new Intent("com.dorvavex.umarsanyi.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", url);
                                intent.putExtra("com.dorvavex.umarsanyi.extra.TIMESTAMP", System.currentTimeMillis());
                                intent.putExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME", cacheService.currentFileName);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            // Both groups play the track; onCreateItemContextMenu adds only group 14.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the player holds this playlist and the index is
            // available in it, so a command from this list cannot reach a track of another
            // playlist.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAvailable(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isAvailable(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Reset progress. When the player holds this playlist, it seeks to 0 and the cached
            // progress for the track is zeroed. Otherwise only the cached progress is zeroed,
            // which needs the cache service. The list is redrawn only if something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isAvailable(itemId)) {
                        audioService.playIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.urlAt(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.itemAt(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.url);
                        } else {
                            intent = new Intent("com.dorvavex.umarsanyi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Base class hooks: this screen has a toolbar and is a list rather than a detail screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen. It inflates the control bar, wires the buttons, sets up the list and
     * restores saved state. It then either asks the manager for the playlist or builds the
     * playlist at once from this screen's arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio455104_activity_title);
        // The control bar sits in a ViewStub and is inflated here from music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout. The stub's id
            // goes away once it is replaced.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Each transport button is optional in the layout; any that are absent are skipped.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, because it is used without a null check here and
        // in later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the list's own size, so setHasFixedSize lets the RecyclerView
        // skip a full relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is the position of this class in activity_000_classes, with each entry
        // prefixed by the package name. For example, an entry "Audio455104" matches
        // "com.dorvavex.umarsanyi.Audio455104". It stays -1 when there is no match.
        if (parentClassIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            parentClassIndex = -1;
            int count = classNames.length;
            for (int index = 0; index < count; index++) {
                if (className.equals(prefix + classNames[index])) {
                    parentClassIndex = index;
                    break;
                }
            }
        }
        boolean restoringTrackInfo;
        // Restores dialog, refresh and status state. A restored pendingTrackInfoItem also counts
        // as restoring track info, which changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status line is shown at once, without waiting for the player.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // A load that is already running, for example one started before a rotation, is not
        // requested again; its result comes through PlaylistManagerReceiver. In that case only a
        // fresh start recomputes the flags, and an expansion in progress shows the refresh
        // spinner.
        if (!Audio455104_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.exists(this);
            if (playlistExpandable) {
                // Keeps the refresh entry, since the manager can rebuild this playlist from the
                // arrays.
                needRefreshAction = true;
                // A day-old saved playlist is reloaded unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // When no track arrays are found under the screen's name, the list is built straight
                // from this screen's arrays and shown without waiting for the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist builds its playlist with this same key.
                builder.key = "Audio455104/playlist_881849_367906_455104";
                builder.loadMode = Playlist.Builder.LoadMode.ASSET;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio455104_track_files),
                        resources.getStringArray(R.array.Audio455104_track_titles),
                        resources.getStringArray(R.array.Audio455104_track_descriptions),
                        resources.getStringArray(R.array.Audio455104_track_types));
                builder.sourceType = Playlist.SourceType.AUTOMATIC;
                // sortMode and repeatSetting take the saved shuffle and repeat modes, so a new
                // list starts in the modes the user last chose.
                builder.sortMode = getShuffleMode();
                builder.repeatSetting = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.exists(this);
            }
            if (Audio455104_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdController.load();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            initialRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme, because no toolbar
        // swatch is known yet.
        applyToolbarTheme(-1);
    }

    /**
     * Tells the base class not to color the window itself.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Managed dialogs: 2 shows the fetched track info, and 3 is the indeterminate progress shown
     * while it is fetched. onPrepareDialog fills both each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                // OK and cancel both clear showingTrackInfo, so a later save records the dialog as
                // closed and recreation does not bring it back.
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and drops the item.
                        // removeDialog discards the managed dialog, so the next showDialog(3)
                        // builds and prepares a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is either pinned to the toolbar with its icon or removed.
     * Refresh stays only while needRefreshAction holds, and a spinner requested earlier starts
     * once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for an expandable playlist. Progress that was
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels the fetch and drops the pending item and the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Items that need a playlist report unhandled when there is none,
     * which passes them on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Only tells the user that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, because the expanded playlist is shown through
            // refreshPlaylistView, which scrolls back to the saved index.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // When the player has a track, the share text uses its title in listening_to, unless
            // that title is the no_track text, followed by the item's URL after a space. Otherwise
            // this playlist's current item is described. An empty result falls back to the screen
            // label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = buildDescription(playlist.currentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityLabels.labelFor(this, parentClassIndex))
                        : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the player whichever playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves the list position and current track whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    /**
     * Fills the dialogs just before they appear. Dialog 2 gets the stored track fields, and dialog
     * 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title falls back to the track_has_no_title string.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each info row is a heading, a divider line and a text. All three show only when
                // the value is non-empty and are otherwise set to GONE, so empty rows take no
                // space.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known; a scrollTo before layout would be clamped to the top.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses how to fetch info for the pending item. Live streams get a status fetch.
            // Other items get tag metadata, read from the asset file for assets and from the URL
            // otherwise.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.stream.isLiveStream()) {
                    // A stream whose last status fetch failed is not fetched again, and its info
                    // is shown from the item alone.
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(Throwable error) {
                                // Records the failing URL, so the next request for this stream
                                // skips the fetch.
                                lastBadHtml = item.url;
                                showTrackInfo(item, TrackResult.empty());
                            }
                        });
                        infoTask = streamTask;
                        // The task takes the stream URL. Its listener reports either a result or
                        // an error, and both paths end in showTrackInfo.
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Posts the switch from dialog 3 to dialog 2 to the main thread, whatever thread
                // reports the metadata. An empty title from the tags falls back to the item's
                // title, and the stream status text is emptied so that row stays hidden.
                TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                    @Override
                    public void onMetadata(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor. openFd throws IOException
                // for an absent or compressed asset, and the dialog then opens with the item's own
                // title and description.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "audio" and URL "a.mp3" give "audio/a.mp3". A null or empty folder, or no
                        // playlist yet (still loading after a recreation), uses the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets read their tags from the URL.
                UrlInfoTask urlTask = new UrlInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            // There is no pending item, so only the progress dialog is taken down. The removal is
            // posted, so it runs after the current showDialog call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu entries that match the
     * saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound groups, passed as request codes by handleSetSoundPermission.
     * The track comes from the stored field, because the result carries only the code. A denial
     * does nothing beyond clearing the pending request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist. EXPANDED status rebuilds
     * it from the arrays, and SAVED reloads the saved file with a one-day max age. Any other
     * status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.resume();
            PlaylistStatus status = Audio455104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, refresh and status state for onCreate. The scroll offset is stored only while
     * the info dialog shows; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running, so onCreate can tell that a fetch was
        // cut off.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and the cache service when needed, registers the
     * three local receivers and refreshes the controls. Each step is guarded, so a repeated
     * onStart adds no second bind or registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the player if it is not running, and the result arrives in
        // playerConnection.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dorvavex.umarsanyi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvavex.umarsanyi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Started as well as bound, so running downloads outlive the screen.
            startService(new Intent("com.dorvavex.umarsanyi.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavex.umarsanyi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavex.umarsanyi.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavex.umarsanyi.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavex.umarsanyi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavex.umarsanyi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Saves the playlist, stops the cache sync, unbinds both services and unregisters the
     * receivers. The dropped view references make the next updateControls and setTitleText look
     * the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio455104_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarted, not serviceBound, decides the unbind, because unbindService is due once
        // bindService was called, even if the connection has not arrived yet.
        if (serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        // Also clears startProgressWhenReady, so onCreateOptionsMenu does not restart the spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies colors from the toolbar swatch. A background of -1 is taken as no color and leaves
     * the control bar unchanged. The foreground goes to applyToolbarTheme, where -1 likewise means
     * the theme's colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * audio_main supplies the recycler that onCreate uses without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The same array onCreate searches to find parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The adapter's play callback. A negative index means no track and is ignored.
     */
    @Override
    public final void onItemPlay(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's context menu. Each entry's group id selects the action in
     * onContextItemSelected, and its item id is the playlist index. Download entries appear only
     * for playable, non-asset, non-live items, and pause and stop appear only when the player
     * holds this playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on a device that can receive calls.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isPlayable() && !item.isAsset() && !item.stream.isLiveStream()) {
                // The download entries appear when the file is not cached, or when the cache
                // service is unbound and this cannot be checked.
                if (cacheService == null || !cacheService.isCached(item.url)) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (cacheService != null) {
                    CacheItem.CacheItemStatus status = cacheService.getItem(item.url).status;
                    if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (cacheService.isCached(item.url)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
            if (item != null) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentPlaylistPlaying() && playlist.isAvailable(index)) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress is offered whenever the player is bound.
            if (audioService != null) {
                menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
            }
        }
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. The
     * screen's result code is not used; the permission is checked again instead. A grant continues
     * the stored sound request, and otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    handleSetSoundPermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time and title setters look their view up on first use and keep it. A layout without the
     * view makes them do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is absent, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track as current. Then, if the adapter's playlist has an item at that index and
     * the player is bound, it gives the player this playlist and starts PLAY at the index. The
     * local index moves even when nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.dorvavex.umarsanyi.extra.TRACK_INDEX", index);
            startService(audioIntent);
            // Nulling the cached title view makes updateControls take the new track's title from
            // the player.
            trackTitleView = null;
            // If the connection is down, the bind is requested again with the same intent, and
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis through as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the loaded and not-loaded answers,
     * and a not-loaded answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.action.LOAD", null, this,
                Audio455104_PlaylistManager.class);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", "Audio455104_playlist.json");
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Needs writable external storage. Live streams are refused, and the ringtone type
     * is refused without telephony. The item and its playlist folder go to SetRingtoneService.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The whole item and the playlist folder are passed on, since asset URLs are
                    // relative to that folder, as in onPrepareDialog.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvavex.umarsanyi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvavex.umarsanyi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            // The action view from refresh_progress takes the item's place in the toolbar;
            // hideRefreshProgress passes null to give the item back its icon.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent,
     * so the manager already has it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.action.SAVE", null, this,
                Audio455104_PlaylistManager.class);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", "Audio455104_playlist.json");
        Audio455104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards. The list scrolls to the index saved by savePlaylistPosition, and any pending
     * auto-play request runs once the player is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so the track starts when the player is stopped, or
                // when it is paused on another playlist. For example, a player paused on this same
                // playlist is left alone and keeps its position.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Syncs the control bar with the player. When the player holds this playlist, the seek bar is
     * enabled with the track's duration as its maximum, the title and times are filled, and
     * polling starts if it is playing. Otherwise everything returns to the idle "0:00" state with
     * the no_track title.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The player's title replaces the shown one only when the title view was
                    // dropped, nothing has been shown yet, or no_track is shown, so a now-playing
                    // text from the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // A new listener is set each time. A user drag seeks the player only while it
                // holds this playlist, and the time label follows the thumb in either case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so its rows reflect the idle player.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the player is playing and holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the sound type and track, since the permission answer arrives later in another
     * callback. The storage permission is checked first. A rationale dialog is shown when the
     * platform asks for one. Once granted, groups 1, 2 and 3 map to the ringtone, notification and
     * alarm types. The stored values are cleared once the request ends, whichever way.
     */
    private void handleSetSoundPermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The negative button, any other button and cancelling all drop
                            // the pending request. The positive button asks for the
                            // permission with the stored code.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio455104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Storage is already granted, so the group is mapped to its sound type and the request
        // runs at once.
        switch (requestCode) {
            case 1:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * True whenever the player holds a playlist that matches this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Cancels the pending tick and leaves the time visible. Nothing happens while the time view
     * has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * running guards against posting the task twice, and the first tick comes after the timer's
     * interval.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /** Drops the running info fetch and the item it was for. */
    void clearPendingTrackInfo() {
        infoTask = null;
        pendingTrackInfoItem = null;
    }

    /** Scrolls the info dialog back to its top. */
    void resetTrackInfoView() {
        trackInfoScrollY = 0;
        View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** Writes the track info fields into the dialog's views, hiding the rows that have no value. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        }
        // values and rows run in parallel: values[i] decides rows[i], and rows[i][2] is the text
        // view. For example, an empty year hides year_heading, year_line and year_text.
        String[] values = {trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription};
        int[][] rows = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text}, {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text}, {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < rows.length; i++) {
            int visibility = values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int id : rows[i]) {
                View view = trackInfoView.findViewById(id);
                if (view != null) {
                    view.setVisibility(visibility);
                }
            }
            TextView text = (TextView) trackInfoView.findViewById(rows[i][2]);
            if (text != null && visibility == View.VISIBLE) {
                text.setText(values[i]);
            }
        }
    }

    /**
     * Clears the pending fetch and posts the switch from dialog 3 to dialog 2 onto the main
     * thread, with the fields filled from the stream result.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * A non-empty stream result puts the stream title under the item title after a blank line, and
     * fills the status row with online state, listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are emptied so those rows hide. For example, item "Radio" with stream
     * title "Song" gives "Radio", an empty line, then "Song".
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastText;
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            // An empty stream title keeps just the item title.
            trackTitle = result.getTitle().length() > 0 ? item.title + separator + separator + result.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * False for null and for the URL whose fetch last failed.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache entry's path through the cache service and checks the file on disk.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancelling
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the control bar colors. With -1, the active color is the contrast color of the toolbar
     * theme, left unchanged when the theme attribute is absent; any other value is used as it is.
     * The inactive color blends the theme with the active color, or equals the active color when
     * there is no theme.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.themeRef(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.contrastColor(ThemeUtils.resolveTheme(this, themeRef));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRef = ThemeUtils.themeRef(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.resolveTheme(this, themeRef), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL resets the shuffle icon and
     * tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each repeat mode sets its icon, with ONE_TRACK using the repeat-one icon. OFF ends tinted
     * inactive, and ONE_TRACK and ALL_TRACKS end tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.colorFor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies a shuffle mode to this playlist, the player's playlist, the indicator and the saved
     * preference, then shows the message if there is one. Turning shuffle on reshuffles this
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                // Reuse the local shuffle order so both playlists play in the same order
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied only when the sizes agree or the player's list is empty,
                    // so no entry points past the player's items; otherwise the player's playlist
                    // shuffles on its own.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, so the mode persists even if the process
                // ends right after.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat follows the same route as shuffle: the player, this playlist, the indicator, the
     * saved preference, then the message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameRes);
    }

    /**
     * A fixed-name preferences file holds the shuffle and repeat modes. The list position lives in
     * the per-activity getPreferences(MODE_PRIVATE) file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvavex.umarsanyi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the saved mode, with OFF as the default. valueOf throws on a stored name that is not a
     * RepeatMode constant. The playlist and player fallbacks are used only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the saved shuffle mode, with SEQUENTIAL as the default. valueOf throws on an unknown
     * name, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's own preferences. refreshPlaylistView reads
     * listIndex back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android M apps hold write-settings access without asking, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Devices without a TelephonyManager are treated as phones. Phone type NONE means the
     * device cannot ring for calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and asks the user first. OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Cancel, dismissal or any
     * other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int track) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user grants
                        // write-settings access, and the package URI selects this app's entry
                        // there.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvavex.umarsanyi"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    /**
     * Asks the manager to rebuild the playlist from this screen's four track arrays, passed as
     * resource ids, and to save it to the JSON file afterwards. A track-less playlist carrying the
     * key, modes and owner class goes to the manager first. The spinner runs until the EXPANDED
     * broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio455104_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio455104/playlist_881849_367906_455104";
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.sortMode = getShuffleMode();
        builder.repeatSetting = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio455104_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455104_track_files);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455104_track_titles);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio455104_track_descriptions);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455104_track_types);
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", "Audio455104_playlist.json");
        intent.putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Zeroes the seek bar and the time, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands a freshly loaded playlist to the service while keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a playlist in the player there is nothing to carry over, and the new
            // playlist is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares this screen's playlist with the player's field by field when they are
                // different objects. If they are the same object or equal, the new playlist keeps
                // its own index and only the playback state is copied.
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null playlist field fails instanceof and counts as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.key, current.key)
                                || !ObjectUtils.equal(servicePlaylist.sortMode, current.sortMode)
                                || !ObjectUtils.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.sourceType, current.sourceType)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, current.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // Different playlists that still match the new one carry over the playing
                    // track. A non-matching player playlist ends the method here, so the player
                    // keeps its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The player's index is reused when it still points at the item being played.
                    // Otherwise the item is searched for in the new list, first with equals and
                    // then by URL ignoring case; for example, a playing item whose URL sits at
                    // position 4 of the new list gives index 4. An index that is not valid in the
                    // new list leaves the new list's index unchanged.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index == -1 && currentItem.url != null) {
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Given to the player even when the player held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavex.umarsanyi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. Loaded and expanded playlists replace the playlist field
     * with the manager's current playlist, take the saved modes and are synced to the player.
     * Not-loaded starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the player is attached only if it is bound
                // and holds either no playlist or one matching the old list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455104_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    updateControls();
                    // A track that was paused before loading starts blinking again.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same as a load, but without a save here, because expandPlaylist already asked the
            // manager to save after expanding. The spinner is hidden at the end.
            if ("com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio455104_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a PlaylistStatus,
            // and only ERROR_EXPANDING changes anything here, by hiding the spinner.
            if (!"com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavex.umarsanyi.Audio455104.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's local broadcasts, but only while the player holds this playlist, so
     * playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // Each playback state updates the buttons, the blinking and the progress. A stopped
            // player clears the title unless it shows no_track. The list is redrawn afterwards for
            // every state.
            if ("com.dorvavex.umarsanyi.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvavex.umarsanyi.extra.STATE");
                intent.getIntExtra("com.dorvavex.umarsanyi.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates from the player move the bar and the time label without polling.
            if ("com.dorvavex.umarsanyi.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvavex.umarsanyi.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the player is
            // stopped and a title other than no_track is on screen.
            if ("com.dorvavex.umarsanyi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvavex.umarsanyi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no action, and an ERROR message replaces the title.
            if (!"com.dorvavex.umarsanyi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavex.umarsanyi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on storage and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields from its background thread.
         */
        Audio455104 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute redraws the list only when
            // needed. The first loop runs while the player is bound and also updates play status,
            // while the second only checks files. Both stop early when the task is cancelled.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable;
                // A read-only mount still lets existing files be read, so it counts as available.
                if (!Environment.MEDIA_MOUNTED.equals(externalStorageState) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    storageAvailable = false;
                } else {
                    storageAvailable = true;
                }
                // Needed only to resume QUEUED downloads.
                boolean networkAvailable = NetworkUtils.isOnline(activity);
                if (activity.audioService != null) {
                    // Play status is taken from the player only when it holds this playlist.
                    // Otherwise no row is treated as the current track, and any PLAYING or
                    // STREAMING entry is marked STOPPED below.
                    boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            // URLs are compared after normalizeUrl and ignoring case, so the same
                            // address written in another letter case still matches.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag is kept only while storage is available and
                                // the file exists. A DOWNLOADED status with the flag unset is
                                // brought in line: the flag is set if the file is present, and
                                // otherwise the status goes back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads restart when the device is online, but only for
                                // playable, non-live items. A PLAYING or STREAMING entry that is
                                // not the player's current track is marked STOPPED.
                                if (networkAvailable && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isPlayable() && !item.stream.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (playlistPlaying && isCurrent) {
                                CacheItem.CacheItemStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, and play statuses are left
                    // untouched.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled; the list view may
         * already be gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
