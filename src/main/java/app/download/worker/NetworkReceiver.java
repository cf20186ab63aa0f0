/*
 * Listens for connectivity changes and the "ZZF" action and passes them to the registered
 * NetworkListener objects. Connectivity broadcasts become (connected, address changed) calls,
 * using firstChange, lastIp and retryPending, which persist across broadcasts. A ZZF broadcast
 * carries an entry key in its DPID extra and goes to each listener's onDpidEvent. The receiver
 * registers itself with the application in its constructor.
 */
package app.download.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.selnemex.forel.skumbria.CustomApplication;

import java.util.ArrayList;
import java.util.Iterator;

public final class NetworkReceiver extends BroadcastReceiver
{
    /**
     * True until the first event that has an active network, and set back to true whenever no
     * network is active.
     */
    public boolean firstChange = true;
    /**
     * Wi-Fi address seen on the last first event; -1 means none yet, so the first comparison after
     * startup never reports a change.
     */
    public int lastIp = -1;
    /**
     * Armed when a first event sees address 0. The next event with a nonzero address then sends
     * one delayed forced reconnect.
     */
    public boolean retryPending = false;
    public ArrayList<NetworkListener> listeners;

    public interface NetworkListener
    {
        void onConnectionChanged(boolean isConnected, boolean ipChanged);

        /**
         * The return value is ignored by this receiver.
         */
        int onDpidEvent(long id, boolean dummy);
    }

    public NetworkReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("ZZF");
        // From API 33 a runtime receiver can be registered as not exported. Other apps then cannot
        // deliver ZZF to it, while system connectivity broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            CustomApplication.instance.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            CustomApplication.instance.registerReceiver(this, intentFilter);
        }

        listeners = new ArrayList<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        char c = 65535;
        // The hash test picks a candidate action and equals confirms it. c ends as 0 for
        // connectivity or 1 for ZZF; any other action keeps 65535 and is ignored.
        int hashCode = action.hashCode();
        if (hashCode != -1172645946) {
            if (hashCode == 89350 && action.equals("ZZF")) {
                c = 1;
            }
        } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            c = 0;
        }
        if (c == 0) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                NetworkInfo.State state = activeNetworkInfo.getState();
                // The address is read from WifiManager whatever the active network type is.
                int ipAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
                // Only the first event after startup or after a full disconnect compares the Wi-Fi
                // address with the last one.
                if (firstChange) {
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    // Worked cases: lastIp -1 gives false; lastIp 100 with a new address of 200
                    // gives true; a new address of 0 gives true whenever lastIp is not -1.
                    boolean ipChanged = lastIp != -1 && (lastIp != ipAddress || ipAddress == 0);
                    lastIp = ipAddress;
                    Iterator<NetworkListener> it = listeners.iterator();
                    while (it.hasNext()) {
                        it.next().onConnectionChanged(isConnected, ipChanged);
                    }
                    firstChange = false;
                    // Both branches return. An address of 0 only arms retryPending for the next
                    // event.
                    if (ipAddress == 0) {
                        retryPending = true;
                        return;
                    }
                    return;
                }
                // After a first event with address 0, the next event with a real address sends
                // (true, true) after 500 ms instead of at once. Clearing the flag makes this fire
                // only once.
                if (retryPending && ipAddress != 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Iterator<NetworkListener> it = NetworkReceiver.this.listeners.iterator();
                            while (it.hasNext()) {
                                it.next().onConnectionChanged(true, true);
                            }
                        }
                    }, 500L);
                    retryPending = false;
                    return;
                }
                // Any other event after the first reports its connected state, with no address
                // change.
                Iterator<NetworkListener> it = listeners.iterator();
                while (it.hasNext()) {
                    it.next().onConnectionChanged(state == NetworkInfo.State.CONNECTED, false);
                }
                return;
            }
            // With no active network, the state is reset so the next connection counts as a first
            // event, and listeners are told the link is down.
            retryPending = false;
            firstChange = true;
            Iterator<NetworkListener> it = listeners.iterator();
            while (it.hasNext()) {
                it.next().onConnectionChanged(false, false);
            }
        } else if (c != 1) {
        } else {
            // Gives -1 when the extra is missing. DPID is put as the entry's long hashKey.
            long dpid = intent.getLongExtra("DPID", -1);
            Iterator<NetworkListener> it = listeners.iterator();
            while (it.hasNext()) {
                // Each listener gets the same id, and their results are discarded.
                it.next().onDpidEvent(dpid, false);
            }
        }
    }
}
