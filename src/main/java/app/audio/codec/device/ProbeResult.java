/*
 * Mutable holder of an index and label, defaulting to -1 and "NI".
 */
package app.audio.codec.device;

public class ProbeResult {
    public int index;
    public String label;

    public ProbeResult() {
        this.index = -1;
        this.label = "NI";
    }
}
