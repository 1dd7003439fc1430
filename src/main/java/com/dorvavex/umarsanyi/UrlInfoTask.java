/*
 * Reads the tags on a worker thread with the retriever pointed at the URL in params[0], then hands
 * the four strings, or nulls after a failure, to the listener on the main thread.
 */
package com.dorvavex.umarsanyi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads title, album, artist and year of a remote track from its URL. */
public class UrlInfoTask extends TrackInfoTask<String> {
    private final MetadataListener listener;

    public UrlInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(final String... params) {
        return readMetadata(new Source() {
            @Override
            public void set(MediaMetadataRetriever retriever) {
                // The empty map adds no request headers.
                retriever.setDataSource(params[0], new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }
}
