package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.cache.model.CacheEntry;
import app.locale.LocaleStrings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import stubs.server.LocalMediaServer;
import streamproxy.HttpProxyServer;

@RunWith(RobolectricTestRunner.class)
public class ProxyScratchTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test public void proxy() throws Exception {
        File folder = tmp.newFolder();
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(new File(folder, "song.mp3").toPath(), data);
        LocaleStrings ls = LocaleStrings.getInstance();
        ls.localeText26 = "Content-Length"; ls.localeText24 = "Content-Type"; ls.localeText57 = "HTTP/1.1 200 OK\r\n";
        ls.localeText38 = "Content-Encoding"; ls.localeText56 = "http://127.0.0.1:";
        try (LocalMediaServer server = new LocalMediaServer(folder)) {
            HttpProxyServer proxy = new HttpProxyServer();
            CacheEntry track = new CacheEntry(3, "remote-key", "A", "t");
            track.url = server.url("song.mp3");
            proxy.track = track;
            proxy.trackStatus.clear();
            proxy.trackStatus.put(track, false);
            System.out.println("URI " + proxy.getUri());
            HttpURLConnection c = (HttpURLConnection) new URL(proxy.getUri().toString()).openConnection();
            System.out.println("code " + c.getResponseCode() + " len " + c.getContentLengthLong());
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int r; (r = in.read(b)) > 0; ) bo.write(b, 0, r);
            assertEquals(100000, bo.size());
            Thread.sleep(500);
            System.out.println("path " + track.resolvePath() + " status " + proxy.trackStatus);
            assertTrue(track.resolvePath().endsWith("/cachedmedia/remote-key"));
        }
    }
}
