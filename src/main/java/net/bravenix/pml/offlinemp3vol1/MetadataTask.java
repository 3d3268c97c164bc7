package net.bravenix.pml.offlinemp3vol1;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, as SHOUTcast v1 servers serve it at /7.html
 * on the stream's host and port: one comma-separated line of current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate and song title, wrapped in HTML.
 * The listener gets onResult with the parsed status, or with PlaybackResult.empty() after an
 * onError that names the stream URL whose status could not be had.
 */
final class MetadataTask extends TrackInfoTask<String, PlaybackResult> {

    /** Receives the outcome on the UI thread; onError, if any, comes first. */
    interface ResultListener {
        void onError(String html, int errorCode);

        void onResult(PlaybackResult result);
    }

    /** The reply is not the status line. */
    static final int ERROR_UNREADABLE = -1;
    /** The server could not be reached or the reply broke off; worth asking again later. */
    static final int ERROR_CONNECTION = -2;
    /** The server has no status page at the address (bad URL or an HTTP error status). */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /** The status line is short; a longer reply is not one (it may be the audio stream itself). */
    private static final int MAX_REPLY_CHARS = 4096;

    private final ResultListener listener;
    private String streamUrl;
    private int errorCode;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaybackResult doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast v1 sends the status page only to browsers, anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return PlaybackResult.empty();
            }
            StringBuilder reply = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                while (reply.length() <= MAX_REPLY_CHARS && (count = reader.read(buffer)) != -1) {
                    reply.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            PlaybackResult result = reply.length() <= MAX_REPLY_CHARS ? parse(reply.toString()) : null;
            if (result == null) {
                errorCode = ERROR_UNREADABLE;
                return PlaybackResult.empty();
            }
            return result;
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            // Not an http(s) address: there is no status page to ask for.
            errorCode = ERROR_NO_STATUS_PAGE;
            return PlaybackResult.empty();
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return PlaybackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song" with any HTML around it; the song
     * title may itself contain commas. Null when the reply is not such a line.
     */
    static PlaybackResult parse(String reply) {
        String[] parts = reply.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        try {
            return new PlaybackResult(Integer.parseInt(parts[0].trim()),
                                      Integer.parseInt(parts[1].trim()),
                                      Integer.parseInt(parts[2].trim()),
                                      Integer.parseInt(parts[3].trim()),
                                      Integer.parseInt(parts[4].trim()),
                                      Integer.parseInt(parts[5].trim()),
                                      parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaybackResult result) {
        if (errorCode != 0) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onResult(result);
    }
}
