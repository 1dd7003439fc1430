/*
 * Tests the track info dialog: metadata from the MediaMetadataRetriever shadow for an asset, found
 * by its descriptor range, and for a remote URL; live-stream statistics fetched from PAGE on the
 * harness server; a failed fetch that is remembered; cancellation; a download error; and
 * recreation. start() stores the harness, controller and activity in fields that request() and
 * info() share. rows() turns the dialog into six values and checks that each heading is shown or
 * hidden together with its text.
 */
package com.dorvavex.umarsanyi;

import static android.media.MediaMetadataRetriever.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * PAGE is the statistics page path on the harness server, LIVE is the live track's
     * description, and N joins the lines of a multi-line row.
     */
    private static final String PAGE = "/stream/7.html", LIVE = "A live stream from the local server", N = System.lineSeparator();
    private AppHarness h;
    private ActivityController<Audio455104> ctl;
    private Audio455104 a;

    @Test
    public void assetTrackShowsItsMetadataRowsAndPlaylistTitleForEmptyTitle() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            // The metadata is keyed by the same descriptor range the screen opens for this asset.
            AssetFileDescriptor fd = h.app.getAssets().openFd("Audio455104/track1.wav");
            DataSource src = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // An empty title makes the dialog fall back to the playlist title, "Morning Tone".
            addMetadata(src, METADATA_KEY_TITLE, "");
            addMetadata(src, METADATA_KEY_ALBUM, "Tones");
            addMetadata(src, METADATA_KEY_ARTIST, "Synth");
            assertEquals(asList("Morning Tone", "Synth", "Tones", null, null, "A short high tone, stored in the app"), rows(info(0)));
        }
    }

    @Test
    public void remoteFileTrackReadsMetadataFromItsUrl() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            String url = "http://localhost:18455/audio/track3.mp3";
            addMetadata(url, METADATA_KEY_TITLE, "Remote Song");
            addMetadata(url, METADATA_KEY_YEAR, "2021");
            assertEquals(asList("Remote Song", null, null, "2021", null, "A file played from the local server"), rows(info(2)));
        }
    }

    @Test
    public void liveStreamShowsSongTitleAndStatistics() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            // The live title row joins the playlist title, a blank line and the song title, and
            // the statistics fill the stream row; the page is fetched exactly once.
            assertEquals(asList("Live Radio" + N + N + "Song, with comma", null, null, null, "Status: online" + N
                    + "Listeners: 3 (7 unique)" + N + "Peak listeners: 9" + N + "Maximum listeners: 50" + N + "Bitrate: 128 kbps", LIVE),
                    rows(info(3)));
            assertEquals(1, h.hits(PAGE));
        }
    }

    @Test
    public void failedStatisticsFetchShowsItemAndIsNotRepeated() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            // Without the page, only the playlist's own fields are shown, and the failed base URL
            // is kept in lastBadHtml.
            h.served.remove(PAGE);
            List<String> own = asList("Live Radio", null, null, null, null, LIVE);
            Dialog d = info(3);
            assertEquals(own, rows(d));
            assertEquals("http://localhost:18455/stream", a.lastBadHtml);
            // After the dialog is closed, asking again shows the same rows and does not fetch the
            // page a second time.
            d.cancel();
            assertTrue(h.await(() -> !a.showingTrackInfo));
            assertEquals(own, rows(info(3)));
            assertEquals(1, h.hits(PAGE));
        }
    }

    @Test
    public void cancellingProgressCancelsTaskAndShowsNoInfo() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            AsyncTask<?, ?, ?> task;
            // Cancelling the progress dialog cancels the running task and clears infoTask at once.
            synchronized (h.hits) {
                // the server cannot answer while the test holds this lock: the fetch is still running
                request(3);
                task = a.infoTask;
                ShadowDialog.getLatestDialog().cancel();
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(task.isCancelled());
                assertNull(a.infoTask);
            }
            // Once the lock is released, the task finishes, but no info dialog may appear.
            assertTrue(h.await(() -> task.getStatus() == AsyncTask.Status.FINISHED));
            h.pump();
            assertFalse(a.showingTrackInfo);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void failedInfoDownloadClosesTheProgressWithAMessage() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            synchronized (h.hits) {
                request(3);
                assertNotNull(shadowOf(a).getDialogById(3));
                // Calling onError with 404 directly stands for a failed fetch: progress dialog 3
                // is removed and a toast follows.
                new TrackInfoDownloadListener(a, a.pendingTrackInfoItem).onError("", 404);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(shadowOf(a).getDialogById(3));
                assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void recreatedScreenShowsTheSameInfoDialog() throws Exception {
        try (AppHarness h = new AppHarness()) {
            start(h);
            Dialog d = info(3);
            List<String> shown = rows(d);
            // The new activity still has showingTrackInfo set; dialog 2 is the info dialog.
            ctl.recreate();
            h.pump();
            Audio455104 b = ctl.get();
            assertNotSame(a, b);
            assertTrue(b.showingTrackInfo);
            // Robolectric's ShadowActivity keeps managed dialogs outside the activity and does not restore them: do it
            b.showDialog(2);
            Dialog r = ShadowDialog.getLatestDialog();
            assertNotSame(d, r);
            assertEquals(shown, rows(r));
            // The rows come back from saved state without another page hit.
            assertEquals(1, h.hits(PAGE));
        }
    }

    private void start(AppHarness harness) throws Exception {
        h = harness;
        h.mediaInfo();
        ctl = h.launch();
        a = ctl.get();
    }

    /** What the context menu's "Track info" entry (group 6, item id the track index) does. */
    private void request(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    private Dialog info(int track) {
        request(track);
        // Waits for the fetch, then returns the info dialog.
        assertTrue(h.await(() -> a.showingTrackInfo));
        return ShadowDialog.getLatestDialog();
    }

    /** Title, artist, album, year, stream and description: the text of each shown row, null for a hidden one. */
    private static List<String> rows(Dialog d) {
        List<String> rows = new ArrayList<>();
        // The ids are read as text and heading pairs; the title pair repeats title_text, so that
        // row is only checked against itself.
        int[] ids = {R.id.title_text, R.id.title_text, R.id.artist_text, R.id.artist_heading, R.id.album_text, R.id.album_heading,
                R.id.year_text, R.id.year_heading, R.id.shoutcast_text, R.id.shoutcast_heading, R.id.description_text, R.id.description_heading};
        for (int i = 0; i < ids.length; i += 2) {
            TextView text = d.findViewById(ids[i]);
            // A heading must be shown or hidden together with its text.
            assertEquals(text.getVisibility(), d.findViewById(ids[i + 1]).getVisibility());
            rows.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : null);
        }
        return rows;
    }
}
