/*
 * Tests setting a track as ringtone, notification sound or alarm sound through SetRingtoneService,
 * and sharing a track as plain text. device() launches the screen, installs StubMedia as the
 * "media" provider, mounts storage, fixes the write-settings app op and the storage permission,
 * and collects the service's RINGTONE_SET and ERROR broadcasts into got. entry() takes items from
 * a row's real context menu by group; these tests use 1 for ringtone, 2 for notification, 3 for
 * alarm and 4 for share. assertSet then checks the system setting, which is StubMedia's inserted
 * id 7, and reads the copied file.
 */
package com.dorvavex.umarsanyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RingtoneShareTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The remote track's URL on the harness server; the cache test and the share test use it.
     */
    private static final String REMOTE = "http://localhost:18455/audio/track3.mp3";
    /**
     * The URI StubMedia.insert returns for the external audio table, which is expected in the
     * system setting.
     */
    private static final String SET = "content://media/external/audio/media/7";
    private final List<Intent> got = new CopyOnWriteArrayList<>();

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageRequestThenSetsTheAsset() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 s = device(host, false, false);
            for (boolean allowed : new boolean[]{false, true}) {
                s.onContextItemSelected(entry(s, 0, 1));
                click(s);
                ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
                assertEquals(50, asked.requestCode);
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
                canWrite(host, allowed);
                shadowOf(s).receiveResult(asked.intent, -1, null);
                assertEquals(allowed, shadowOf(s).getLastRequestedPermission() != null);
            }
            // The ringtone's storage request uses code 1, the notification's uses code 2.
            assertEquals(1, shadowOf(s).getLastRequestedPermission().requestCode);
            grant(host, s, 1);
            // The asset is copied into the Ringtones directory under its title plus its extension.
            assertSet(host, "ringtone", Environment.DIRECTORY_RINGTONES, "Morning Tone.wav");
        }
    }

    @Test
    public void notificationSoundAfterRationaleCopiesTheOfflineCacheFile() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 s = device(host, true, false);
            // With rationale on, choosing the entry first shows a dialog, and the permission is
            // requested only after its button is clicked.
            shadowOf(s.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            // Marks the remote URL as downloaded and writes its cache file, so the copy must come
            // from the cache.
            map.setFileName(REMOTE, "t3.mp3");
            host.service(AudioCacheService.class).setItemDownloaded(REMOTE, true);
            File cached = new File(map.getFilePath(REMOTE));
            cached.getParentFile().mkdirs();
            Files.write(cached.toPath(), "cached bytes".getBytes());
            s.onContextItemSelected(entry(s, 2, 2));
            assertNull(shadowOf(s).getLastRequestedPermission());
            click(s);
            assertEquals(2, shadowOf(s).getLastRequestedPermission().requestCode);
            grant(host, s, 2);
            assertEquals("cached bytes", assertSet(host, "notification_sound", Environment.DIRECTORY_NOTIFICATIONS, "Remote Track.mp3"));
            // A hit count of zero proves the server was never asked for the track.
            assertEquals(0, host.hits("/audio/track3.mp3"));
        }
    }

    @Test
    public void alarmSoundFetchesTheRemoteFileAndFailuresBroadcastError() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 s = device(host, true, true);
            // Without the served file the fetch fails, and the service broadcasts ERROR with a
            // message naming the target file.
            host.served.remove("/audio/track3.mp3");
            s.onContextItemSelected(entry(s, 2, 3));
            assertTrue(host.await(() -> !got.isEmpty()));
            assertEquals("Unable to copy \"Remote Track.mp3\" to storage.", got.remove(0).getStringExtra("com.dorvavex.umarsanyi.SetRingtoneService.ERROR_MESSAGE"));
            // Once the path is served again, the same request copies the downloaded bytes.
            host.serve("/audio/track3.mp3", "audio/mpeg", "ID3 remote track bytes");
            s.onContextItemSelected(entry(s, 2, 3));
            assertEquals("ID3 remote track bytes", assertSet(host, "alarm_alert", Environment.DIRECTORY_ALARMS, "Remote Track.mp3"));
        }
    }

    @Test
    public void refusalsToastWithoutStartingTheService() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 s = device(host, true, true);
            // A removed external storage is refused with a toast before anything else.
            ShadowEnvironment.setExternalStorageState("removed");
            s.onContextItemSelected(entry(s, 0, 2));
            assertEquals("Unable to set the notification sound: external storage is not available", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState("mounted");
            // Track 3 is the live stream, which cannot be used as a sound.
            s.onContextItemSelected(entry(s, 3, 3));
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            // Phone type 0 (PHONE_TYPE_NONE) hides the ringtone entry but keeps the notification
            // one; a ringtone item sent anyway is refused with a toast.
            shadowOf(s.getSystemService(android.telephony.TelephonyManager.class)).setPhoneType(0);
            assertNull(entry(s, 0, 1));
            assertNotNull(entry(s, 0, 2));
            RoboMenuItem ringtone = new RoboMenuItem(0);
            ringtone.setGroupId(1);
            s.onContextItemSelected(ringtone);
            assertEquals(s.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            host.pump();
            // Across all three refusals the service was never started.
            assertFalse(host.services.containsKey(SetRingtoneService.class));
        }
    }

    @Test
    public void shareFromOptionsMenuTellsThePlayingTrackElseTheScreen() throws Exception {
        try (AppHarness host = new AppHarness()) {
            host.mediaInfo();
            Audio455104 s = host.launch().get();
            Menu menu = ((Toolbar) s.findViewById(R.id.toolbar)).getMenu();
            MenuItem share = menu.findItem(R.id.share);
            // With nothing played, the share text names the screen only.
            assertEquals("Listening to Audio", shared(s, share));
            ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(1).performClick();
            // Tapping row 1 starts playback; the share text then holds the track title and its
            // url.
            assertTrue(host.await(() -> host.service(AudioService.class).isPlaying()));
            assertEquals("Listening to Evening Tone track2.wav", shared(s, share));
            s.onOptionsItemSelected(menu.findItem(R.id.stop));
            assertTrue(host.await(() -> !host.service(AudioService.class).hasTrack()));
            // After stop, the last track is still shared.
            assertEquals("Listening to Evening Tone track2.wav", shared(s, share));
        }
    }

    @Test
    public void shareFromContextMenuTellsThatTrack() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 s = host.launch().get();
            // The context menu's share entry for row 2 names that track and its remote URL.
            assertEquals("Listening to Remote Track " + REMOTE, shared(s, entry(s, 2, 4)));
        }
    }

    /** The screen with the device's media store, storage mounted and the permissions given. */
    private Audio455104 device(AppHarness host, boolean writeSettings, boolean storage) {
        // The storage permission is denied first, then granted when storage is true, so its state
        // is exactly what was asked for.
        Audio455104 s = host.launch().get();
        Robolectric.setupContentProvider(StubMedia.class, "media");
        ShadowEnvironment.setExternalStorageState("mounted");
        canWrite(host, writeSettings);
        shadowOf(host.app).denyPermissions(STORAGE);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // The default category is needed so broadcasts carrying it match the filter.
        IntentFilter filter = new IntentFilter("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dorvavex.umarsanyi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(s).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return s;
    }

    /**
     * MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
     */
    private static void canWrite(AppHarness host, boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds the row's context menu as a long press would and returns the first item in the group,
     * or null when the menu has none.
     */
    private static MenuItem entry(Audio455104 s, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(s);
        ((RecyclerView) s.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Clicks the latest AlertDialog's positive button (-1), then idles so the resulting work runs.
     */
    private static void click(Audio455104 s) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the permission, then delivers result 0 (PERMISSION_GRANTED) to the screen with the
     * same request code.
     */
    private static void grant(AppHarness host, Audio455104 s, int code) {
        shadowOf(host.app).grantPermissions(STORAGE);
        s.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{0});
    }

    /** Awaits RINGTONE_SET, checks the setting and returns the copied file's content. */
    private String assertSet(AppHarness host, String setting, String dir, String name) throws Exception {
        // Only the first broadcast is checked; the file is read with the platform default charset.
        assertTrue(host.await(() -> !got.isEmpty()));
        assertEquals("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_SET", got.get(0).getAction());
        assertEquals(SET, Settings.System.getString(host.app.getContentResolver(), setting));
        return new String(Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(dir), name).toPath()));
    }

    private static String shared(Audio455104 s, MenuItem item) {
        // Group 4 items go to the context handler and all others to the options handler; either
        // must report the item handled.
        assertTrue(item.getGroupId() == 4 ? s.onContextItemSelected(item) : s.onOptionsItemSelected(item));
        Intent send = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Stands in for the media store: query returns an empty cursor with only an _id column, insert
     * always answers id 7, and delete and update change nothing.
     */
    public static class StubMedia extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return new MatrixCursor(new String[]{"_id"});
        }

        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 7);
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
