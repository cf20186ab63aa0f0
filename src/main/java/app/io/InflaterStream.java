package app.io;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads a response body sent with Content-Encoding "deflate".
 */
public class InflaterStream extends InflaterInputStream {
    public InflaterStream(InputStream in) {
        super(in);
    }
}
