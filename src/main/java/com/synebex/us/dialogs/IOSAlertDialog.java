/*
 * Adds a button bar with up to three buttons, a fade in and fade out, and fixed typefaces to the
 * base alert. IOSAlertBuilder.build picks one of four layout subclasses by DialogSize and copies
 * the builder's texts and listeners into it. It also queues view bindings and animations, which
 * the base fragment applies only once its view exists. On each resume the base class first replays
 * those bindings, then updateButtonBar shows or hides the buttons and divider lines according to
 * which button texts are non-null.
 */
package com.synebex.us.dialogs;

import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;

import com.synebex.us.App;
import com.synebex.us.R;

public class IOSAlertDialog extends NABBaseAlertDialog
{
	/**
	 * Both sets last 500 ms and change only alpha; build calls this before queueing them, because
	 * addShowAnimation and addDismissAnimation store the set references as they are at that
	 * moment.
	 */
	private void createAnimations(){
		showAnimationSet = new AnimationSet(true);
		dismissAnimationSet = new AnimationSet(true);

		AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
		alphaAnim.setDuration(500);
		showAnimationSet.addAnimation(alphaAnim);

		alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setDuration(500);
		dismissAnimationSet.addAnimation(alphaAnim);
	}
	
	@Override
	public void onResume()
	{
		// super.onResume runs first, so contentView exists and the bindings, including button
		// texts, are applied before the bar is adjusted.
		super.onResume();
		updateButtonBar();
	}

	private void updateButtonBar(){
		// A button counts as shown when its text was set, whatever its listener; setButton is what
		// fills these fields.
		boolean isPositiveVisible = (positiveText != null);
		boolean isNegativeVisible = (negativeText != null);
		boolean isNeutralVisible = (neutralText != null);
		
		View pBtn = findDialogView(R.id.basealert_positive);
		View nBtn = findDialogView(R.id.basealert_negative);
		View nuBtn = findDialogView(R.id.basealert_neutral);
		
		pBtn.setVisibility( isPositiveVisible ? View.VISIBLE : View.GONE);
		nuBtn.setVisibility( isNeutralVisible ? View.VISIBLE : View.GONE);
		nBtn.setVisibility( isNegativeVisible ? View.VISIBLE : View.GONE);

		// The count drives both the divider choice and the weight sum, so each visible button gets
		// an equal share of the bar.
		int buttonCount = (isPositiveVisible ? 1 : 0) + (isNegativeVisible ? 1 : 0) + (isNeutralVisible ? 1 : 0);
		
		View verline1 = findDialogView(R.id.basealert_verline1);
		View verline2 = findDialogView(R.id.basealert_verline2);
		
		if(buttonCount == 3)
		{
			verline1.setVisibility(View.VISIBLE);
			verline2.setVisibility(View.VISIBLE);
		}
		else if(buttonCount == 2)
		{
			// With two buttons one divider is turned on: positive with negative, or positive with
			// neutral, turn on verline2; neutral with negative turns on verline1. The other line
			// is left as the layout sets it.
			if(isPositiveVisible) verline2.setVisibility(View.VISIBLE);
			else verline1.setVisibility(View.VISIBLE);
		}
		else
		{
			// With one button, and also with none, both dividers go and a lone button gets the
			// single-button background; with none, the neutral button gets it though it stays
			// hidden.
			verline1.setVisibility(View.GONE);
			verline2.setVisibility(View.GONE);
			
			if(isPositiveVisible)
				pBtn.setBackgroundResource(R.drawable.btn_iosstyle_single);
			else if(isNegativeVisible)
				nBtn.setBackgroundResource(R.drawable.btn_iosstyle_single);
			else
				nuBtn.setBackgroundResource(R.drawable.btn_iosstyle_single);
		}
		
		LinearLayout buttonBar = (LinearLayout) findDialogView(R.id.basealert_buttonBar);
		// Weight sum equals the count, e.g. 2 with two buttons; with no buttons it is 0.
		buttonBar.setWeightSum(buttonCount);
		buttonBar.requestLayout();
	}

	public enum DialogSize{
		SMALL, LARGE, MEDIUM, DYNAMIC;
	}
	
	public static class IOSAlertBuilder extends AlertBuilder {

		public IOSAlertBuilder(FragmentActivity activity) {
			super(activity);
		}

		/**
		 * A size matching no other case falls to DYNAMIC through the default label.
		 */
		public IOSAlertDialog build(DialogSize size){
			IOSAlertDialog iosDiag;
			switch (size) {
			case SMALL:
				iosDiag = new SmallIOSAlertDialog();
				break;
			case MEDIUM:
				iosDiag = new MediumIOSAlertDialog();
				break;
			case LARGE:
				iosDiag = new LargeIOSAlertDialog();
				break;
			case DYNAMIC:
			default:
				iosDiag = new DynamicIOSAlertDialog();
				break;
			}

			iosDiag.activityRef = activityRef;
			// The shared click listener must exist before setButton, which binds it to each
			// button; otherwise the binding holds null and applyBindings skips it.
			iosDiag.createButtonClickListener();
			
			if(positiveText != null)
				iosDiag.setButton(R.id.basealert_positive, positiveText, positiveListener);
			if(neutralText != null)
				iosDiag.setButton(R.id.basealert_neutral, neutralText, neutralListener);
			if(negativeText != null)
				iosDiag.setButton(R.id.basealert_negative, negativeText, negativeListener);

			iosDiag.setTitle(title);
			iosDiag.setMessage(message);
			iosDiag.dismissOnClick = dismissOnClick;
			
			iosDiag.createAnimations();
			iosDiag.addShowAnimation(R.id.basealert_relmain, iosDiag.showAnimationSet);
			iosDiag.addDismissAnimation(R.id.basealert_relmain, iosDiag.dismissAnimationSet);
			
			// Positive button and title get the bold face, the other texts the regular one;
			// bindings replay in insertion order, so these run after the text bindings queued
			// above.
			Typeface boldTypeface = App.getBoldTypeface();
			Typeface regularTypeface = App.getRegularTypeface();
			iosDiag.bindView(R.id.basealert_positive, boldTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_negative, regularTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_neutral, regularTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_positive, boldTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_neutral, regularTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_negative, regularTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_title, boldTypeface, BindingType.TYPEFACE);
			iosDiag.bindView(R.id.basealert_message, regularTypeface, BindingType.TYPEFACE);
			
			return iosDiag;
		}
	}
	
}
