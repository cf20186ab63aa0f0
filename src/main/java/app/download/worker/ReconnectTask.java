/*
 * Wakes every paused worker of a DownloadManager, first setting its cancelled flag to force while
 * holding the worker's monitor. DownloadNotifier posts it after a reconnect, with force true when
 * the address changed.
 */
package app.download.worker;

public class ReconnectTask implements Runnable {
    public final DownloadManager owner;
    public final boolean force;

    public ReconnectTask(DownloadManager downloadManager, boolean force) {
        owner = downloadManager;
        this.force = force;
    }

    @Override
    public void run() {
        for (DownloadManager.DownloadWorker downloadWorker : owner.workers) {
            // Workers that are not paused are left alone, and exceptions from waking one are
            // dropped so the loop moves on to the next.
            if (downloadWorker.paused) {
                try {
                    synchronized (downloadWorker) {
                        downloadWorker.cancelled = force;
                        downloadWorker.notifyWaiter();
                    }
                } catch (Exception unused) {
                }
            }
        }
    }
}
