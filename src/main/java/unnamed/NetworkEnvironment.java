package unnamed;

import android.content.Intent;
import android.net.NetworkInfo;

/**
 * Contract for network state: availability and metered checks, the current NetworkInfo, a retry
 * delay, intent handling and thread attachment.
 */
public interface NetworkEnvironment {

    long getRetryDelay();

    void handleIntent(Intent intent);

    void attachThread(Thread thread);

    NetworkInfo getNetworkInfo();

    boolean isNetworkAvailable();

    boolean isMetered();

}
