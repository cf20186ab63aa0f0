/*
 * Builds a one-line, human-readable description of the network connection. The constructor takes a
 * snapshot of the active network from the system connectivity service, and getDescription reads
 * only that snapshot. A network change after construction is therefore not reflected until a new
 * instance is made. Wi-Fi is reported alone, while mobile data adds a generation class and a radio
 * technology name, both derived from the network subtype.
 */
package app.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.selnemex.forel.skumbria.CustomApplication;

public class ConnectionInfo {

    /**
     * Null when the connectivity service is unavailable or no network is active; getDescription
     * then reports an unknown connection type.
     */
    public NetworkInfo networkInfo;

    public ConnectionInfo() {
        // The lookup goes through the application instance, so CustomApplication.instance must be
        // set before a ConnectionInfo is created.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) CustomApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            this.networkInfo = connectivityManager.getActiveNetworkInfo();
        }
    }

    /**
     * Assembles the text in a StringBuilder that always starts with "Internet connection: " and
     * gets exactly one of three endings.
     */
    public String getDescription() {
        StringBuilder b = new StringBuilder("Internet connection: ");
        // Wi-Fi is tested first; for example, a connected Wi-Fi network gives "Internet
        // connection: WI-FI;".
        boolean connect =
                networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (connect) {
            b.append("WI-FI;");
        } else {
            // Only reached when not on connected Wi-Fi; a null, disconnected or other-type network
            // falls to the final else.
            connect = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            if (connect) {
                b.append("Mobile:");
                b.append("   ");
                String desc;
                // The first pass groups the subtype into a generation class and the second pass
                // names the exact technology. Both map unlisted subtypes to an unknown label, so
                // any subtype code still produces text.
                switch (networkInfo.getSubtype()){
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        desc = "NETWORK_CLASS_2_G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        desc = "NETWORK_CLASS_3_G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        desc = "NETWORK_CLASS_4_G";
                        break;
                    // Any subtype not listed above ends up here.
                    default:
                        desc = "NETWORK_CLASS_UNKNOWN";
                        break;
                }
                b.append(desc);
                b.append("   ");
                // For an LTE subtype, the two passes give "Internet connection: Mobile:
                // NETWORK_CLASS_4_G   LTE;", with three spaces on each side of the class.
                switch (networkInfo.getSubtype()){
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        desc = "CDMA - 1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        desc = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        desc = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        desc = "CDMA - eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        desc = "CDMA - EvDo rev. 0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        desc = "CDMA - EvDo rev. A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        desc = "CDMA - EvDo rev. B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        desc = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        desc = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        desc = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        desc = "HSPA+";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        desc = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        desc = "iDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        desc = "UMTS";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        desc = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        desc = "GSM";
                        break;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        desc = "TD_SCDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        desc = "IWLAN";
                        break;
                    default:
                        desc = "UNKNOWN";
                        break;
                }
                b.append(desc);
                b.append(";");
            } else {
                // Also covers having no network at all, yielding "Internet connection: Unknown
                // connection type" without a trailing semicolon.
                b.append("Unknown connection type");
            }
        }
        return b.toString();
    }
}
