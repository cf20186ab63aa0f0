/*
 * Wraps HttpURLConnection in one reusable request object. The request is built up in fields.
 * execute then opens a new connection, appends the parameters as a query string, writes any body,
 * and records the status and length. The lazy getters let callers skip execute. abort lets another
 * thread break a read in progress. The client holds one request at a time, and setRequest and
 * execute reset the shared fields.
 */
package app.locale;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * One HTTP request at a time over HttpURLConnection. setRequest names the request line and clears
 * the headers and parameters of the previous request; addHeader/addParam add to it; execute sends it
 * (getResponseCode, getInputStream and writeBody send it first when execute was not called).
 */
public class HttpClient {

    public static final int GET = 1;
    public static final int POST = 2;
    public static final int HEAD = 4;

    /** A request line: method (1 GET, 2 POST, 4 HEAD) and URL, with an optional body (POST). */
    public static class HttpHeader {
        public final int method;
        public final String url;
        public final String body;

        public HttpHeader(int method, String url) {
            this.method = method;
            this.url = url;
            this.body = null;
        }

        /**
         * This form always makes a POST with the given body.
         */
        public HttpHeader(String url, String body) {
            this.method = POST;
            this.url = url;
            this.body = body;
        }
    }

    public static class NameValuePair {
        public final String name;
        public final String value;

        public NameValuePair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final int connectTimeout;
    public final int readTimeout;
    public HttpHeader request;
    /** Body of the request; null sends none. */
    public String body;
    public HttpURLConnection connection;
    /** Set when sending the request failed. */
    public boolean failed;
    private final ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
    private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    /**
     * Set by writeBody; when present it takes precedence over body in execute.
     */
    private byte[] rawBody;
    private boolean checkOnly;
    /**
     * -1 means the request has not been sent successfully yet; getResponseCode uses it to decide
     * whether to execute.
     */
    private int responseCode = -1;
    private long contentLength = -1;
    /**
     * volatile so that a read on the worker thread sees an abort set by another thread.
     */
    private volatile boolean aborted;

    public HttpClient(int connectMs, int readMs) {
        this.connectTimeout = connectMs;
        this.readTimeout = readMs;
    }

    public static HttpClient create(int connectMs, int readMs) {
        return new HttpClient(connectMs, readMs);
    }

    /** Starts a new request: closes the previous one and drops its headers and parameters. */
    public void setRequest(HttpHeader header) {
        // Closing first disconnects any connection left by the previous request before its fields
        // are overwritten.
        close();
        this.request = header;
        this.body = header.body;
        this.rawBody = null;
        this.headers.clear();
        this.params.clear();
        this.checkOnly = false;
        this.failed = false;
        this.responseCode = -1;
        this.contentLength = -1;
        this.aborted = false;
    }

    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    public void setUserAgent(String agent) {
        addHeader(LocaleStrings.getInstance().userAgentHeader, agent);
    }

    /** Adds a query parameter to the request URL. */
    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }

    /** Only the status line and headers are wanted: execute closes the connection after them. */
    public void setCheckOnly(boolean checkOnly) {
        this.checkOnly = checkOnly;
    }

    /** Sends the request and reads the status line and headers. */
    public void execute() throws IOException {
        // Each execute opens a fresh connection, so calling it twice sends the request twice.
        close();
        responseCode = -1;
        contentLength = -1;
        try {
            String url = request.url;
            for (int i = 0; i < params.size(); i++) {
                NameValuePair p = params.get(i);
                url += (i == 0 && url.indexOf('?') < 0 ? "?" : "&") + URLEncoder.encode(p.name, "UTF-8") + "="
                        + URLEncoder.encode(p.value, "UTF-8");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Any method code other than 2 and 4 is sent as GET.
            connection.setRequestMethod(request.method == POST ? "POST" : request.method == HEAD ? "HEAD" : "GET");
            for (NameValuePair h : headers) {
                connection.addRequestProperty(h.name, h.value);
            }
            // The body is sent as UTF-8; with none, output is never enabled, so GET and HEAD go
            // without a body.
            byte[] out = rawBody != null ? rawBody : body != null ? body.getBytes("UTF-8") : null;
            if (out != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(out);
                os.close();
            }
            responseCode = connection.getResponseCode();
            // -1 when the server sends no length.
            contentLength = connection.getContentLengthLong();
            // In check-only mode the connection is dropped, so a later getInputStream executes the
            // request again.
            if (checkOnly) {
                close();
            }
        } catch (IOException e) {
            // failed stays true until the next setRequest; a later successful execute does not
            // clear it.
            failed = true;
            throw e;
        }
    }

    /** Sends bytes as the request body. */
    public void writeBody(byte[] data) throws IOException {
        this.rawBody = data;
        // Sends at once; the raw bytes stay set, so any further execute of this request sends them
        // again.
        execute();
    }

    public int getResponseCode() throws IOException {
        // A failed execute leaves -1, so the next call tries the request again.
        if (responseCode == -1) {
            execute();
        }
        return responseCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public InputStream getInputStream() throws IOException {
        // Only a missing connection triggers execute, which is also the case after a check-only
        // execute.
        if (connection == null) {
            execute();
        }
        // Each read first checks the abort flag, so a stream already handed out fails at its next
        // read after abort.
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public int read() throws IOException {
                if (aborted) {
                    throw new IOException("aborted");
                }
                return super.read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (aborted) {
                    throw new IOException("aborted");
                }
                return super.read(b, off, len);
            }
        };
    }

    public void close() {
        // Repeated calls do nothing once connection is null.
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Called from another thread: the reader of getInputStream fails at its next read. The
     * connection is dropped on its own thread, since a JVM disconnect waits for a running read.
     */
    public void abort() {
        aborted = true;
        // Read into a local because close on the other thread may set the field to null.
        final HttpURLConnection c = connection;
        if (c != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    c.disconnect();
                }
            }).start();
        }
    }
}
