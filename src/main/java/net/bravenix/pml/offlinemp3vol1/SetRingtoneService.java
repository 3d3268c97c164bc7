package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes the AUDIO_ITEM track, an asset under AUDIO_FOLDER or a file at a URL, the default sound of
 * RINGTONE_TYPE (a RingtoneManager.TYPE_*): copies it to the shared storage folder for that kind
 * of sound (Ringtones, Notifications or Alarms), adds it to the media store as such a sound and
 * sets it as the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // The asset path is the uri, prefixed with the playlist folder when one is set, as the
        // screens open it.
        String path = item.uri;
        if (folder != null && !"".equals(folder)) {
            path = folder + "/" + path;
        }
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // A track at a URL is named by the URL's last path segment.
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        String event = "ERROR";
        // The track is opened first, so a missing asset or an unreachable URL leaves nothing behind.
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store refuses a DATA path from the app: it creates the
                // file in the folder itself and hands out a stream to fill it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                event = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // A missing asset or URL, unwritable storage, a refused media store insert or settings
            // write.
            e.printStackTrace();
        }
        Intent result = new Intent("net.bravenix.pml.offlinemp3vol1.SetRingtoneService." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
