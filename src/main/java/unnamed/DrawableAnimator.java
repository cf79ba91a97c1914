/*
 * Adds a drawing layer and draw step to ProgressAnimator timing.
 */
package unnamed;

public abstract class DrawableAnimator extends ProgressAnimator {
	public abstract int getLayer();
	public abstract void draw(DrawCanvas canvas);
}
