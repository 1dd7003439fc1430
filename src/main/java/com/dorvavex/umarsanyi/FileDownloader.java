/*
 * Downloads are queued and cancelled from onStartCommand on the main thread, which keeps one
 * Download per uri in downloads. A single-thread executor runs the downloads one after another, in
 * request order. The synchronized start/cancel pair on each Download decides who reports a cancel:
 * the main thread reports it if the task never started, and the worker reports it if the task was
 * running. When a task finishes, it posts back to the main thread to drop its map entry and stop
 * the service if nothing is left.
 */
package com.dorvavex.umarsanyi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. The data goes to
 * TO_PATH + ".part" first and is renamed when complete, so TO_PATH only ever holds a whole file.
 * The CANCEL action drops a queued or running download of FROM_URI. The service stops itself
 * when no download is left.
 */
public class FileDownloader extends Service {
    /**
     * A single thread means a second request waits until the current download has finished or been
     * cancelled.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Downloads queued or running, by uri; used on the main thread only
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * Kept so that stopSelf(int) only stops the service when no newer start has arrived since this
     * id.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the action is handled, so that stopIfIdle below uses the id of this very
        // request.
        lastStartId = startId;
        String uri = intent.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
        if ("com.dorvavex.umarsanyi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a download requested before the cancel is cancelled.
            Download download = uri != null ? downloads.get(uri) : null;
            // A cancel without TIMESTAMP defaults to Long.MAX_VALUE and so matches any download.
            // For example, a download stamped 1000 survives a cancel stamped 900 and is dropped by
            // one stamped 1000.
            if (download != null && download.timestamp <= intent.getLongExtra("com.dorvavex.umarsanyi.extra.TIMESTAMP", Long.MAX_VALUE)) {
                cancel(download);
            }
        } else if (uri != null && !downloads.containsKey(uri)) {
            // A second request for a uri that is already queued or running is ignored, along with
            // its extras, until the first one leaves the map.
            Download download = new Download(intent);
            downloads.put(uri, download);
            executor.execute(download);
        }
        stopIfIdle();
        // The service is not restarted after being killed, so any pending requests are lost with
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy, because cancel removes entries from the map.
        for (Download download : new ArrayList<>(downloads.values())) cancel(download);
        executor.shutdown();
        super.onDestroy();
    }

    private void cancel(Download download) {
        // A download that has not started is dropped here; a running one stops at its next read.
        if (download.cancel()) {
            // Only the main thread reports this case, since run() returns at once without
            // broadcasting when start() fails. A running task sends its own CANCELLED broadcast,
            // so each download gets at most one.
            download.send(download.broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.CANCELLED"));
            // A running download stays in the map until its own completion runnable removes it, so
            // a new request for that uri is still ignored until then.
            downloads.remove(download.uri);
        }
    }

    private void stopIfIdle() {
        // stopSelf(int) does nothing if a newer start id has been delivered, so the service keeps
        // running for a request that arrived after lastStartId.
        if (downloads.isEmpty()) stopSelf(lastStartId);
    }

    private class Download implements Runnable {
        final Intent request;
        final String uri;
        final String toPath;
        final long timestamp;
        /**
         * Written on the main thread and read by the worker's loop, so volatile makes a cancel
         * visible to the worker at its next check.
         */
        volatile boolean cancelled;
        /**
         * Together with cancelled, it is only changed under the object's lock, so start and cancel
         * cannot interleave: one of the two threads wins.
         */
        private boolean started;

        Download(Intent request) {
            this.request = request;
            uri = request.getStringExtra("com.dorvavex.umarsanyi.extra.FROM_URI");
            toPath = request.getStringExtra("com.dorvavex.umarsanyi.extra.TO_PATH");
            timestamp = request.getLongExtra("com.dorvavex.umarsanyi.extra.TIMESTAMP", 0);
        }

        /**
         * Returns false once cancel has run; otherwise it marks the task as started, so that a
         * later cancel returns false.
         */
        synchronized boolean start() {
            started = !cancelled;
            return started;
        }

        // True when it had not started yet
        synchronized boolean cancel() {
            cancelled = true;
            return !started;
        }

