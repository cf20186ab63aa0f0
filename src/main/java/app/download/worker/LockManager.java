/*
 * Process-wide holder for a partial CPU wake lock and a high-performance Wi-Fi lock, both created
 * from the application context on first use. acquireLocks records the caller's id once in heldIds
 * and acquires both locks on every call.
 */
package app.download.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.selnemex.forel.skumbria.CustomApplication;

import java.util.ArrayList;

public final class LockManager {
    public static LockManager instance;
    public PowerManager.WakeLock cpuLock;
    /**
     * Ids of the callers that asked for the locks, with each id stored at most once.
     */
    public ArrayList<Long> heldIds;
    public WifiManager.WifiLock wifiLock;

    @SuppressLint("InlinedApi")
    public LockManager() {
        this.heldIds = new ArrayList<>();
        Context context = CustomApplication.instance;
        // WIFI_MODE_FULL_HIGH_PERF needs the InlinedApi suppression.
        this.cpuLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WLT");
        this.wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WFT");
    }

    public static LockManager getInstance() {
        if (instance == null) {
            instance = new LockManager();
        }
        return instance;
    }

    @Override
    public void finalize() throws Throwable {
        // Clears the singleton so the next getInstance builds new locks.
        instance = null;
        super.finalize();
    }

    /**
     * Any Throwable from acquire is swallowed. If acquiring fails, the id stays recorded even
     * though a lock may not be held.
     */
    public void acquireLocks(long id) {
        try {
            if (!this.heldIds.contains(Long.valueOf(id))) {
                this.heldIds.add(Long.valueOf(id));
            }
            this.cpuLock.acquire();
            this.wifiLock.acquire();
        } catch (Throwable unused) {
        }
    }
}
