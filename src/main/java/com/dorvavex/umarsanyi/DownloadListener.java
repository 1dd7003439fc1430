/*
 * Callback contract that reports a TrackResult, or an error response with its code.
 */
package com.dorvavex.umarsanyi;

public interface DownloadListener {

    interface Callback {
        void onResult(TrackResult result);

        void onError(String response, int errorCode);
    }
}
