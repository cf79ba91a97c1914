/*
 * Reads the active network from ConnectivityManager and turns it into a two-value verdict. It
 * checks the connection first, then the network type, then roaming, and stops at the first rule
 * that fails.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.synebex.us.App;

/**
 * Whether the network is usable for ads, offers and background work.
 */
public class AdPolicy {

    public static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both give null, which getConnectionState
        // treats as no connection.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * 1 when a connection is usable, 2 when there is none or it is not allowed: mobile data only
     * with allowMobile, roaming only with allowRoaming.
     */
    public static int getConnectionState(boolean allowMobile, boolean allowRoaming) {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 2;
        }
        // Only TYPE_MOBILE is refused here; wifi and other types pass this step, e.g. allowMobile
        // false on wifi still gives 1.
        if (!allowMobile && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        if (!allowRoaming && info.isRoaming()) {
            return 2;
        }
        return 1;
    }
}
