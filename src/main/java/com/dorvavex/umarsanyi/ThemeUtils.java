package com.dorvavex.umarsanyi;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, 0 when the theme does not set it. */
    static int themeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** A theme built from the given style, on top of the context's theme. */
    static Resources.Theme resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The colour that reads on the theme's background: its primary text colour. */
    static int contrastColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** Half way between the theme's secondary text colour and the given colour. */
    static int blend(Resources.Theme theme, int color) {
        int other = color(theme, android.R.attr.textColorSecondary, Color.GRAY);
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }

    /** A colour attribute of the context's theme. */
    static int colorFor(Context context, int attr) {
        return color(context.getTheme(), attr, Color.BLACK);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
