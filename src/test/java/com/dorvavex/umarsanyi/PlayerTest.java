/*
 * Robolectric tests for playback. open launches the screen, or builds it from a given intent,
 * records player broadcasts into heard, waits until the screen has a playlist and keeps the
 * AudioService in svc. Tests then tap rows, click buttons and menu items, and advance the main
 * looper with idle. They check svc's state, the data source of the MediaPlayer caught by the
 * ShadowMediaPlayer create listener, and the text and visibility of the controls. The last two
 * tests skip open and drive AudioService with PLAY intents that carry a pending playlist load
 * intent.
 */
package com.dorvavex.umarsanyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String X = "com.dorvavex.umarsanyi.extra.", B = "com.dorvavex.umarsanyi.broadcast.";
    private static final String URL = "http://localhost:18455/audio/track3.mp3";
    /**
     * Each entry is the action with B removed, a space, then the value of the broadcast's first
     * extra, such as STATE_CHANGED Playing.
     */
    private final List<String> heard = new ArrayList<>();
    private AppHarness host;
    private Audio455104 screen;
    private AudioService svc;
    /**
     * Holds the last MediaPlayer created, so a resume can be checked to reuse the same instance.
     */
    private MediaPlayer player;

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, null);
            play(0);
            assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Playing"), heard);
            AssetFileDescriptor fd = h.app.getAssets().openFd("Audio455104/track1.wav");
            // Row 0 plays a packaged asset, matched by file descriptor, start offset and length
            // rather than by URL.
            assertEquals(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), shadowOf(player).getDataSource());
            assertFalse(svc.isStreaming());
            // The registered 60000 ms duration is shown as 1:00.
            assertEquals("Morning Tone 0:00 1:00", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
            assertShown(R.id.pause, R.id.play);
            // After 3000 ms of looper time, the seek bar has passed 2000 but not the player's
            // position, and the time text matches the bar.
            idle(3000);
            int at = bar().getProgress();
            assertTrue(at > 2000 && at <= svc.getPosition());
            assertEquals(TimeFormat.format(at), text(R.id.time_current));

            // Row 2 is URL and is streamed.
            play(2);
            assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
            assertTrue(svc.isStreaming());
            assertEquals("Remote Track", text(R.id.track_title));
        }
    }

    @Test
    public void pausePlayAndStopButtonsAndStopInTheMenu() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, null);
            play(0);
            idle(5000);
            click(R.id.pause);
            int at = svc.getPosition();
            assertTrue(svc.isPaused() && !svc.isPlaying() && at >= 5000);
            assertShown(R.id.play, R.id.pause);
            // 600 ms into the pause, the current time is hidden.
            idle(600);
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            MediaPlayer paused = player;
            click(R.id.play);
            assertTrue(svc.isPlaying());
            // Play resumes the same MediaPlayer, within 100 ms of where it paused.
            assertSame(paused, player);
            assertTrue(svc.getPosition() - at < 100);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            assertShown(R.id.pause, R.id.play);
            click(R.id.stop);
            assertStopped();

            play(1);
            // The stop menu item has the same effect as the stop button.
            shadowOf(screen).clickMenuItem(R.id.stop);
            h.pump();
            assertStopped();
        }
    }

    @Test
    public void prevNextFollowTheShuffleOrderAndCompletionFollowsTheRepeatMode() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, null);
            // Gives that stream URL a 60000 ms duration too, so a track with that data source
            // prepares.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18455/stream"), new MediaInfo(60000, 0));
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
            // Copied after shuffle is turned on. prev and next walk this order, not the row order.
            List<Integer> order = new ArrayList<>(svc.getPlaylist().shuffleOrder);
            play(order.get(0));
            click(R.id.next);
            assertPlaying(order.get(1));
            click(R.id.prev);
            assertPlaying(order.get(0));

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
            // 61000 ms outlasts the 60000 ms track, so it completes. Single repeat restarts the
            // same track from under 5000 ms.
            idle(61000);
            assertPlaying(order.get(0));
            assertTrue(svc.getPosition() < 5000);
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            // With repeat all, completing the fourth track in shuffle order plays the first one
            // again.
            play(order.get(3));
            idle(61000);
            assertPlaying(order.get(0));
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
            // With repeat off, completion stops playback and the index stays on the finished
            // track.
            play(order.get(3));
            idle(61000);
            assertTrue(svc.isStopped());
            assertEquals((int) order.get(3), svc.getPlaylist().currentIndex());
        }
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, null);
            play(0);
            SeekBar bar = bar();
            // The middle of the track area between the paddings, so the seek lands near 30000 of
            // 60000 ms, inside the asserted range of 25000 to 35000.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                // A down and then an up at the same point makes a single tap at that point.
                bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
            }
            h.pump();
            int at = svc.getPosition();
            assertTrue(String.valueOf(at), at > 25000 && at < 35000 && at == bar.getProgress());
            assertEquals(TimeFormat.format(at), text(R.id.time_current));
        }
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndStops() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, null);
            // Setting URL as a data source throws IOException, so row 2 cannot play.
            ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("no decoder"));
            tap(2);
            assertEquals("ERROR Unable to play Remote Track", heard.get(heard.size() - 1));
            assertEquals("Unable to play Remote Track", text(R.id.track_title));
            assertTrue(svc.isStopped());
            assertShown(R.id.play, R.id.pause);
        }
    }

    @Test
    public void launchIntentAutoPlayTrackPlaysThatTrack() throws Exception {
        try (AppHarness h = new AppHarness()) {
            open(h, new Intent(h.app, Audio455104.class).putExtra("AutoPlayTrack", 1));
            assertPlaying(1);
        }
    }

    @Test
    public void downloadAndPlayIntentLoadsTheSavedPlaylistAndPlaysTheCachedFile() throws Exception {
        try (AppHarness h = new AppHarness()) {
            h.mediaInfo();
            ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
            // a fresh install: the screen has the manager expand and save the playlist, then the user leaves
            h.launch().pause().stop().destroy();
            assertTrue(h.await(() -> Audio455104_PlaylistManager.readStatus(h.app) == PlaylistStatus.SAVED));
            // the app's process ended: a new player service with no playlist
            h.services.remove(AudioService.class).onDestroy();
            // Registers a fresh map as audio_cache.dat with URL marked downloaded under its
            // generated file name.
            AudioCacheMap map = new AudioCacheMap(null);
            AudioCacheService.registerMap("audio_cache.dat", map);
            map.setFileName(URL, map.makeFileName(URL));
            map.setDownloaded(URL, true);
            File file = new File(map.getFilePath(URL));
            // mkdirs returns false if the directory already exists, and createNewFile returns
            // false if the file does, so both must be new.
            assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(60000, 0));

            // PLAY for index 2, carrying a PendingIntent that has the playlist manager load
            // Audio455104_playlist.json.
            Intent play = new Intent("com.dorvavex.umarsanyi.audio.action.PLAY", null, h.app, AudioService.class)
                    .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(h.app, 1,
                            Audio455104_PlaylistManager.createLoadIntent(h.app, "Audio455104_playlist.json"), 0));
            PendingIntent pending = PendingIntent.getService(h.app, 2, play, 0);
            svc = h.service(AudioService.class);
            // There is no playlist before the send.
            assertEquals(null, svc.getPlaylist());
            pending.send();
            assertTrue(h.await(() -> svc.isPlaying()));
            assertEquals("Audio455104/playlist_881849_367906_455104", svc.getPlaylist().key);
            assertEquals(2, svc.getPlaylist().currentIndex());
            // Index 2 plays from the cached file rather than from URL.
            assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(player).getDataSource());
            assertFalse(svc.isStreaming());

            // Once URL is no longer marked downloaded, the same intent streams it.
            map.setDownloaded(URL, false);
            pending.send();
            assertTrue(h.await(() -> svc.isPlaying() && svc.isStreaming()));
            assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        }
    }

    @Test
    public void playIntentOnAFreshInstallPlaysFromThePlaylistTheScreenExpands() throws Exception {
        try (AppHarness h = new AppHarness()) {
            h.mediaInfo();
            svc = h.service(AudioService.class);
            // Called directly before any screen exists, so the service has to wait for a playlist.
            svc.onStartCommand(new Intent("com.dorvavex.umarsanyi.audio.action.PLAY", null, h.app, AudioService.class)
                    .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(h.app, 1,
                            Audio455104_PlaylistManager.createLoadIntent(h.app, "Audio455104_playlist.json"), 0)), 0, 1);
            // nothing is saved yet: the screen has the manager expand the playlist, and the waiting player takes that one
            h.launch();
            assertTrue(h.await(() -> svc.isPlaying()));
            // Index 1 is Evening Tone.
            assertEquals("Evening Tone", svc.getCurrentItem().title);
        }
    }

    private void open(AppHarness h, Intent launch) throws IOException {
        host = h;
        h.mediaInfo();
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                heard.add(intent.getAction().substring(B.length()) + " " + extras.get(extras.keySet().iterator().next()));
            }
        }, filter);
        // With no launch intent, the harness launcher is used. Otherwise the activity is built
        // from the given intent and set up.
        screen = launch == null ? h.launch().get() : Robolectric.buildActivity(Audio455104.class, launch).setup().get();
        // Polls the screen's playlist field by reflection until it is set.
        h.await(() -> getField(screen, "playlist") != null);
        svc = h.service(AudioService.class);
    }

    private void tap(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        // Scrolling then advancing the looper 20 ms lays out the row, so its view holder exists
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    private void play(int row) {
        tap(row);
        assertPlaying(row);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * Advances the main looper's clock by ms, so timed callbacks and playback progress run, then
     * pumps the harness.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private void assertPlaying(int index) {
        assertTrue(host.await(() -> svc.isPlaying()));
        assertEquals(index, svc.getPlaylist().currentIndex());
        // The shown title must match the same index in the track titles resource array.
        assertEquals(screen.getResources().getStringArray(R.array.Audio455104_track_titles)[index], text(R.id.track_title));
    }

    private void assertStopped() {
        assertTrue(svc.isStopped() && !svc.hasTrack());
        // After a stop, both position and duration report -1.
        assertEquals("-1 -1", svc.getPosition() + " " + svc.getDuration());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, bar().getProgress());
        assertShown(R.id.play, R.id.pause);
    }

    /**
     * The shown button must be VISIBLE, and the other one GONE rather than just INVISIBLE.
     */
    private void assertShown(int shown, int gone) {
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        assertEquals(View.GONE, screen.findViewById(gone).getVisibility());
    }

    private SeekBar bar() {
        return (SeekBar) screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
