/* Stand-in for the Google Analytics SDK (analytics): builders of the hits a Tracker sends. */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Builds analytics hits as field maps. */
public class HitBuilders {

    /** An event hit: category, action, label and value. */
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            // Keys here are plain names, unlike the SDK, whose hits use Measurement Protocol keys
            // such as &t and &ec.
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    /** A screen-view hit; the tracker adds the screen name. */
    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }
}
