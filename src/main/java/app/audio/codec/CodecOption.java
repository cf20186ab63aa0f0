/*
 * Marker interface with no members; implementing it adds no behavior.
 */
package app.audio.codec;

public interface CodecOption {
}
