/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and a ringtone type from the intent, names a file and picks the public directory for that
 * type. It then copies the track there, registers it in the media store and makes it the system
 * default for the type. Each step that fails sends ERROR with a message naming the file and stops,
 * so at most one broadcast goes out per intent, and only complete runs send RINGTONE_SET.
 */
package com.dorvavex.umarsanyi;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (an asset of the playlist's folder, a cached download or the remote file) to
 * external storage, adds it to the media store as a ringtone, notification or alarm sound and
 * makes it the default of that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no track; nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.dorvavex.umarsanyi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dorvavex.umarsanyi.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE; it picks both the target directory and the
        // media store flags.
        int type = intent.getIntExtra("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null || !item.hasUrl()) {
            sendError(getString(R.string.set_ringtone_no_track));
            return;
        }
        String name = fileName(item);
        // Alarms go to the alarms directory, notifications to the notifications directory, and any
        // other type, ringtone included, to the ringtones directory.
        File target = new File(Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES), name);
        try {
            copy(item, folder, target);
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            sendError(getString(R.string.set_ringtone_copy_failed, name));
            return;
        }
        Uri uri;
        try {
            uri = addToMediaStore(item, target, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            uri = null;
        }
        if (uri == null) {
            sendError(getString(R.string.set_ringtone_media_store_failed, name));
            return;
        }
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (RuntimeException e) {
            // For example a SecurityException without the permission to write settings.
            e.printStackTrace();
            sendError(getString(R.string.set_ringtone_failed, name));
            return;
        }
        send(new Intent("com.dorvavex.umarsanyi.SetRingtoneService.RINGTONE_SET"));
    }

    /** The item's title (or else its file name), with the extension of its url. */
    private static String fileName(AudioItem item) {
        // For example url ".../audio/track3.mp3" with title " Morning " gives "Morning.mp3"; with
        // a blank title it gives "track3.mp3"; a url with no last segment gives "sound".
        String last = Uri.parse(item.url).getLastPathSegment();
        if (last == null || last.length() == 0) {
            last = "sound";
        }
        // Requiring dot > 0 means a name like ".mp3" has no extension and is used whole as the
        // base.
        int dot = last.lastIndexOf('.');
        String extension = dot > 0 ? last.substring(dot) : "";
        String base = item.title != null && item.title.trim().length() > 0 ? item.title.trim()
                : dot > 0 ? last.substring(0, dot) : last;
        // Characters a file name cannot hold.
        return base.replaceAll("[/\\\\:*?\"<>|]", "_") + extension;
    }

    /**
     * The source is an asset (under the folder when one is given), else the cached download, else
     * the remote file over HTTP; the caller decides on failure.
     */
    private void copy(AudioItem item, String folder, File target) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            // A cached download is read from disk, so the track is not fetched again.
            String cached = AudioService.cachedPath(item.url);
            if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                int code = connection.getResponseCode();
                // A non-200 answer is an IOException before any stream is opened, so the finally
                // below never runs for it.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + item.url);
                }
                in = connection.getInputStream();
            }
        }
        // The input is closed and the connection dropped on every path, including a failed mkdirs
        // or write.
        try {
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // An existing file at the target path is overwritten, so setting the same track twice
            // reuses one file.
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Deletes the rows of an earlier copy of the same file, then inserts one; null when that fails. */
    private Uri addToMediaStore(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mimeType = dot > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The copy always lies in external storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Setting the same title again yields the same path, so its old rows are deleted first and
        // the store keeps one row per file.
        Cursor cursor = getContentResolver().query(contentUri, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        // With no cursor nothing is deleted and the insert still runs.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                getContentResolver().delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
            }
            cursor.close();
        }
        // A null result is reported by the caller as a media store failure.
        return getContentResolver().insert(contentUri, values);
    }

    private void sendError(String message) {
        Intent intent = new Intent("com.dorvavex.umarsanyi.SetRingtoneService.ERROR");
        // The message is already localized and names the file.
        intent.putExtra("com.dorvavex.umarsanyi.SetRingtoneService.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
