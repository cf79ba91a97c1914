/* Stand-in for the Tapjoy SDK (an offer wall): no service is reachable, nothing is earned. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/** The offer wall. It never connects, so it shows no offers and pays no points. */
public final class Tapjoy {
    private Tapjoy() {
    }

    public static boolean isConnected() {
        return false;
    }

    /** Session hooks; with no connection there is no session to track. */
    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void showOffers(Context context) {
        // Only a toast appears here; the SDK would open its offer wall.
        Toast.makeText(context, "Offers are not available", Toast.LENGTH_SHORT).show();
    }
}
