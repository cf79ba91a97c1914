/*
 * Offers one static unregister call whose body does nothing, so calling it has no effect.
 */
package unnamed;

/**
 * Frame scheduling for the animators. Nothing registers for frames in this app, so there is
 * nothing to stop when an animation ends.
 */
public class AnimationScheduler {
    public static void unregister() {
    }
}
