/*
 * Turns the overlay fragment into an alert with a title, a message and up to three buttons.
 * setButton and setTitle do not touch views; they queue bindings that the base class applies on
 * resume, and setButton also records each button's text and caller listener. One shared click
 * listener, made by createButtonClickListener, is bound to every button: it optionally dismisses
 * the dialog, then routes the click by view id to the caller's listener. AlertBuilder collects the
 * same settings before the dialog exists and holds the activity only weakly.
 */
package com.synebex.us.dialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationSet;

import com.synebex.us.R;

import java.lang.ref.WeakReference;

public class NABBaseAlertDialog extends NABBaseFragmentDialog {

	/**
	 * Held weakly, so it does not keep the activity reachable; clicks skip the dismiss once it has
	 * been cleared.
	 */
	protected WeakReference<FragmentActivity> activityRef;
	protected View.OnClickListener buttonClickListener;
	protected boolean dismissOnClick = true;
	protected CharSequence positiveText, neutralText, negativeText;
	protected View.OnClickListener positiveListener, neutralListener,
			negativeListener;
	protected AnimationSet showAnimationSet, dismissAnimationSet;

	public void createButtonClickListener() {
		buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss starts before the caller's listener runs, so that listener sees a dialog
				// already leaving; the fragment removal itself waits for the dismiss animation to
				// end.
				if (dismissOnClick && activityRef != null
						&& activityRef.get() != null) {
					dismiss(activityRef.get());
				}
				// Clicks from any other view id fall through the switch and reach no caller
				// listener.
				switch (v.getId()) {
				case R.id.basealert_positive:
					if (positiveListener != null)
						positiveListener.onClick(v);
					break;
				case R.id.basealert_neutral:
					if (neutralListener != null)
						neutralListener.onClick(v);
					break;
				case R.id.basealert_negative:
					if (negativeListener != null)
						negativeListener.onClick(v);
					break;
				}
			}
		};
	}

	public void setButton(int btnID, CharSequence buttonText,
			View.OnClickListener clickListener) {
		// Binds the shared listener as it is now, so createButtonClickListener must have run
		// first; ids other than the three buttons still get both bindings but are not recorded
		// below.
		bindView(btnID, buttonText, BindingType.BUTTON_TEXT);
		bindView(btnID, buttonClickListener, BindingType.ONCLICK_LISTENER);
		switch (btnID) {
		case R.id.basealert_positive:
			positiveListener = clickListener;
			positiveText = buttonText;
			break;
		case R.id.basealert_neutral:
			neutralListener = clickListener;
			neutralText = buttonText;
			break;
		case R.id.basealert_negative:
			negativeListener = clickListener;
			negativeText = buttonText;
			break;
		}
	}

	public void setTitle(String title) {
		// A null or empty title hides the title and its horizontal line; visibilities travel as
		// strings of the View constant, e.g. View.GONE as "8", which setViewVisibility parses
		// back.
		if (title != null && title.length() > 0) {
			super.bindView(R.id.basealert_title,
					String.valueOf(View.VISIBLE), BindingType.VISIBILITY);
			super.bindView(R.id.basealert_horline,
					String.valueOf(View.VISIBLE), BindingType.VISIBILITY);
			super.bindView(R.id.basealert_title, title,
					BindingType.TEXTVIEW_TEXT);

		} else {
			super.bindView(R.id.basealert_title,
					String.valueOf(View.GONE), BindingType.VISIBILITY);
			super.bindView(R.id.basealert_horline,
					String.valueOf(View.GONE), BindingType.VISIBILITY);
		}
	}

	public void setMessage(String message) {
		// Bound even when null, unlike the title, which is hidden instead.
		super.bindView(R.id.basealert_message, message,
				BindingType.TEXTVIEW_TEXT);
	}

	static public class AlertBuilder {
		protected WeakReference<FragmentActivity> activityRef;
		protected boolean dismissOnClick = true;
		protected String title, message;
		protected CharSequence positiveText, neutralText, negativeText;
		protected View.OnClickListener positiveListener, neutralListener,
				negativeListener;

		public AlertBuilder(FragmentActivity activity) {
			activityRef = new WeakReference<FragmentActivity>(activity);
		}

		/**
		 * Returns null rather than this when the activity reference is cleared; otherwise it
		 * resolves the string and returns this.
		 */
		public AlertBuilder setTitleRes(int resid) {
			return (activityRef == null || activityRef.get() == null) ? null
					: this.setTitle(activityRef.get().getResources()
							.getString(resid));
		}

		public AlertBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public AlertBuilder setMessageRes(int resid) {
			return (activityRef == null || activityRef.get() == null) ? null
					: setMessage(activityRef.get().getResources()
							.getString(resid));
		}

		public AlertBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public AlertBuilder setNegativeButtonRes(int resid,
				View.OnClickListener listener) {
			// When the activity is gone the button is left unset, yet this is still returned so
			// chaining continues; the neutral and positive variants below follow the same rule.
			if (!(activityRef == null || activityRef.get() == null))
				setNegativeButton(
						activityRef.get().getResources().getString(resid),
						listener);
			return this;
		}

		public AlertBuilder setNegativeButton(CharSequence text,
				View.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public AlertBuilder setNeutralButtonRes(int resid,
				View.OnClickListener listener) {
			if (!(activityRef == null || activityRef.get() == null))
				setNeutralButton(
						activityRef.get().getResources().getString(resid),
						listener);
			return this;
		}

		public AlertBuilder setNeutralButton(CharSequence text,
				View.OnClickListener listener) {
			this.neutralText = text;
			this.neutralListener = listener;
			return this;
		}

		public AlertBuilder setPositiveButtonRes(int resid,
				View.OnClickListener listener) {
			if (!(activityRef == null || activityRef.get() == null))
				setPositiveButton(
						activityRef.get().getResources().getString(resid),
						listener);
			return this;
		}

		/**
		 * A null text means no positive button: build skips it and updateButtonBar hides it.
		 */
		public AlertBuilder setPositiveButton(CharSequence text,
				View.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}
	}

}
