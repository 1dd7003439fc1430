/*
 * Robolectric tests for the audio cache. Each test launches the Audio455104 screen through an
 * AppHarness, drives it by building and selecting its row context menu items, and asserts on the
 * cache items AudioCacheService holds, the files it writes and the broadcasts it sends. start must
 * run first in every test: it sets the shared fields h, cs and c, registers the receiver that
 * fills got, and clears got once the launch's first broadcast has arrived. The helpers offered,
 * pick, download, st, file and saved all read or drive that shared state, and end calls onDestroy
 * on whichever cache service cs holds when the test finishes.
 */
package com.dorvavex.umarsanyi;

import static com.dorvavex.umarsanyi.CacheItem.CacheItemStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * B prefixes the cache broadcast actions that start listens for. MAIN and SCREEN are map file
     * names for AudioCacheMap.load and save, so saved(MAIN) reads back what the service wrote.
     * BODY is 22 characters long.
     */
    private static final String MP3 = "/audio/track3.mp3", URL = "http://localhost:18455" + MP3, BODY = "ID3 remote track bytes",
            P = "com.dorvavex.umarsanyi.", B = P + "AudioCache.broadcast.", X = P + "extra.", MAIN = "audio_cache.dat",
            SCREEN = "Audio455104_cache.dat";
    /**
     * Holds the part after the last dot of each received action, in arrival order. Tests compare
     * indexOf and lastIndexOf in it, so the order matters.
     */
    private final List<String> got = new ArrayList<>();
    private AppHarness h;
    private ActivityController<Audio455104> c;
    private AudioCacheService cs;
    /**
     * Holds the notification posted under R.id.audio_download_notification, read again on every
     * PROGRESS broadcast, so it ends up as the last one.
     */
    private Notification progress;

    @Test
    public void downloadFetchesTheTrackOnceWithProgressIntoTheCache() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            // Before anything is cached, row 2 offers groups 11 and 12.
            assertTrue(offered(2).containsAll(asList(11, 12)));
            // not for an asset, a live stream or a track already cached
            for (int i : new int[]{0, 3}) assertFalse(offered(i).contains(11) || offered(i).contains(12));
            // Group 13 is used below to cancel a queued item and group 19 to delete a cached one.
            // Row 2 offers neither while its track is only ready.
            assertFalse(offered(2).contains(13) || offered(2).contains(19));
            download();
            // Once row 2 is cached, groups 11 and 12 disappear from its menu.
            assertFalse(offered(2).contains(11) || offered(2).contains(12));
            assertEquals(DOWNLOADED, st(URL));
            // ISO-8859-1 maps each byte to one char, so the file equals BODY only if every one of
            // the 22 bytes arrived unchanged.
            assertEquals(BODY, new String(Files.readAllBytes(file().toPath()), "ISO-8859-1"));
            assertTrue(got.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
            // The last progress notification reads 22 of 22, the full length of BODY.
            assertEquals(BODY.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(BODY.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertTrue(shadowOf(cs).isForegroundStopped());
            // A second download of the cached track yields ALREADY_IN_CACHE, and the server still
            // counts one request for MP3.
            pick(12, 2);
            assertTrue(h.await(() -> got.contains("ALREADY_IN_CACHE")));
            assertEquals(1, h.hits(MP3));
            assertTrue(shadowOf(cs).isForegroundStopped());
        }
    }

    @Test
    public void offlineOrHtmlDownloadChangesNothingAndTheNextDownloadIsSaved() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            ConnectivityManager cm = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo on = cm.getActiveNetworkInfo();
            ShadowConnectivityManager net = shadowOf(cm);
            // With no active network, download returns false, no item is created and no foreground
            // notification is posted.
            net.setActiveNetworkInfo(null);
            pick(12, 2);
            h.pump();
            assertFalse(cs.download(URL) || cs.hasItem(URL));
            assertNull(shadowOf(cs).getLastForegroundNotification());
            net.setActiveNetworkInfo(on);
            // Serving HTML under the mp3 path makes the next download end in ERROR.
            h.serve(MP3, "text/html", "<html></html>");
            pick(12, 2);
            // a user's next tap comes after the service has taken in the save that follows the error
            assertTrue(h.await(() -> st(URL) == ERROR && got.contains("ERROR") && got.lastIndexOf("SAVED") > got.indexOf("ERROR")));
            // Neither the final file nor its .part sibling is left behind after the error.
            assertFalse(file().exists() || new File(file() + ".part").exists());
            // Waits past the current millisecond, so the next change counts as newer than the save
            // that followed the error.
            Thread.sleep(2);
            h.serve(MP3, "audio/mpeg", BODY);
            download();
            assertTrue(h.await(() -> saved(MAIN).isCached(URL)));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenTheDownloadEnds() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            // Registers the cache's future file path as 60000 ms of playable media, so the player
            // can prepare it once the download lands.
            String path = cs.currentMap.getDirectory() + "/" + cs.currentMap.makeFileName(URL);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            AudioService p = h.service(AudioService.class);
            pick(11, 2);
            // Pausing and stopping the activity before the download ends shows that playback does
            // not depend on the screen staying up.
            c.pause().stop();
            // started, not only bound: the service and its download outlive the screen
            assertTrue(h.started.contains(P + "AudioCache.action.START"));
            assertTrue(h.await(() -> p.isPlaying()));
            assertEquals(URL, p.getCurrentItem().url);
            // The track plays from the cached file, not as a stream.
            assertFalse(p.isStreaming());
            assertTrue(cs.isCached(URL));
        }
    }

    @Test
    public void cancelDropsAQueuedDownloadAndStopsARunningOneRemovingItsPart() throws Exception {
        // Keeps the slow server's response open until it is released, so the download stays in
        // DOWNLOADING with its .part file on disk.
        CountDownLatch gate = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 1000 bytes but writes only 10, so the client keeps waiting for the rest.
            x.sendResponseHeaders(200, 1000);
            x.getResponseBody().write(new byte[10]);
            x.getResponseBody().flush();
            try {
                // Waits at most 10 seconds, so a failing test cannot block the handler thread for
                // good.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            x.close();
        });
        s.start();
        try (AppHarness host = new AppHarness()) {
            start(host);
            String slow = "http://localhost:" + s.getAddress().getPort() + "/slow.mp3";
            File part = new File(cs.currentMap.getDirectory(), cs.currentMap.makeFileName(slow) + ".part");
            assertTrue(cs.download(slow));
            // While this download runs, picking URL below leaves it QUEUED instead of starting it.
            assertTrue(h.await(() -> st(slow) == DOWNLOADING && part.exists()));
            pick(12, 2);
            h.pump();
            assertEquals(QUEUED, st(URL));
            assertTrue(offered(2).contains(13));
            // Group 13 on the queued row cancels it.
            pick(13, 2);
            assertTrue(h.await(() -> st(URL) == CANCELLED));
            // Cancels the running download with a FileDownloader CANCEL intent that carries the
            // source URI and a timestamp.
            h.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, h.app, FileDownloader.class)
                    .putExtra(X + "FROM_URI", slow).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
            h.pump();
            // Releasing the gate lets the server finish, but the cancelled download must still end
            // CANCELLED, with neither a part file nor a final file.
            gate.countDown();
            assertTrue(h.await(() -> st(slow) == CANCELLED));
            assertFalse(part.exists() || new File(cs.getFilePath(slow)).exists());
            // The queued URL never reached the server.
            assertEquals(0, h.hits(MP3));
        } finally {
            // Released again here so the handler thread exits even when an assertion failed
            // earlier. countDown on a latch already at zero does nothing.
            gate.countDown();
            s.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetsTheItem() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            download();
            File f = file();
            // The cached row 2 offers delete (group 19), and row 0 does not.
            assertTrue(offered(2).contains(19));
            assertFalse(offered(0).contains(19));
            pick(19, 2);
            assertTrue(h.await(() -> got.contains("DELETED")));
            assertFalse(f.exists() || cs.isCached(URL));
            // The item stays in the map, reset to READY.
            assertEquals(READY, st(URL));
        }
    }

    @Test
    public void contextMenuPlaysResetsPausesAndStops() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            AudioService p = h.service(AudioService.class);
            pick(14, 0);
            assertTrue(h.await(p::isPlaying));
            assertTrue(offered(0).containsAll(asList(16, 17, 18)));
            // Progress 40 and position 30000 are set first, so the reset by group 18 shows as both
            // dropping to 0.
            cs.setItemProgress("track1.wav", 40);
            p.seekTo(30000);
            pick(18, 0);
            h.pump();
            assertEquals(0, p.getPosition());
            assertEquals(0, cs.getItem("track1.wav").progress);
            pick(16, 0);
            assertTrue(h.await(p::isPaused));
            pick(17, 0);
            assertTrue(h.await(p::isStopped));
        }
    }

    @Test
    public void cacheMapIsSavedAndLoadedByANewServiceAndTheScreenFileMergedOnce() throws Exception {
        try (AppHarness host = new AppHarness()) {
            // A map saved under SCREEN before start, so the service finds the file at launch.
            AudioCacheMap m = new AudioCacheMap(null);
            m.setDownloaded("old", true);
            m.save(host.app, SCREEN);
            start(host);
            // The service merges the entry from SCREEN, marks that name as not found and deletes
            // the file.
            assertTrue(h.await(() -> cs.isCached("old") && AudioCacheService.isMarkedNotFound(h.app, SCREEN)
                    && !h.app.getFileStreamPath(SCREEN).exists()));
            download();
            // SAVED: the service has taken the save in (a change in that very millisecond would not count as new)
            assertTrue(h.await(() -> got.contains("SAVED") && saved(MAIN).isCached(URL) && saved(MAIN).isCached("old")));
            Thread.sleep(2);
            cs.setItemStatus(URL, PAUSED);
            // onDestroy writes the PAUSED status to MAIN.
            cs.onDestroy();
            assertTrue(h.await(() -> saved(MAIN).getStatus(URL) == PAUSED));
            // A new SCREEN file written after the merge. The last assertion checks that it is not
            // merged a second time.
            m.setDownloaded("again", true);
            m.save(h.app, SCREEN);
            // Registers null for MAIN before a new service is built, so that instance takes its
            // map from the file.
            AudioCacheService.registerMap(MAIN, null);
            // Builds a fresh service, records it in the harness and makes binding this intent
            // return its binder, then relaunches the screen against it.
            cs = Robolectric.buildService(AudioCacheService.class).create().get();
            h.services.put(AudioCacheService.class, cs);
            Intent i = new Intent(h.app, AudioCacheService.class);
            shadowOf(h.app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(h.app, AudioCacheService.class), cs.onBind(i));
            c = h.launch();
            assertTrue(h.await(() -> cs.isCached(URL) && st(URL) == PAUSED && cs.isCached("old")));
            // Changes MAIN on disk without the service knowing. LOAD_CACHE makes the service read
            // the file again.
            m = saved(MAIN);
            m.setDownloaded("disk", true);
            m.save(h.app, MAIN);
            h.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, h.app, AudioCacheService.class));
            assertTrue(h.await(() -> cs.isCached("disk")));
            assertFalse(cs.hasItem("again"));
        }
    }

    @Test
    public void saveCacheOnlyIfChangedAndUpdaterRecordsADownloadForAnotherFile() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            download();
            assertTrue(h.await(() -> got.contains("SAVED")));
            // ONLY_IF_CHANGED, sent when nothing has changed since the SAVED broadcast.
            Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, h.app, AudioCacheService.class)
                    .putExtra(X + "ONLY_IF_CHANGED", true);
            cs.onStartCommand(save, 0, 0);
            // Run directly through onStartCommand, the unchanged save starts no other service.
            assertNull(shadowOf(h.app).peekNextStartedService());
            // After a status change 5 ms later, the same intent does write PAUSED to MAIN.
            Thread.sleep(5);
            cs.setItemStatus(URL, PAUSED);
            h.app.startService(save);
            assertTrue(h.await(() -> saved(MAIN).getStatus(URL) == PAUSED));
            String other = "http://localhost:18455/b.mp3";
            h.serve("/b.mp3", "audio/mpeg", BODY);
            // A FileDownloader start with AUDIO_CACHE_FILENAME other.dat records the download in
            // that file and not in the service's current map.
            h.app.startService(new Intent(h.app, FileDownloader.class).putExtra(X + "FROM_URI", other)
                    .putExtra(X + "TO_PATH", cs.currentMap.getDirectory() + "/b.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
            assertTrue(h.await(() -> saved("other.dat").isCached(other)));
            // The stored filePath is only the name b.mp3, not the full path.
            assertEquals("b.mp3", saved("other.dat").getItem(other).filePath);
            assertFalse(cs.hasItem(other));
        }
    }

    @Test
    public void cacheSyncDropsAMissingFileAndDownloadsAQueuedItemAgain() throws Exception {
        try (AppHarness host = new AppHarness()) {
            start(host);
            // Marks URL as downloaded under a file name that does not exist on disk.
            cs.setItemDownloaded(URL, true);
            cs.currentMap.setFileName(URL, "gone.mp3");
            cs.setItemStatus(URL, DOWNLOADED);
            // Restarting the activity makes the service sync, and the sync drops the entry whose
            // file is missing.
            c.pause().stop().restart().resume();
            assertTrue(h.await(() -> !cs.isCached(URL)));
            // A QUEUED item is downloaded on the next sync, with a single request to the server.
            cs.setItemStatus(URL, QUEUED);
            c.pause().stop().restart().resume();
            assertTrue(h.await(() -> cs.isCached(URL) && file().exists()));
            assertEquals(1, h.hits(MP3));
        }
    }

    @After
    public void end() {
        // cs stays null only when start never ran.
        if (cs != null) cs.onDestroy();
    }

    private void start(AppHarness host) throws IOException {
        h = host;
        h.mediaInfo();
        // External storage must report mounted for the cache to use it.
        ShadowEnvironment.setExternalStorageState("mounted");
        cs = h.service(AudioCacheService.class);
        IntentFilter f = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // PROGRESS comes from FileDownloader, and the other six actions carry the B prefix.
        for (String s : "DOWNLOADING DOWNLOADED DELETED ERROR ALREADY_IN_CACHE SAVED".split(" ")) f.addAction(B + s);
        // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it too.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String s = intent.getAction();
                if (s.endsWith("PROGRESS")) progress = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Keeps the text after the last dot, so an action ending in .SAVED is stored as
                // SAVED.
                got.add(s.substring(s.lastIndexOf('.') + 1));
            }
        }, f);
        c = h.launch();
        // Waits for the launch's first broadcast, then clears got so tests see only their own
        // events.
        assertTrue(h.await(() -> !got.isEmpty()));
        got.clear();
    }

    /**
     * Passes the row index as the menu item's id and the action as its group id. The screen must
     * report the item as handled.
     */
    private void pick(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(c.get().onContextItemSelected(item));
    }

    /**
     * Builds the row's context menu and returns each item's group id in menu order, so tests can
     * check which actions a row offers.
     */
    private List<Integer> offered(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(c.get());
        c.get().onCreateItemContextMenu(menu, index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void download() {
        pick(12, 2);
        // Done only when URL is cached and the DOWNLOADED broadcast has arrived.
        assertTrue(h.await(() -> cs.isCached(URL) && got.contains("DOWNLOADED")));
    }

    private CacheItem.CacheItemStatus st(String key) {
        return cs.getItem(key).status;
    }

    private File file() {
        return new File(cs.getFilePath(URL));
    }

    /**
     * Reads a map file straight from disk. An IOException, such as for a file not yet written,
     * yields AudioCacheMap.EMPTY so a polled condition can retry.
     */
    private AudioCacheMap saved(String name) {
        try {
            return AudioCacheMap.load(h.app, name);
        } catch (IOException e) {
            return AudioCacheMap.EMPTY;
        }
    }
}
