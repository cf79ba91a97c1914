/*
 * Maps elapsed time to progress between 0 and 1, passed through an optional interpolator, and
 * hands it to subclasses through applyProgress. Calling setStartTime(-1) arms it to begin on the
 * next advance.
 */
package unnamed;

import android.view.animation.Interpolator;

public abstract class ProgressAnimator {

	protected int duration;
	
	protected Interpolator interpolator;
	
	// -2: inactive, -1: starts on the next advance
	private long startTime = -2;
	
	public void setStartTime(long aStartTime) {
		startTime = aStartTime;
	}
	
	public boolean isActive() {
		return startTime != -2;
	}
	
	public boolean advance(long time) {
		if (startTime != -2) {
			if (startTime == -1) startTime = time;
			// With duration 330, a call 165 ms after the start gives fraction 0.5; at or past
			// duration, progress 1 is applied once more, the animator deactivates and advance
			// returns false.
			int deltaTime = (int) (time - startTime);
			float fraction = MathUtils.clamp((float) deltaTime / duration, 0f, 1f);
			float t = interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
			applyProgress(t);
			if (deltaTime >= duration) startTime = -2;
			return (startTime != -2);
		}
		return false;
	}
	
	protected abstract void applyProgress(float progress);
}
