/*
 * Fetches a stream's statistics on a worker thread and reports them on the main thread.
 * doInBackground normalizes the url, reads the whole 7.html body and parses it into a TrackResult.
 * Any exception is returned as the result rather than thrown, and onPostExecute sends each result
 * to onResult or onError by its type. For example "<html><body>3,1,9,50,7,128,Song, with
 * comma</body></html>" gives 3 current, online 1, peak 9, max 50, 7 unique, bitrate 128 and title
 * "Song, with comma".
 */
package com.dorvavex.umarsanyi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast statistics page (<stream>/7.html). Its body reads
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onResult(TrackResult result);

        void onError(Throwable error);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first parameter is used.
        String url = AudioItem.normalizeUrl(params[0]);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url + "/7.html").openConnection();
            // SHOUTcast serves 7.html only to browser-like agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try, so it is returned as the error like any other failure.
                throw new IOException("HTTP " + code + " for " + url + "/7.html");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return e;
        } finally {
            // The connection is closed on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses the page; the song title may hold commas, so it takes the rest of the line. */
    static TrackResult parse(String page) throws IOException {
        String text = page;
        // The tags are found case-insensitively; when either is missing, the whole page is parsed.
        int start = page.toLowerCase().indexOf("<body>");
        int end = page.toLowerCase().indexOf("</body>");
        if (start >= 0 && end > start) {
            // Skips the six characters of "<body>".
            text = page.substring(start + 6, end);
        }
        // A limit of 7 leaves every comma after the sixth inside the title.
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Bad 7.html: " + text);
        }
        TrackResult result = new TrackResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.online = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.totalListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.title = fields[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Anything else is the exception doInBackground returned.
        if (result instanceof TrackResult) {
            listener.onResult((TrackResult) result);
        } else {
            listener.onError((Throwable) result);
        }
    }
}
