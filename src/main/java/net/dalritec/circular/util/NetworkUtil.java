/*
 * Classifies the device's current connection as wifi, mobile or none, using the
 * ConnectivityManager's active network.
 */
package net.dalritec.circular.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the kind of the active network; any connected network other than wifi counts as mobile.
 */
public class NetworkUtil {
    public enum State {
        TYPE_WIFI,
        TYPE_MOBILE,
        TYPE_NOT_CONNECTED
    }

    /**
     * NetworkInfo, getActiveNetworkInfo and TYPE_WIFI are deprecated platform APIs, and the
     * annotation only silences those warnings.
     */
    @SuppressWarnings("deprecation")
    public static State getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no active network, so the method returns
        // TYPE_NOT_CONNECTED instead of throwing.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();

        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return State.TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return State.TYPE_WIFI;
        }
        return State.TYPE_MOBILE;
    }
}
