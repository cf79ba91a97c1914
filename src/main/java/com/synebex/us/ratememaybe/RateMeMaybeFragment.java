package com.synebex.us.ratememaybe;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Rate prompt dialog. configure must run before the dialog is shown, because the texts and
 * listener are held only in fields and are not restored from a saved Bundle.
 */
public class RateMeMaybeFragment extends DialogFragment //
        implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    // -------------------------------------------------------------------------
    // Variables
    private int iconRes;
    private String title;
    private String message;
    private String positiveText;
    private String neutralText;
    private String negativeText;

    private ActionListener listener;

    // ========================================================================
    // Constructors & Binders

    /**
     * Configure the rate dialog with its texts and click listener.
     *
     * @param icon Dialog icon resource, or 0 for none
     * @param title Dialog title
     * @param message Dialog message
     * @param positive Dialog's positive button
     * @param neutral Dialog's neutral button
     * @param negative Dialog's negative button
     * @param listener Dialog's {@link ActionListener}
     */
    public void configure(final int icon, String title, String message,
                          String positive, String neutral, String negative,
                          ActionListener listener) {

        // An icon of 0 means no icon; Android resource ids are never 0.
        this.iconRes = icon;
        this.title = title;
        this.message = message;
        this.positiveText = positive;
        this.neutralText = neutral;
        this.negativeText = negative;
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    // ========================================================================
    // UI callbacks

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // All three buttons report back through this fragment's onClick and cancel goes through
        // onCancel, so listener must be non-null before any of them fires.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, this);
        builder.setNeutralButton(neutralText, this);
        builder.setNegativeButton(negativeText, this);
        builder.setOnCancelListener(this);
        return builder.create();
    }

    // ========================================================================
    // Event handlers

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(final DialogInterface dialog) {

        // Runs on back press or outside touch. Button clicks go through onClick instead.
        listener.onCancelled();
    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // Any other which value is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                listener.onPositiveClick();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                listener.onNegativeClick();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                listener.onNeutralClick();
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {

        final Dialog dialog = getDialog();

        // Handle known issue with retained dialog
        if (dialog != null && getRetainInstance()) {
            // With a retained instance, clearing the dismiss message stops the dialog's teardown
            // from dismissing the fragment when its view is destroyed across a configuration
            // change.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    // ========================================================================
    // Simple action listener

    /**
     * The callback interface for dialog action.
     */
    public interface ActionListener {

        public void onCancelled();

        public void onNegativeClick();

        public void onNeutralClick();

        public void onPositiveClick();
    }
}
