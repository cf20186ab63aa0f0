/*
 * MP3 encoder that picks between the lame and shine libraries and maps the library name to a
 * numeric index.
 */
package app.audio.codec.encoder;

import app.audio.codec.AudioFormat;
import app.audio.codec.device.AbiDetector;

public class Mp3Encoder extends Encoder {
    /**
     * The format code is the MP3 constant's hashCode.
     */
    public static final int mp3 = AudioFormat.MP3.hashCode();

    public Mp3Encoder() {
        super(mp3);
    }

    /**
     * A nonzero shineOption selects libshine except when the ABI check matches arm64-v8a; zero
     * always gives libmp3lame.
     */
    public static String libraryName(int shineOption) {
        return new AbiDetector().detectAbi() == "arm64-v8a" ? "libmp3lame" : (shineOption != 0 ? "libshine" : "libmp3lame");
    }

    /**
     * Returns 2 when libraryName passes the hash-and-equals test for libshine; otherwise the
     * switch yields 3 for index 1 and 9 for any other index, including -1 for unknown names.
     */
    public int getLibraryIndex() {
        int shine = -1;
        if (this.libraryName.hashCode() == 858625542 && this.libraryName.equals("libshine")) {
            shine = 0;
        }
        if (shine != 0) {
            int index = -1;
            switch (this.libraryName.hashCode()) {
                case -345526632:
                    if (this.libraryName.equals("libmp3lame")) {
                        index = 0;
                    }
                    break;
                case 858625542:
                    if (this.libraryName.equals("libshine")) {
                        index = 1;
                    }
                    break;
            }
            return index != 1 ? 9 : 3;
        }
        return 2;
    }

    public String getName() {
        return AudioFormat.MP3.toString().toLowerCase();
    }
}
