package com.dorvavex.umarsanyi;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the content through setContentView(), puts the toolbar in place of the action
 * bar and hands its colours to onToolbarSwatchReady once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private int toolbarForeground = -1;

    /**
     * Tells whether an activity's declared parent is one of the app's screens (getParentClassNamesArray), so that up
     * navigation leads somewhere.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            String parent = NavUtils.getParentActivityName(activity);
            String[] names = activity instanceof AndromoActivity
                    ? ((AndromoActivity) activity).getParentClassNamesArray() : new String[0];
            String prefix = activity.getPackageName() + ".";
            return parent != null && Arrays.asList(names).contains(parent.startsWith(prefix)
                    ? parent.substring(prefix.length()) : parent);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen closes on up instead of going to its parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** When true, the status bar takes the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called once the screen is built; subclasses load their ads here. */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        }
        if (getHandleCustomWindowColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.colorFor(this, R.attr.colorPrimaryDark));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has built its views by now, so it can colour them.
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
                    : ThemeUtils.colorFor(this, R.attr.colorPrimary);
            toolbarForeground = ThemeUtils.colorFor(toolbar.getContext(), android.R.attr.textColorPrimary);
            onToolbarSwatchReady(backgroundColor, toolbarForeground);
        }
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (toolbar != null) {
            toolbar.setTitle(titleRes);
        }
    }

    /** Shows the menu; unless keepIconColors, its icons take the toolbar's foreground colour. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        if (!keepIconColors && toolbar != null) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(toolbarForeground, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
