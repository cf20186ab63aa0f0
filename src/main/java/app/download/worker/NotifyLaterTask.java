/*
 * Reposts a notification already stored in the notifier's array under notificationId. It does
 * nothing while the notifier is already notifying, or when the manager, the array or the stored
 * notification is missing.
 */
package app.download.worker;

public class NotifyLaterTask implements Runnable {
    public final DownloadNotifier notifier;
    public final int notificationId;

    public NotifyLaterTask(DownloadNotifier downloadNotifier, int notificationId) {
        notifier = downloadNotifier;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        System.currentTimeMillis();
        // The int id is widened to a long key, so it finds only entries whose stored key fits in
        // an int.
        if (!notifier.notifying && notifier.notificationManager != null && notifier.notifications != null && notifier.notifications.get(notificationId) != null) {
            notifier.notifying = true;
            try {
                notifier.notificationManager.notify(notificationId, notifier.notifications.get(notificationId));
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifier.notifying = false;
        }
    }
}
