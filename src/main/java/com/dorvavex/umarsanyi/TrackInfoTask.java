package com.dorvavex.umarsanyi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows. The screen holds one raw and
 * cancels it when the dialog goes away.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface MetadataListener {
        void onMetadata(String title, String album, String artist, String year);
    }

    /** How a metadata task points the retriever at its track. */
    interface Source {
        void set(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Title, album, artist and year of the track (the year falls back to the date), or null after a
     * failure: the dialog then still opens, with the playlist's title.
     */
    static String[] readMetadata(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.set(retriever);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year == null) {
                year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    year};
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Hands the metadata (or nulls after a failure) to the listener. */
    static void deliver(MetadataListener listener, Object result) {
        String[] values = result instanceof String[] ? (String[]) result : new String[4];
        listener.onMetadata(values[0], values[1], values[2], values[3]);
    }
}
