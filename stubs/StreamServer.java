/*
 * Stand-in for a SHOUTcast v1 live-stream server, for trying the screens' Track info on a live
 * stream without a real radio server. Plain Java, no dependencies; start it with
 *
 *     java stubs/StreamServer.java AUDIO_FILE [port] [max_listeners] [bitrate_kbps]
 *
 * (defaults 8000, 32 and 128). It listens on 127.0.0.1 only and serves:
 *   /7.html     the status page MetadataTask reads: one comma-separated line of current listeners,
 *               stream status (1 = on air), peak listeners, max listeners, unique listeners,
 *               bitrate and song title, wrapped in <html><body>;
 *   any other   the stream: AUDIO_FILE sent over and over at the given bitrate, to at most
 *               max_listeners clients at once (others get 503).
 * Current listeners are the open stream connections, unique listeners the distinct client
 * addresses among them, peak the most open at once since start; the song title is the file's
 * ID3v2 title (TIT2), or its name without extension when it has none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

public class StreamServer {

    private final byte[] audio;
    private final String songTitle;
    private final int maxListeners;
    private final int bitrate;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    StreamServer(Path file, int maxListeners, int bitrate) throws IOException {
        this.audio = Files.readAllBytes(file);
        this.songTitle = titleOf(audio, file);
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/StreamServer.java AUDIO_FILE [port] [max_listeners] [bitrate_kbps]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        StreamServer stub = new StreamServer(Path.of(args[0]),
                args.length > 2 ? Integer.parseInt(args[2]) : 32,
                args.length > 3 ? Integer.parseInt(args[3]) : 128);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Streaming \"" + stub.songTitle + "\" at http://127.0.0.1:" + port
                + "/stream, status at http://127.0.0.1:" + port + "/7.html");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                byte[] page = ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else {
                stream(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    synchronized String statusLine() {
        int unique = new HashSet<>(listeners).size();
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique + ","
                + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType());
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            // One chunk a quarter second, so the stream runs at the bitrate it announces.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            for (int offset = 0; ; offset = (offset + chunk) % audio.length) {
                int count = Math.min(chunk, audio.length - offset);
                body.write(audio, offset, count);
                body.flush();
                Thread.sleep(250L * count / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private String contentType() {
        return audio.length > 4 && audio[0] == 'R' && audio[1] == 'I' && audio[2] == 'F' && audio[3] == 'F'
                ? "audio/wav" : audio.length > 4 && audio[0] == 'O' && audio[1] == 'g' ? "audio/ogg" : "audio/mpeg";
    }

    /** The ID3v2.3/2.4 TIT2 frame of the file, else its name without extension. */
    static String titleOf(byte[] data, Path file) {
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3' && data[3] >= 3) {
            int end = Math.min(data.length, 10 + syncsafe(data, 6));
            int pos = 10;
            while (pos + 10 <= end && data[pos] != 0) {
                String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
                int size = data[3] == 4 ? syncsafe(data, pos + 4)
                        : (data[pos + 4] & 0xff) << 24 | (data[pos + 5] & 0xff) << 16 | (data[pos + 6] & 0xff) << 8 | (data[pos + 7] & 0xff);
                if (size <= 0 || pos + 10 + size > end) {
                    break;
                }
                if (id.equals("TIT2") && size > 1) {
                    String title = text(data[pos + 10], data, pos + 11, size - 1).trim();
                    if (!title.isEmpty()) {
                        return title;
                    }
                }
                pos += 10 + size;
            }
        }
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7 | (data[at + 3] & 0x7f);
    }

    private static String text(byte encoding, byte[] data, int at, int length) {
        switch (encoding) {
            case 1: return new String(data, at, length, StandardCharsets.UTF_16).replace("\0", "");
            case 2: return new String(data, at, length, StandardCharsets.UTF_16BE).replace("\0", "");
            case 3: return new String(data, at, length, StandardCharsets.UTF_8).replace("\0", "");
            default: return new String(data, at, length, StandardCharsets.ISO_8859_1).replace("\0", "");
        }
    }
}
