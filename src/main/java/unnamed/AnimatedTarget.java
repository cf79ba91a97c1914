/*
 * Exposes the size and current alpha of whatever an animator draws over.
 */
package unnamed;

/**
 * What an animator draws over: its size and the value RippleAnimator applies as alpha.
 */
public interface AnimatedTarget {
    float getContentAlpha();

    int getWidth();

    int getHeight();
}
