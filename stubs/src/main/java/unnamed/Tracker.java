/* Stand-in for the Google Analytics SDK (analytics): a tracker that writes its hits to the log. */
package unnamed;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Sends hits built by HitBuilders to android.util.Log, tagged with the current screen. */
public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        // Puts the screen under the key "screen", replacing any such entry in the hit and even
        // when it is null; the real Tracker sends the screen name as "&cd".
        sent.put("screen", screenName);
        Log.d("Analytics", sent.toString());
    }
}
