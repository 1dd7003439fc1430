/*
 * Checks the screen just after launch: the toolbar title, one row per entry of the titles array in
 * order, zeroed times, the no-track label, play visible and pause gone, and that the app allows
 * cleartext traffic for its plain-http tracks. It also checks that shuffle and repeat values
 * stored in preferences before launch show as checked menu items, and that "go to current track"
 * with no current track toasts.
 */
package com.dorvavex.umarsanyi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {
    @Test
    public void launcherOpensTheScreenWithTheTracksAndIdleControls() throws Exception {
        try (AppHarness host = new AppHarness()) {
            Audio455104 screen = host.launch().get();
            assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            String[] titles = screen.getResources().getStringArray(R.array.Audio455104_track_titles);
            // Every title must be a laid-out child, which depends on all rows fitting the
            // configured 360×800 dp screen.
            assertEquals(titles.length, list.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], text(list.getChildAt(i), R.id.item_title));
            }
            View window = screen.getWindow().getDecorView();
            // No track is loaded yet, so both times read "0:00".
            assertEquals("0:00", text(window, R.id.time_current));
            assertEquals("0:00", text(window, R.id.time_total));
            assertEquals(screen.getString(R.string.no_track), text(window, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
            // the remote tracks are plain http
            assertTrue((host.app.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        }
    }

    @Test
    public void optionsMenuShowsTheStoredModesAndRefresh() throws Exception {
        try (AppHarness host = new AppHarness()) {
            // commit writes synchronously, so the screen reads these modes when it starts.
            host.app.getSharedPreferences("com.dorvavex.umarsanyi.AudioActivity", 0).edit()
                    .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
            Audio455104 screen = host.launch().get();
            Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
            for (int id : new int[]{R.id.share, R.id.stop, R.id.goto_current_track}) {
                assertNotNull(menu.findItem(id));
            }
            assertNotNull(menu.findItem(R.id.refresh));
            // SHUFFLE checks the "on" item and leaves "off" unchecked.
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
            // The item is handled even with no current track, and it shows a toast instead.
            assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
