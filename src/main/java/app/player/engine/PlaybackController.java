/*
 * Holds the service and the chosen playback engine; isEngineReady is true only when an engine
 * exists and reports that it was created.
 */
package app.player.engine;

import com.selnemex.forel.skumbria.MusicService;

public class PlaybackController {
    public boolean useExoPlayer = true;
    public PlaybackEngine engine;
    public MusicService service;

    public PlaybackController(MusicService srv) {
        this.service = srv;
    }

    public boolean isEngineReady() {
        PlaybackEngine playbackEngine = this.engine;
        return playbackEngine != null && playbackEngine.isCreated();
    }
}
