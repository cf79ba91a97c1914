/*
 * Shows a modal overlay as a fragment added over an activity container, plus a small transparent
 * Dialog window across the top strip the height of the action bar. The inflated layout's first
 * child is the content and its last child is a touch-blocking view; view changes are queued as
 * ViewBinding entries and replayed on each onResume, once the views exist. A state field chooses
 * which animation group runs on resume: show, then hide when show ends, or dismiss. dismiss
 * prepares a removal transaction and commits it only when the dismiss animation ends, and the
 * instance is retained across configuration changes.
 */
package com.synebex.us.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import unnamed.AnimationHelper;

public class NABBaseFragmentDialog extends Fragment {

	private String fragmentTag;
	protected ViewGroup rootView;
	protected View contentView;
	protected View blockingView;
	private Dialog dialog;
	private boolean dismissOnTouchOutside = true;
	protected int layoutId;
	/**
	 * Read by createDialog during onCreateView and by the key listener at key time, so
	 * setCancelable must be called before the view is created for the focus flag to take effect.
	 */
	private boolean cancelable = false;
	/**
	 * False means the blocking view consumes touches; true lets them pass through it.
	 */
	private boolean touchBlocked = false;
	/**
	 * The tag is made unique by a random UUID, so showInContainer can find and replace an earlier
	 * add of this instance only.
	 */
	private static String generateTag() {
		return "NABBaseFragmentDialog_AlexSample"+ UUID.randomUUID();
	}
	public NABBaseFragmentDialog() {
		fragmentTag = generateTag();
	}
	
