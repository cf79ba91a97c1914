/*
 * Drives a content zoom-and-fade plus an enter or exit ripple, with start and end values, duration
 * and interpolator taken from a RippleConfig. Each advance recomputes the interpolated fields
 * through applyProgress, and drawEnter, applyTransform and drawExit then apply them on a
 * DrawCanvas around the target's center. When the animation ends the RippleDrawable is released
 * and dropped, so drawRipple draws nothing afterwards, and the animator unregisters from
 * AnimationScheduler.
 */
package unnamed;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Interpolates content scale, content alpha and enter and exit ripple
 * alpha and scale between the values of a RippleConfig.
 */
public class RippleAnimator extends ProgressAnimator {
	
	private RippleConfig config;
	
	private float scale;
	
	private float contentAlpha;
	
	private float rippleAlpha;
	
	private float rippleScale;
	
	private float exitAlpha;
	
	private float exitScale;
	
	private RippleDrawable ripple;
	
	/**
	 * Animates the ripple between the config's values over its duration, with its interpolator.
	 */
	public RippleAnimator(RippleConfig config, RippleDrawable ripple) {
		this.config = config;
		this.ripple = ripple;
		duration = config.duration;
		interpolator = config.interpolator;
	}
	
	/**
	 * INITIAL zooms content from 3x to 1x and fades it from 0.5 to 1 while the enter ripple fades
	 * out and shrinks; FINAL fades content in from 0 and grows it from 0.25 while the exit ripple
	 * grows to 3x and fades out. HIDDEN is the same object as FINAL, and all fields are public and
	 * mutable, so editing a preset changes it for every user.
	 */
	public static class RippleConfig {
		private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
		public static final RippleConfig INITIAL = new RippleConfig();
		public static final RippleConfig FINAL;
		public static final RippleConfig HIDDEN;
		static {
			INITIAL.alphaStart = 0.5f;
			INITIAL.alphaEnd = 0f;
			INITIAL.rippleScaleStart = 1f;
			INITIAL.rippleScaleEnd = 0f;
			INITIAL.contentAlphaStart = 0.5f;
			INITIAL.contentAlphaEnd = 1f;
			INITIAL.scaleStart = 3;
			INITIAL.scaleEnd = 1.0f;
			
			FINAL = new RippleConfig();
			FINAL.exitAlphaStart = 1;
			FINAL.exitAlphaEnd = 0f;
			FINAL.exitScaleStart = 1f;
			FINAL.exitScaleEnd = 3f;
			FINAL.contentAlphaStart = 0.0f;
			FINAL.contentAlphaEnd = 1f;
			FINAL.scaleStart = 0.25f;
			FINAL.scaleEnd = 1.0f;
			
			HIDDEN = FINAL;
		}
		
		/**
		 * The defaults keep content at full alpha and unit scale and both ripples at zero alpha,
		 * so neither ripple draws unless a config sets them.
		 */
		public int duration = 330;
		
		public float alphaStart = 0f;
		
		public float alphaEnd = 0f;
		
		public float rippleScaleStart = 0f;
		
		public float rippleScaleEnd = 0f;
		
		public float contentAlphaStart = 1f;
		
		public float contentAlphaEnd = 1f;
		
		public float scaleStart = 1f;
		
		public float scaleEnd = 1.0f;
		
		public float exitAlphaStart = 0;
		
		public float exitAlphaEnd = 0;
		
		public float exitScaleStart = 0;
		
		public float exitScaleEnd = 0;
		
		public Interpolator interpolator = decelerateInterpolator;
	}
	
	@Override
	public boolean advance(long time) {
		// The parent result is kept before releasing so the return still reports whether the
		// animation is running.
		boolean finish = super.advance(time);
		// This branch runs on every advance once inactive, not only the first, so unregister may
		// be called repeatedly.
		if (!isActive()) {
			if (ripple != null) {
				ripple.release();
				ripple = null;
			}
			AnimationScheduler.unregister();
		}
		return finish;
	}

	@Override
	protected void applyProgress(float progress) {
		// Linear interpolation; with INITIAL at progress 0.5, scale = 3 + (1 - 3) * 0.5 = 2.
		scale = config.scaleStart + (config.scaleEnd - config.scaleStart) * progress;
		contentAlpha = config.contentAlphaStart + (config.contentAlphaEnd - config.contentAlphaStart) * progress;
		rippleAlpha = config.alphaStart + (config.alphaEnd - config.alphaStart) * progress;
		rippleScale = config.rippleScaleStart + (config.rippleScaleEnd - config.rippleScaleStart) * progress;
		exitScale = config.exitScaleStart + (config.exitScaleEnd - config.exitScaleStart) * progress;
		exitAlpha = config.exitAlphaStart + (config.exitAlphaEnd - config.exitAlphaStart) * progress;
	}
	
	private void drawRipple(AnimatedTarget target, DrawCanvas canvas, float _alpha, float _scale, boolean withTargetAlpha) {
		if (ripple == null) return;
		if (withTargetAlpha) canvas.setAlpha(target.getContentAlpha());
		int w = target.getWidth(), h = target.getHeight();
		canvas.save();
		canvas.setAlpha(_alpha);
		// Halving moves the origin to the target's center so the scale pivots there; for a 200x100
		// target the origin moves by (100, 50) and the ripple is drawn at (-100, -50), back at the
		// top-left corner.
		w /= 2;
		h /= 2;
		canvas.translate(w, h);
		canvas.scale(_scale, _scale, 1);
		ripple.draw(canvas, - w, - h);
		canvas.restore();
	}
	
	public void drawEnter(AnimatedTarget target, DrawCanvas canvas) {
		// Skipped at zero alpha, which FINAL and the defaults keep for the enter ripple.
		if (rippleAlpha > 0) {
			drawRipple(target, canvas, rippleAlpha, rippleScale, true);
		}
	}

	/**
	 * Scales the content about its center; no save is taken here, so the transform and alpha stay
	 * on the canvas for whatever is drawn next.
	 */
	public void applyTransform(AnimatedTarget target, DrawCanvas canvas) {
		int w = target.getWidth() / 2, h = target.getHeight() / 2;
		canvas.translate(w, h);
		canvas.scale(scale, scale, 1);
		canvas.translate(-w, -h);
		canvas.setAlpha(contentAlpha);
	}

	public void drawExit(AnimatedTarget target, DrawCanvas canvas) {
		// Skipped at zero alpha, which INITIAL and the defaults keep for the exit ripple.
		if (exitAlpha > 0) {
			drawRipple(target, canvas, exitAlpha, exitScale, false);
		}
	}
}
