/*
 * Something drawn at an x,y point on a DrawCanvas, with release to free it.
 */
package unnamed;

/**
 * The ripple RippleAnimator draws, released when the animation ends.
 */
public interface RippleDrawable {
    void release();

    void draw(DrawCanvas canvas, int x, int y);
}
