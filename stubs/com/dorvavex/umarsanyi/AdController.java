/*
 * Stand-in for the ad service, which is not rebuilt here: the screen asks it to load and resume ads, and it only
 * logs those requests so that the screen's calls run.
 */
package com.dorvavex.umarsanyi;

import android.util.Log;

public final class AdController {
    private AdController() {
    }

    public static void load() {
        Log.d("AdController", "ad load requested (no ad service in this build)");
    }

    public static void resume() {
        Log.d("AdController", "ad resume requested (no ad service in this build)");
    }
}
