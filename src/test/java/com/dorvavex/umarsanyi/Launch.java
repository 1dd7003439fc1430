/*
 * Launches the screen from the harness's launcher intent and prints the toolbar title, each
 * laid-out row's title and description, the now-playing text, the times and which of play or pause
 * is shown. It then draws the window into target/screen.png.
 */
package com.dorvavex.umarsanyi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the screen from the launcher intent under Robolectric and prints what it
 * shows. Not one of the tests: surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        try (AppHarness host = new AppHarness()) {
            // Media info is registered before launch, so the tracks can prepare.
            host.mediaInfo();
            Audio455104 screen = host.launch().get();
            System.out.println("Toolbar: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Prints only the rows the RecyclerView has laid out as children, which can be fewer
            // than the playlist has.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row " + (i + 1) + ": " + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
            }
            System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
            System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(screen.getWindow().getDecorView(), R.id.time_total));
            // Only the play/pause slot varies: it reads play when the play button is shown.
            System.out.println("Controls: shuffle, previous, " + (screen.findViewById(R.id.play).isShown() ? "play" : "pause")
                    + ", stop, next, repeat");
            try {
                View window = screen.getWindow().getDecorView();
                // Draws into an ARGB_8888 bitmap at the window's current size.
                Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
                window.draw(new Canvas(bitmap));
                File png = new File("target/screen.png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen written to " + png.getPath());
            } catch (RuntimeException | LinkageError e) {
                System.out.println("This machine cannot render the screen: " + e);
            }
        }
    }

    /**
     * The cast requires the view with that id to be a TextView.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
