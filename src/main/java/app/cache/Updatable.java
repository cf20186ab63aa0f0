/*
 * Marks an Observer that can be asked to refresh itself through update().
 */
package app.cache;

import app.ads.sdk.events.Observer;

public interface Updatable extends Observer
{
    void update();
}
