/*
 * Lazily creates one holder per process. Its constructor builds a DownloadNotifier, which also
 * sets up the shared DownloadManager and the network listener.
 */
package app.download.worker;

public class DownloadManagerHolder {
    public static DownloadManagerHolder instance;
    public DownloadBase manager;

    public DownloadManagerHolder() {
        manager = new DownloadNotifier();
    }

    public static DownloadManagerHolder getInstance() {
        if (instance == null) {
            instance = new DownloadManagerHolder();
        }
        return instance;
    }
}
