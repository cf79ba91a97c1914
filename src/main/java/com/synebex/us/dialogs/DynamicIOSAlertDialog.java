/*
 * Selects the dynamic alert layout by storing its id under BundleLayoutID, which the base
 * onCreateView reads back.
 */
package com.synebex.us.dialogs;

import android.os.Bundle;

import com.synebex.us.R;

public class DynamicIOSAlertDialog extends IOSAlertDialog
{
	public DynamicIOSAlertDialog()
	{
		layoutId = R.layout.base_alertdialog_dynamic;
		Bundle b = new Bundle();
		b.putInt("BundleLayoutID", layoutId);
		setArguments(b);
	}

}
