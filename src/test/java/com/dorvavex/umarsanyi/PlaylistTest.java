/*
 * Robolectric tests of how the Audio455104 screen builds its playlist from resource arrays, saves
 * it to a JSON file and loads it back through Audio455104_PlaylistManager, refreshes it while
 * showing a spinner, and moves between tracks with prev, next, shuffle and repeat. host()
 * registers a local receiver for the manager's broadcasts and appends each one to seen, so a test
 * waits on counts of entries through AppHarness.await and then compares the whole sequence.
 * Helpers read the activity's private playlist field by reflection and read the RecyclerView rows
 * after idling the main looper. rows marks the bold row with '*', and tap turns that mark into a
 * row index.
 */
package com.dorvavex.umarsanyi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvavex.umarsanyi.Playlist.RepeatMode;
import com.dorvavex.umarsanyi.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PlaylistTest {
    /**
     * M is the prefix of the manager's action and broadcast names; without its trailing dot it is
     * also the name of the manager's shared preferences. F is the file name passed to the manager
     * in an extra. TITLES is the expected rows() output when no row is bold.
     */
    static final String M = "com.dorvavex.umarsanyi.Audio455104.PlaylistManager.", F = "Audio455104_playlist.json",
            TITLES = "[Morning Tone, Evening Tone, Remote Track, Live Radio]";
    /**
     * Filled by host()'s receiver with the action suffix, plus ":STATUS" when the status extra is
     * present, for example "PLAYLIST_NOT_LOADED:NOT_FOUND". JUnit builds a new test instance for
     * each test, so each test starts with an empty list.
     */
    final List<String> seen = new ArrayList<>();

    @Test
    public void screenBuildsTheTracksFromTheArrays() throws Exception {
        try (AppHarness h = new AppHarness()) {
            Audio455104 s = h.launch().get();
            assertEquals(TITLES, rows(s).toString());
            Playlist p = pl(s);
            AudioItem a = p.itemAt(0), f = p.itemAt(2), l = p.itemAt(3);
            // Track 0 is a playable asset, track 2 is a remote http file, and track 3 is the only
            // live stream.
            assertTrue(a.isAsset() && a.isPlayable() && !a.stream.isLiveStream());
            // openFd throws when the asset is missing, so this checks that the item's folder and
            // url name a real asset.
            h.app.getAssets().openFd(p.folder + "/" + a.url).close();
            assertTrue(!f.isAsset() && f.hasUrl() && f.url.startsWith("http:") && !f.stream.isLiveStream());
            assertTrue(!l.isAsset() && l.isPlayable() && l.stream.isLiveStream());
        }
    }

    @Test
    public void freshInstallExpandsSavesOnStopAndLoadsOnTheNextStart() throws Exception {
        try (AppHarness h = host()) {
            ActivityController<Audio455104> c = h.launch();
            // On a fresh install there is no file, so the manager reports NOT_FOUND, expands the
            // arrays and saves once.
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 1));
            assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
            assertEquals(TITLES, rows(c.get()).toString());
            assertTrue(menu(c.get()).findItem(R.id.refresh).isVisible());
            // Turning shuffle on makes the saved playlist differ from the defaults, so the later
            // field comparison also covers shuffleMode and shuffleOrder.
            c.get().findViewById(R.id.indicator_shuffle).performClick();
            Playlist saved = pl(c.get());
            // Stopping the screen triggers the second save, and the next launch must load exactly
            // that file.
            c.pause().stop();
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 2));
            Audio455104 s = h.launch().get();
            assertTrue(h.await(() -> n("PLAYLIST_LOADED") == 1));
            Playlist loaded = pl(s);
            // The loaded playlist is a new object, but each named field, read by reflection, must
            // equal the saved one.
            assertNotSame(saved, loaded);
            assertTrue(loaded.matches(saved));
            for (String f : "key folder ownerClass sortMode shuffleMode sourceType repeatMode loadMode items shuffleOrder"
                    .split(" ")) {
                assertEquals(f, (Object) getField(saved, f), (Object) getField(loaded, f));
            }
        }
    }

    @Test
    public void staleOrMissingFileIsExpandedFromTheArraysAndSaved() throws Exception {
        try (AppHarness h = host()) {
            // The seeded one-track file is two days old (2 × 86400000 ms), so it is reported STALE
            // and the four array tracks replace it.
            seed(h, list(h, "track2.wav"), 2 * 86400000L);
            ActivityController<Audio455104> c = h.launch();
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 1));
            assertEquals(TITLES, rows(c.get()).toString());
            c.pause().stop();
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 2));
            // Deleting the file before restart forces the NOT_FOUND path; the whole broadcast
            // sequence is checked below.
            assertTrue(h.app.getFileStreamPath(F).delete());
            c.restart();
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 3));
            assertEquals("[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, "
                    + "PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", seen.toString());
        }
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrError() throws Exception {
        try (AppHarness h = host()) {
            Audio455104 s = h.launch().get();
            assertTrue(h.await(() -> n("PLAYLIST_SAVED") == 1));
            MenuItem r = menu(s).findItem(R.id.refresh);
            // Refresh swaps the item's action view for a ProgressBar, which is cleared once the
            // second PLAYLIST_EXPANDED arrives.
            assertTrue(s.onOptionsItemSelected(r));
            assertTrue(r.getActionView() instanceof ProgressBar);
            assertTrue(h.await(() -> n("PLAYLIST_EXPANDED") == 2));
            assertNull(r.getActionView());
            s.onOptionsItemSelected(r);
            // With the manager's current playlist cleared during the second refresh, the expansion
            // is expected to end with ERROR_EXPANDING, and the spinner must still be removed.
            Audio455104_PlaylistManager.setCurrentPlaylist(null);
            assertTrue(r.getActionView() instanceof ProgressBar);
            assertTrue(h.await(() -> seen.contains("ERROR:ERROR_EXPANDING")));
            assertNull(r.getActionView());
        }
    }

    @Test
    public void managerKeepsItsStatusCancelsAndRefusesAnEmptySave() throws Exception {
        try (AppHarness h = host()) {
            // A 30000-entry file saved 0 ms ago is fresh rather than stale, and it is large enough
            // that the LOAD below is still running when CANCEL arrives.
            String[] big = new String[30000];
            Arrays.fill(big, "track1.wav");
            seed(h, list(h, big), 0);
            // while an expansion runs the screen neither loads nor saves
            h.app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit()
                    .putString("STATUS", "EXPANDING").commit();
            // Built directly instead of through h.launch, so the stored EXPANDING status is
            // already in place when the screen starts; the spinner shows it.
            ActivityController<Audio455104> c = Robolectric.buildActivity(Audio455104.class).setup();
            h.pump();
            assertTrue(menu(c.get()).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
            c.pause().stop();
            // Stopping while the status is EXPANDING must not start the manager to save.
            assertNull(shadowOf(h.app).peekNextStartedService());
            // Nothing has been loaded, so this SAVE is expected to be refused with ERROR_SAVING.
            start(h, "SAVE");
            assertTrue(h.await(() -> seen.size() == 1));
            start(h, "LOAD");
            start(h, "CANCEL");
            assertTrue(h.await(() -> seen.size() == 2));
            // With a one-track playlist set, EXPAND adds two more broadcasts, in the order checked
            // below.
            Audio455104_PlaylistManager.setCurrentPlaylist(list(h, "track1.wav"));
            start(h, "EXPAND");
            assertTrue(h.await(() -> seen.size() == 4));
            assertEquals("[ERROR:ERROR_SAVING, ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING, ERROR:ERROR_EXPANDING]",
                    seen.toString());
            // The status persisted in the preferences ends as the last error.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio455104_PlaylistManager.readStatus(h.app));
        }
    }

    @Test
    public void prevAndNextWithoutPlayerMoveTheCurrentRow() throws Exception {
        try (AppHarness h = new AppHarness()) {
            // An unbindable START action leaves audioService null, so prev and next only move the
            // highlighted row.
            shadowOf(h.app).declareActionUnbindable("com.dorvavex.umarsanyi.audio.action.START");
            Audio455104 s = h.launch().get();
            assertNull(getField(s, "audioService"));
            int n = R.id.next, p = R.id.prev;
            // With no current row, next selects row 0, and prev on row 0 stays there.
            assertEquals(0, tap(s, n));
            assertEquals(0, tap(s, p));
            // With repeat off, next stops at the last row, 3.
            tap(s, n);
            tap(s, n);
            assertEquals(3, tap(s, n));
            assertEquals(3, tap(s, n));
            // Two clicks move repeat to all tracks, so next wraps from 3 to 0 and prev wraps from
            // 0 to 3.
            tap(s, R.id.indicator_repeat);
            tap(s, R.id.indicator_repeat);
            assertEquals(0, tap(s, n));
            assertEquals(3, tap(s, p));
            // With shuffle on, next follows shuffleOrder: it takes the entry after 3's position,
            // modulo 4. For order [2, 3, 0, 1] that gives 0.
            tap(s, R.id.indicator_shuffle);
            List<Integer> o = pl(s).shuffleOrder;
            assertEquals((int) o.get((o.indexOf(3) + 1) % 4), tap(s, n));
            assertEquals(3, tap(s, p));
        }
    }

    @Test
    public void shuffleIndicatorAndSubmenuSwitchTheOrder() throws Exception {
        try (AppHarness h = new AppHarness()) {
            Audio455104 s = h.launch().get();
            Playlist p = pl(s);
            // Each click toggles the mode and toasts; the order must be a permutation of 0..3,
            // which is checked on a sorted copy.
            s.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertEquals(ShuffleMode.SHUFFLE, p.shuffleMode);
            List<Integer> o = new ArrayList<>(p.shuffleOrder);
            Collections.sort(o);
            assertEquals(Arrays.asList(0, 1, 2, 3), o);
            s.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
            assertEquals(ShuffleMode.SEQUENTIAL, p.shuffleMode);
            // The submenu item sets the same mode as the indicator.
            shadowOf(s).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(ShuffleMode.SHUFFLE, p.shuffleMode);
        }
    }

    @Test
    public void repeatIndicatorCyclesAndTheModesHoldAfterRecreation() throws Exception {
        try (AppHarness h = new AppHarness()) {
            ActivityController<Audio455104> c = h.launch();
            // Each click moves repeatMode one step in enum order, starting from values()[0]: 1,
            // then 2, then back to 0, each with its toast.
            String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
            for (int i = 0; i < 3; i++) {
                c.get().findViewById(R.id.indicator_repeat).performClick();
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(RepeatMode.values()[(i + 1) % 3], pl(c.get()).repeatMode);
            }
            // The submenu items map in order to values()[0..2], so the loop leaves ALL_TRACKS set.
            int[] items = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
            for (int i = 0; i < 3; i++) {
                shadowOf(c.get()).clickMenuItem(items[i]);
                assertEquals(RepeatMode.values()[i], pl(c.get()).repeatMode);
            }
            shadowOf(c.get()).clickMenuItem(R.id.shuffle_mode_on);
            c.recreate();
            // The recreated screen gets its playlist asynchronously, so the test waits before
            // checking that both modes and their menu checks survived.
            assertTrue(h.await(() -> pl(c.get()) != null));
            assertEquals(RepeatMode.ALL_TRACKS, pl(c.get()).repeatMode);
            assertEquals(ShuffleMode.SHUFFLE, pl(c.get()).shuffleMode);
            Menu m = menu(c.get());
            assertTrue(m.findItem(R.id.repeat_mode_all).isChecked() && m.findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void trackInfoBeingFetchedSurvivesRecreation() throws Exception {
        try (AppHarness h = new AppHarness()) {
            // a remote file, and an asset while the recreated screen still waits for its saved playlist
            for (int track : new int[]{2, 0}) {
                ActivityController<Audio455104> c = h.launch();
                // A group 6 item whose id is the track index is the screen's "Track info" entry.
                RoboMenuItem info = new RoboMenuItem(track);
                info.setGroupId(6);
                c.get().onContextItemSelected(info);
                Bundle b = new Bundle();
                // The state bundle is sent through a Parcel, so the new screen sees only what
                // survives parceling.
                c.saveInstanceState(b).pause().stop().destroy();
                Parcel p = Parcel.obtain();
                p.writeBundle(b);
                p.setDataPosition(0);
                // Android restores the progress dialog, Robolectric does not
                Robolectric.buildActivity(Audio455104.class, c.getIntent())
                        .setup(p.readBundle(getClass().getClassLoader())).get().showDialog(3);
                // Dialog 3 is the progress dialog; once the fetch finishes, the latest dialog
                // shows the track's title.
                assertTrue(h.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
                assertEquals(track == 2 ? "Remote Track" : "Morning Tone",
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            }
        }
    }

    /**
     * Subscribes seen to the manager's five broadcasts. An intent matches only if the filter has
     * each of its categories, so adding the default category lets through broadcasts that carry
     * it.
     */
    private AppHarness host() throws Exception {
        AppHarness h = new AppHarness();
        IntentFilter f = new IntentFilter();
        for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
            f.addAction(M + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String st = i.getStringExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.STATUS");
                // M.length() + 10 skips both the prefix and "broadcast.", for example
                // "PLAYLIST_SAVED", or "ERROR:ERROR_SAVING" when a status is present.
                seen.add(i.getAction().substring(M.length() + 10) + (st != null ? ":" + st : ""));
            }
        }, f);
        return h;
    }

    /**
     * Counts exact matches only, so "PLAYLIST_SAVED" does not count any entry that carries a
     * status suffix.
     */
    private int n(String b) {
        return Collections.frequency(seen, b);
    }

    /**
     * Starts the manager with the action M + "action." + action, on file F.
     */
    private static void start(AppHarness h, String action) {
        h.app.startService(new Intent(M + "action." + action, null, h.app, Audio455104_PlaylistManager.class)
                .putExtra("com.dorvavex.umarsanyi.PlaylistManager.extra.FILENAME", F));
    }

    /**
     * Builds a playlist under the key used in these tests; the file names fill both of setTracks'
     * first two arrays.
     */
    private static Playlist list(AppHarness h, String... files) {
        Playlist.Builder b = new Playlist.Builder(h.app);
        b.key = "Audio455104/playlist_881849_367906_455104";
        return b.setTracks(files, files, null, new String[]{"asset", "asset"}).build();
    }

    // the saved file as the manager writes it, age ms old
    private static void seed(AppHarness h, Playlist p, long age) throws Exception {
        // Serializes the playlist in memory, then rewrites its first "timestamp" so the file
        // appears age ms old. An age of 0 gives a fresh file, and 2 days gives one the screen
        // reports STALE. Mode 0 overwrites any earlier file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.Serializer(p).write(new DataOutputStream(bytes));
        try (OutputStream out = h.app.openFileOutput(F, 0)) {
            out.write(bytes.toString("UTF-8").replaceFirst("\"timestamp\":\\d+",
                    "\"timestamp\":" + (System.currentTimeMillis() - age)).getBytes("UTF-8"));
        }
    }

    private static Playlist pl(Audio455104 s) {
        // Null until the screen holds a playlist; the recreation test waits on this.
        return getField(s, "playlist");
    }

    private static Menu menu(Audio455104 s) {
        // Idles the looper first so the toolbar menu reflects pending updates.
        idle();
        return ((Toolbar) s.findViewById(R.id.toolbar)).getMenu();
    }

    // the rows' titles, the current (bold) one marked with '*'
    private static List<String> rows(Audio455104 s) {
        // Only children currently laid out are read, and each row's title is checked for a bold
        // face (style 1 is Typeface.BOLD).
        idle();
        RecyclerView v = (RecyclerView) s.findViewById(R.id.recycler);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < v.getChildCount(); i++) {
            TextView t = (TextView) v.getChildAt(i).findViewById(R.id.item_title);
            r.add((t.getTypeface() != null && t.getTypeface().getStyle() == 1 ? "*" : "") + t.getText());
        }
        return r;
    }

    private static int tap(Audio455104 s, int id) {
        // After the click, everything but commas and '*' is deleted. For example, "[Morning Tone,
        // *Evening Tone, …]" becomes ",*,,", which gives 1, and -1 means no row is bold.
        s.findViewById(id).performClick();
        // the current row's index: the commas before its '*'
        return rows(s).toString().replaceAll("[^,*]", "").indexOf('*');
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running posted work and work delayed by up
        // to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