	public void setDismissOnTouchOutside(boolean dismissOnTouchOutside){
		this.dismissOnTouchOutside = dismissOnTouchOutside;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Retaining the instance keeps state, bindings and animation lists across activity
		// recreation; onResume then restarts the animation for the saved state.
		this.setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		// Bundle.getInt gives 0 when the key is absent; each subclass shown here stores its layout
		// id under this key in its constructor, and arguments survive recreation.
		if (arguments != null)
			layoutId = arguments.getInt("BundleLayoutID");
		else
			layoutId = R.layout.mr_customdiag3;

		rootView = (ViewGroup) inflater.inflate(layoutId, container, false);
		// Layout contract: child 0 is the content that findDialogView searches, and the last child
		// is the blocking view, which is drawn on top and gets touches first.
		contentView = rootView.getChildAt(0);
		blockingView = rootView.getChildAt(rootView.getChildCount()-1);
		blockingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch while unblocked; once blocked, false lets it
				// go on to views below and to rootView's own listener.
				return !touchBlocked;
			}
		});
		
		// The strip window is made and shown anew each time the view is created.
		createDialog();
		if(dialog != null)
			dialog.show();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The strip window goes with the view it was made for, as on a rotation or a back stack pop.
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	// Transparent strip over the action bar area that dismisses the dialog when tapped.
	private void createDialog(){
		dialog = new Dialog(getActivity());
		// Back does not cancel the strip; only dismiss or onDestroyView closes it.
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Not touch-modal, so touches outside the strip go on to the activity window below.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// A cancelable dialog leaves the keys to the activity's window, so Back pops it off the back
		// stack; otherwise this window takes them and swallows Back.
		if(cancelable)
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		Resources res = getActivity().getResources();
		int screenWidth = res.getDisplayMetrics().widthPixels;
		int actionBarHeight;
		// The action bar's own height is used when one exists; otherwise the theme's actionBarSize
		// is read, falling back to 60 dp, e.g. 120 px at density 2.0.
		if(getActivity().getActionBar() == null){
			TypedArray tv = getActivity().getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
			actionBarHeight = (int) tv.getDimension(0, 60 * res.getDisplayMetrics().density);
			tv.recycle();
		}else
			actionBarHeight = getActivity().getActionBar().getHeight();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = 0;
		lp.y = 0;
		lp.width = screenWidth;
		lp.height = actionBarHeight;
		dialog.getWindow().setAttributes(lp);

		final RelativeLayout touchOutside = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(
				screenWidth, actionBarHeight);
		touchOutside.setBackgroundColor(Color.TRANSPARENT);
		touchOutside.setLayoutParams(buttonLp);
		touchOutside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismissOnTouchOutside is read at click time, so changing it after creation still
				// takes effect.
				if(dismissOnTouchOutside)
					dismiss(getActivity());
			}
		});
		dialog.setContentView(touchOutside, buttonLp);
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	private FragmentTransaction pendingTransaction;

	public void show(FragmentActivity act) {
		showInContainer(act, android.R.id.content);
	}

	public void showInContainer(FragmentActivity act, int containerID) {
		// instanceof is false for null, so a null activity gets past this test to the null check
		// below; an activity that reports isPaused gets nothing shown.
		if ((act instanceof BaseMRFragmentActivity)
				&& ((BaseMRFragmentActivity)act).isPaused())
			return;
		if (act == null || act.isFinishing())
			return;
		try {
			FragmentManager fmanager = act.getSupportFragmentManager();

			// Showing the same instance again first removes its earlier add, found by its tag.
			Fragment existing = fmanager.findFragmentByTag(fragmentTag);
			if (existing != null)
				fmanager.beginTransaction().remove(existing).commit();
			
			// Resetting state makes the next onResume play the show animation.
			state = SHOW;
			FragmentTransaction ftrans = fmanager.beginTransaction();
			ftrans.add(containerID, this, fragmentTag);
			// On the back stack, so Back pops the fragment when the key reaches the activity,
			// which happens in cancelable mode.
			ftrans.addToBackStack(null);
			ftrans.commit();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void dismiss(FragmentActivity act){
		// With a null or finishing activity nothing happens: the strip stays and state is
		// unchanged.
		if (act == null || act.isFinishing())
			return;
		if(dialog != null && dialog.isShowing())
			dialog.dismiss();
		state = DISMISS;
		// The remove is only prepared here; the dismiss animator's end listener commits it, so the
		// view stays while it fades out.
		pendingTransaction = act.getSupportFragmentManager().beginTransaction();
		pendingTransaction.remove(this);
		dismissAnimator.start();
	}
	private static final int SHOW = 0;
	private static final int HIDE = 1;
	private static final int DISMISS = 2;
	/**
	 * SHOW until the show animation ends, then HIDE; DISMISS after dismiss or after a key press in
	 * cancelable mode.
	 */
	private int state = SHOW;
	private AnimationHelper.AnimationGroup hideAnimator = new AnimationHelper.AnimationGroup();
	private AnimationHelper.AnimationGroup showAnimator = new AnimationHelper.AnimationGroup();
	private AnimationHelper.AnimationGroup dismissAnimator = new AnimationHelper.AnimationGroup();

	@Override
	public void onResume() {
		super.onResume();
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches that reach the root without a child consuming them dismiss when allowed;
				// returning true keeps them from the activity below either way.
				if(dismissOnTouchOutside)
					dismiss(getActivity());
				return true;
			}
		});
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Cancelable: the key is passed on, so Back reaches the activity and pops the back
				// stack entry, and state becomes DISMISS so a later resume plays the dismiss
				// animation. Otherwise every key is consumed here.
				if(cancelable){
					state = DISMISS;
					return false;
				}
				return true;
			}
		});
		
		resumed = true;
		// Bindings are applied before the animators are set up, and before subclasses such as
		// IOSAlertDialog adjust views in their own onResume.
		applyBindings();
		setupAnimators();
		// After recreation the retained state picks the animation; a HIDE state goes straight to
		// the hide group.
		if (state == SHOW)
			showAnimator.start();
		else if (state == HIDE)
			hideAnimator.start();
		else
			dismissAnimator.start();
		// Focus lets the root's key listener receive keys.
		rootView.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}
	
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;

	public boolean isDialogResumed() {
		return resumed;
	}

	/**
	 * Pairs of view id and animation; views are looked up again on each resume, so an id missing
	 * from the layout is skipped.
	 */
	private ArrayList<Pair<Integer, Animation>> hideAnimations = new ArrayList<Pair<Integer, Animation>>();
	private ArrayList<Pair<Integer, Animation>> showAnimations = new ArrayList<Pair<Integer, Animation>>();
	private ArrayList<Pair<Integer, Animation>> dismissAnimations = new ArrayList<Pair<Integer, Animation>>();
	/**
	 * The value's type depends on type: CharSequence for the two text kinds, Typeface,
	 * View.OnClickListener, or a String holding the int visibility.
	 */
	public static class ViewBinding {
		public int viewId;
		public Object value;
		public BindingType type;

		public ViewBinding(int id, Object value, BindingType type) {
			viewId = id;
			this.value = value;
			this.type = type;
		}
	}

	public enum BindingType {
		TEXTVIEW_TEXT, TYPEFACE, ONCLICK_LISTENER, BUTTON_TEXT, VISIBILITY
	}

	private ArrayList<ViewBinding> viewBindings = new ArrayList<NABBaseFragmentDialog.ViewBinding>();

	public View findDialogView(int viewID) {
		// Null until onCreateView has run; after that it searches only the content child.
		return (contentView == null) ? null : contentView.findViewById(viewID);
	}

	public boolean bindView(int viewid, Object value, BindingType type) {
		return addBinding(new ViewBinding(viewid, value, type));
	}
	public boolean addBinding(ViewBinding binding) {
		// Bindings only accumulate, since nothing removes them, so each one is replayed on every
		// resume in the order added.
		return (viewBindings == null) ? false : viewBindings.add(binding);
	}
	
	public boolean addShowAnimation(int viewID, Animation animation) {
		return (showAnimations == null) ? false : showAnimations
				.add(new Pair<Integer, Animation>(viewID, animation));
	}

	public boolean addDismissAnimation(int viewID, Animation animation) {
		return (dismissAnimations == null) ? false : dismissAnimations
				.add(new Pair<Integer, Animation>(viewID, animation));
	}

	private void setButtonClickListener(int viewID, View.OnClickListener listener) {
		try {
			Button btn = (Button) findDialogView(viewID);
			if (btn != null)
				btn.setOnClickListener(listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setButtonText(int viewID, CharSequence txt) {
		try {
			Button btn = (Button) findDialogView(viewID);
			if (btn != null)
				btn.setText(txt);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	protected void setTextViewText(int viewid, CharSequence txt) {
		try {
			TextView tv = (TextView) findDialogView(viewid);
			if (tv != null)
				tv.setText(txt);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	private void setViewVisibility(int viewID, Object visibility) {
		try {
			View v = findDialogView(viewID);
			// The value must be a String of an int, e.g. "0" for View.VISIBLE; anything else ends
			// in the catch.
			int visibilityInt = Integer.valueOf((String) visibility);
			if (v != null)
				v.setVisibility(visibilityInt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setViewTypeface(int viewID, Typeface typeface) {
		try {
			TextView view = (TextView) findDialogView(viewID);
			if (view != null)
				view.setTypeface(typeface);
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	private void applyBindings() {
		for (ViewBinding bin : viewBindings) {
			// A binding whose view is not in the content is skipped; when two bindings target the
			// same view and type, the later one wins because it runs later.
			if (contentView.findViewById(bin.viewId) == null)
				continue;
			switch (bin.type) {
			case BUTTON_TEXT:
				setButtonText(bin.viewId, (CharSequence) bin.value);
				break;
			case ONCLICK_LISTENER:
				// Null listeners and null visibilities are skipped, leaving the view unchanged,
				// while null text is passed through.
				if (bin.value != null)
					setButtonClickListener(bin.viewId,
							(View.OnClickListener) bin.value);
				break;
			case TEXTVIEW_TEXT:
				setTextViewText(bin.viewId, (CharSequence) bin.value);
				break;
			case TYPEFACE:
				setViewTypeface(bin.viewId, (Typeface) bin.value);
				break;
			case VISIBILITY:
				if (bin.value != null)
					setViewVisibility(bin.viewId, bin.value);
				break;
			default:
				break;
			}
		}
	}

	private void setAnimations(List<Pair<Integer, Animation>> pairs,
			AnimationHelper.AnimationGroup asetter) {
		// Clearing first keeps the groups from growing, since this setup repeats on every resume.
		asetter.clear();
		for (Pair<Integer, Animation> pair : pairs) {
			View target = contentView.findViewById(pair.first);
			if (target != null)
				asetter.add(target, pair.second);
		}
	}
	
	private void setupAnimators() {
		// Setup Show animation
		setAnimations(showAnimations, showAnimator);
		showAnimator.setListener(new AnimationHelper.AnimationListener() {
			@Override
			public void onAnimationEnd() {
				// Show ending starts hide at once and records HIDE, so a later resume plays hide.
				hideAnimator.start();
				state = HIDE;
			}

			@Override
			public void onAnimationStart() {
				setTouchBlocked(false);
			}
		});

		// Setup Dismiss animation
		setAnimations(dismissAnimations, dismissAnimator);
		dismissAnimator.setListener(new AnimationHelper.AnimationListener() {
			@Override
			public void onAnimationEnd() {
				// Commits the removal prepared by dismiss; allowing state loss avoids the
				// exception a normal commit throws once the activity state has been saved. Nulling
				// it keeps a second end from committing again.
				if (pendingTransaction != null) {
					pendingTransaction.commitAllowingStateLoss();
					pendingTransaction = null;
				}
			}

			@Override
			public void onAnimationStart() {
				setTouchBlocked(false);
			}
		});

		// Setup Hide animation
		setAnimations(hideAnimations, hideAnimator);
		hideAnimator.setListener(new AnimationHelper.AnimationListener() {
			@Override
			public void onAnimationEnd() {
				// After hide ends, touches pass through the blocking view; every animation start
				// unblocks them again.
				setTouchBlocked(true);
			}

			@Override
			public void onAnimationStart() {
				setTouchBlocked(false);
			}
		});
	}

	public void setTouchBlocked(boolean touchBlocked) {
		this.touchBlocked = touchBlocked;
		if(blockingView != null){
			// Unblocked means focusable and clickable, so the view takes touches itself.
			blockingView.setFocusable(!touchBlocked);
			blockingView.setFocusableInTouchMode(!touchBlocked);
			blockingView.setClickable(!touchBlocked);
		}
	}
}
