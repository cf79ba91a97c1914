/*
 * An empty support-library DialogFragment subclass that adds no behaviour.
 */
package com.synebex.us.fragments;

import android.support.v4.app.DialogFragment;

public class BaseMRDialogFragment extends DialogFragment {
}
