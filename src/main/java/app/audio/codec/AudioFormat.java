/*
 * Enumerates the five audio formats; Mp3Encoder hashes the MP3 constant.
 */
package app.audio.codec;

public enum AudioFormat {
    MP3,
    AAC,
    WMA,
    WAV,
    FLAC
}
