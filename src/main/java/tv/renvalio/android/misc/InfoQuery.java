package tv.renvalio.android.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Queries about the device's current state.
 */
public class InfoQuery {

    /**
     * True when the active connection is a mobile (2G/3G) one. Wifi, or no connection at all,
     * gives false.
     */
    public static boolean checkIs3Gand2G(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
