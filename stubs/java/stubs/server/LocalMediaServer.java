// Stand-in for the app's remote hosts: a small local HTTP server (JDK com.sun.net.httpserver) on
// 127.0.0.1 with a free port. It serves files from a folder (Content-Length, Range -> 206 with
// Content-Range, 404 for a missing file; optionally slowed or cut once) and records every
// request, stats requests included.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class LocalMediaServer implements AutoCloseable {
    /** One recorded request. */
    public static class Request {
        public final String method, path, body, range;
        Request(String method, String path, String body, String range) {
            this.method = method; this.path = path; this.body = body; this.range = range;
        }
        @Override public String toString() { return method + " " + path; }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final File root;
    private final HttpServer server;
    private volatile long dropAfter = -1;
    /** Pause after each 8 KB of a file body (ms), to make a download last. */
    public volatile int delayMs;

    public LocalMediaServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** Base URL, e.g. http://127.0.0.1:1234/ */
    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    /** Full URL of a file (or any path) on this server. */
    public String url(String name) { return base() + name; }

    /** The next file response sends only n bytes of its body, then drops the connection (once). */
    public void dropConnectionAfter(long n) { dropAfter = n; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int r; (r = in.read(buf)) > 0; ) bo.write(buf, 0, r);
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(),
                    bo.toString(StandardCharsets.UTF_8.name()), range));
            String name = ex.getRequestURI().getPath().substring(1);
            File f = new File(root, name);
            if (name.isEmpty() || !f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            long len = f.length(), start = 0, end = len - 1;
            int code = 200;
            // Only the bytes=start- and bytes=start-end forms are read, and a start past the end
            // of the file gets no 416 answer; a suffix form such as bytes=-500, which HTTP range
            // servers answer with the last 500 bytes, does not parse here.
            if (range != null && range.startsWith("bytes=")) {
                String[] p = range.substring(6).split("-", -1);
                start = Long.parseLong(p[0].trim());
                if (p.length > 1 && !p[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(p[1].trim()));
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            long count = end - start + 1;
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, count);
            long drop = dropAfter;
            dropAfter = -1;
            OutputStream out = ex.getResponseBody();
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(start);
                long left = count, sent = 0;
                while (left > 0) {
                    int r = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (r <= 0) break;
                    if (drop >= 0 && sent + r > drop) {
                        out.write(buf, 0, (int) (drop - sent));
                        out.flush();
                        return; // short body: close() below drops the connection
                    }
                    out.write(buf, 0, r);
                    left -= r;
                    sent += r;
                    if (delayMs > 0) {
                        out.flush();
                        try { Thread.sleep(delayMs); } catch (InterruptedException e) { return; }
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
