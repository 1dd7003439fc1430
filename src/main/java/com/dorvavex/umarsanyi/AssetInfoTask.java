package com.dorvavex.umarsanyi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads title, album, artist and year of an asset track. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        final AssetFileDescriptor fd = params[0];
        return readMetadata(new Source() {
            @Override
            public void set(MediaMetadataRetriever retriever) throws IOException {
                // The descriptor may be closed as soon as the retriever has taken it.
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            }
        });
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }
}
