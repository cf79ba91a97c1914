/*
 * Starts several view animations together and reports one start and one end for the whole set.
 * AnimationGroup counts its animations when started, and one shared listener counts them down as
 * each ends, so the group's end fires after the last one.
 */
package unnamed;

import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs view animations as one group.
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * Views and their animations, all started at once. The listener hears the start, then the end
     * when the last animation ends; an empty group ends at once.
     */
    public static class AnimationGroup {
        private final List<Pair<View, Animation>> animations = new ArrayList<Pair<View, Animation>>();
        private AnimationListener listener;
        /**
         * Animations still to end; set by start and lowered by endCounter.
         */
        private int running;

        private final Animation.AnimationListener endCounter = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fires the group end once, when the count reaches zero: with 3 animations the
                // ends bring it 3, 2, 1, 0 and fire on 0. A later end drives it below zero and
                // fires nothing.
                if (--running == 0 && listener != null) {
                    listener.onAnimationEnd();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        public void clear() {
            animations.clear();
        }

        public void add(View view, Animation animation) {
            animations.add(new Pair<View, Animation>(view, animation));
        }

        public void setListener(AnimationListener listener) {
            this.listener = listener;
        }

        public void start() {
            running = animations.size();
            if (listener != null) {
                listener.onAnimationStart();
                // With no animations no end callback would ever come, so the end is reported right
                // after the start.
                if (running == 0) {
                    listener.onAnimationEnd();
                }
            }
            for (Pair<View, Animation> pair : animations) {
                // Each animation's own listener is replaced by endCounter, so a listener set on it
                // earlier no longer hears it.
                pair.second.setAnimationListener(endCounter);
                pair.first.startAnimation(pair.second);
            }
        }
    }
}
