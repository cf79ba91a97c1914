/* Stand-in for the Google Analytics SDK (analytics): makes trackers whose hits go to the log. */
package unnamed;

import android.content.Context;

/** Makes analytics trackers. No tracking service is reached. */
public class AnalyticsTrackerFactory {
    private static AnalyticsTrackerFactory instance;

    public static synchronized AnalyticsTrackerFactory getInstance(Context context) {
        // The context is ignored here; the SDK's instance keeps and uses it.
        if (instance == null) instance = new AnalyticsTrackerFactory();
        return instance;
    }

    /** configRes: the tracker's XML settings (its tracking id), which a log needs none of. */
    public Tracker newTracker(int configRes) {
        return new Tracker();
    }
}
