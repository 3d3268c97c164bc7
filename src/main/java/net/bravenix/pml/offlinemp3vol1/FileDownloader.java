package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR to this app's package. The data goes to a ".part" file that is
 * renamed only when complete, so a file at TO_PATH is always a whole download.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "net.bravenix.pml.offlinemp3vol1.FileDownloader.action.CANCEL";

    /**
     * Urls asked to cancel. A CANCEL is noted here as soon as it is started, since the queue would
     * hand it over only after the download it is meant to stop.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Its download has ended by now; the note must not cancel a later one.
            cancelled.remove(uri);
            return;
        }
        final String path = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false);
        final File file = new File(path);
        if(file.exists() && !intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", uri, path, autoplay, null);
            return;
        }
        final File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.ACCEPT_HEADER");
            if(accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The type is compared without parameters such as "; charset=utf-8".
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("net.bravenix.pml.offlinemp3vol1.extra.UNACCEPTABLE_MIME_TYPES");
            if(type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            broadcast("DOWNLOADING", uri, path, autoplay, null);
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while(!stopped && (count = in.read(buffer)) != -1) {
                    stopped = cancelled.remove(uri);
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if(stopped) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                broadcast("CANCELLED", uri, path, autoplay, null);
            } else if(part.renameTo(file)) {
                broadcast("DOWNLOADED", uri, path, autoplay, null);
            } else {
                throw new IOException("Cannot write " + path);
            }
        } catch(final IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            broadcast("ERROR", uri, path, autoplay, e.getMessage());
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String event, final String uri, final String path, final boolean autoplay, final String errorMessage) {
        final Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", uri);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", path);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", autoplay);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE", errorMessage);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
