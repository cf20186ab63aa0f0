/*
 * Base for encoders holding a format code and a library name, initially libmp3lame; subclasses
 * supply name and index.
 */
package app.audio.codec.encoder;

public abstract class Encoder {
    public int format;
    public String libraryName;

    public Encoder(int format) {
        getClass().getSimpleName();
        this.format = format;
        this.libraryName = "libmp3lame";
        getLibraryIndex();
    }

    public abstract String getName();

    public abstract int getLibraryIndex();
}
