/*
 * Stand-in for an obfuscated support-library name that no registry serves: b(MenuItem) shows an indeterminate
 * progress in place of a menu item's icon, a(MenuItem) takes it away. It hands on to MenuItem's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            item.setActionView(com.dorvavex.umarsanyi.R.layout.refresh_progress);
        }
    }

    public static void a(MenuItem item) {
        if (item.getActionView() instanceof ProgressBar) {
            item.setActionView(null);
        }
    }
}
