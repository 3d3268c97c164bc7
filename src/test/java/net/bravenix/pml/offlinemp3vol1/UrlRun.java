package net.bravenix.pml.offlinemp3vol1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlRun {
    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        final int[] hits = {0};
        server.createContext("/list.m3u", ex -> {
            hits[0]++;
            byte[] b = "#EXTM3U\n#EXTINF:-1,Remote one\none.mp3\n#EXTINF:-1,Remote two\ntwo.mp3\n".getBytes();
            ex.sendResponseHeaders(200, b.length); OutputStream o = ex.getResponseBody(); o.write(b); o.close();
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Host host = new Host();
            host.bind(AudioService.class);
            for (int round = 0; round < 2; round++) {
                Audio212904 a = Robolectric.buildActivity(Audio212904.class).create().start().resume().visible().get();
                RecyclerView list = a.findViewById(R.id.recycler);
                for (int i = 0; i < 50; i++) {
                    host.deliverStartedServices();
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
                System.out.println("round " + round + " rows=" + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount())
                    + " hits=" + hits[0] + " status=" + Audio212904_PlaylistManager.readStatus(a)
                    + " file=" + new File(context.getFilesDir(), "Audio212904_playlist.json").length());
                Playlist p = Audio212904_PlaylistManager.getLastPlaylist();
                for (int i = 0; p != null && i < p.size(); i++) System.out.println("  " + p.getItem(i).title + " " + p.getUrl(i));
                if (round == 0) {
                    // refresh item
                    shadowOf(a).clickMenuItem(R.id.refresh);
                    for (int i = 0; i < 30; i++) { host.deliverStartedServices(); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
                    System.out.println("after refresh hits=" + hits[0] + " status=" + Audio212904_PlaylistManager.readStatus(a));
                }
            }
        } finally { server.stop(0); }
    }
}