        Intent broadcast(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvavex.umarsanyi.extra.FROM_URI", uri);
            intent.putExtra("com.dorvavex.umarsanyi.extra.TO_PATH", toPath);
            // The cache file name is passed through unchanged, so that receivers can match each
            // broadcast to their own request.
            intent.putExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.dorvavex.umarsanyi.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        void progress(long bytes, long total) {
            Intent intent = broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.PROGRESS");
            intent.putExtra("com.dorvavex.umarsanyi.extra.PROGRESS_BYTES", bytes);
            intent.putExtra("com.dorvavex.umarsanyi.extra.TOTAL_BYTES", total);
            send(intent);
        }

        @Override
        public void run() {
            // A download cancelled while it was queued ends here without any broadcast or map
            // cleanup; cancel() has already done both.
            if (!start()) return;
            File target = new File(toPath);
            File part = new File(toPath + ".part");
            boolean done = false;
            String error = null;
            HttpURLConnection connection = null;
            try {
                // Without OVERWRITE, an existing target counts as downloaded, and DOWNLOADED is
                // sent with no DOWNLOADING or PROGRESS before it.
                if (!request.getBooleanExtra("com.dorvavex.umarsanyi.extra.OVERWRITE", false) && target.exists()) {
                    done = true;
                } else {
                    // Sent before connecting, so a connect failure produces DOWNLOADING followed
                    // by ERROR.
                    send(broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADING"));
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    String accept = request.getStringExtra("com.dorvavex.umarsanyi.extra.ACCEPT_HEADER");
                    if (accept != null && accept.length() > 0) connection.setRequestProperty("Accept", accept);
                    int code = connection.getResponseCode();
                    // Any non-2xx response becomes an exception, and its message ends up as
                    // ERROR_MESSAGE.
                    if (code < 200 || code >= 300) {
                        throw new Exception(getString(R.string.download_http_error, code, connection.getResponseMessage()));
                    }
                    String type = connection.getContentType();
                    List<String> refused = request.getStringArrayListExtra("com.dorvavex.umarsanyi.extra.UNACCEPTABLE_MIME_TYPES");
                    if (type != null && refused != null) {
                        // Drops parameters and case before matching. For example, "Audio/MPEG;
                        // charset=x" becomes "audio/mpeg". The list entries must be given in that
                        // lowercase form for a match.
                        type = type.split(";")[0].trim().toLowerCase(Locale.US);
                        if (refused.contains(type)) throw new Exception(getString(R.string.download_unacceptable_type, type));
                    }
                    // An unknown length goes out as 0.
                    long total = Math.max(connection.getContentLength(), 0);
                    // Creates the missing folders of the target path so that the FileOutputStream
                    // can be opened.
                    File dir = part.getParentFile();
                    if (dir != null) dir.mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        long bytes = 0;
                        long lastReport = 0;
                        int count;
                        // Checks cancelled before each read, so a cancel takes effect after at
                        // most one more buffer of up to 8192 bytes.
                        while (!cancelled && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            // At most two progress reports a second, and one at the end.
                            long now = System.currentTimeMillis();
                            // lastReport starts at 0, so the first chunk always reports. After
                            // that, chunks arriving within 500 ms of the last report are written
                            // without broadcasting.
                            if (now - lastReport >= 500) {
                                progress(bytes, total);
                                lastReport = now;
                            }
                        }
                        // Ensures the final byte count is reported even when the last report was
                        // under 500 ms ago.
                        if (!cancelled) progress(bytes, total);
                    } finally {
                        out.close();
                        in.close();
                    }
                    // A cancel seen after the loop leaves the .part file unrenamed, and it is
                    // deleted below.
                    if (!cancelled) {
                        // Removing the old file first lets renameTo succeed where the platform
                        // refuses to rename over an existing file.
                        target.delete();
                        if (!part.renameTo(target)) throw new Exception(getString(R.string.download_unable_to_save, toPath));
                        done = true;
                    }
                }
            } catch (Exception e) {
                // Some exceptions carry no message, so the exception's toString is used to keep
                // ERROR_MESSAGE non-null.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                // Runs on success and on failure alike, so the connection is always released
                // before the result is broadcast.
                if (connection != null) connection.disconnect();
            }
            Intent result;
            // AUTOPLAY and AUTOPLAY_INTENT are copied from the request only on success, so that
            // receivers can decide whether to start playback.
            if (done) {
                result = broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.DOWNLOADED");
                result.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", request.getBooleanExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY", false));
                Parcelable autoPlayIntent = request.getParcelableExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT");
                if (autoPlayIntent != null) result.putExtra("com.dorvavex.umarsanyi.extra.AUTOPLAY_INTENT", autoPlayIntent);
            } else {
                // Removes any partial data, whether the failure came from a cancel or an error.
                part.delete();
                if (cancelled) {
                    result = broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.CANCELLED");
                } else {
                    result = broadcast("com.dorvavex.umarsanyi.FileDownloader.broadcast.ERROR");
                    result.putExtra("com.dorvavex.umarsanyi.extra.ERROR_MESSAGE", error);
                }
            }
            send(result);
            // Hands the cleanup back to the main thread, because downloads is only touched there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The identity check protects a newer Download for the same uri from being
                    // removed by an older one that is finishing.
                    if (downloads.get(uri) == Download.this) downloads.remove(uri);
                    stopIfIdle();
                }
            });
        }
    }
}
