package uk.co.elririx.cpstatus.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkHelper {

    public static final int NETWORK_TYPE_NONE = 0;
    /**
     * A 2G mobile connection (GPRS, EDGE, CDMA, 1xRTT, iDEN, GSM), the type StatusManager flags
     * as slow.
     */
    public static final int NETWORK_TYPE_SLOW = 1;
    /**
     * Any other connection: Wi-Fi, Ethernet, 3G and later mobile.
     */
    public static final int NETWORK_TYPE_FAST = 2;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * NETWORK_TYPE_NONE without a connection, NETWORK_TYPE_SLOW on 2G mobile data, otherwise
     * NETWORK_TYPE_FAST.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NETWORK_TYPE_SLOW;
            }
        }
        return NETWORK_TYPE_FAST;
    }

    /**
     * The name of the active connection as the system gives it, the mobile subtype (e.g. "EDGE")
     * where there is one, otherwise the type (e.g. "WIFI"); empty without a connection.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null) {
            return "";
        }
        String subtypeName = info.getSubtypeName();
        if (subtypeName != null && !subtypeName.isEmpty()) {
            return subtypeName;
        }
        return info.getTypeName();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
