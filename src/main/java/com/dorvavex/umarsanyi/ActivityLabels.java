package com.dorvavex.umarsanyi;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The label of the activity at index in activity_000_classes, as the manifest gives it. An index outside the
     * array, or an activity the package does not declare, gives the application's label.
     */
    static String labelFor(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the application's label
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
