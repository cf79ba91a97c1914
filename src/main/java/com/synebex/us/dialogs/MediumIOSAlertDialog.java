/*
 * Selects the medium alert layout by storing its id under BundleLayoutID, which the base
 * onCreateView reads back; its onCreateView only calls the base one.
 */
package com.synebex.us.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synebex.us.R;

public class MediumIOSAlertDialog extends IOSAlertDialog
{	
	public MediumIOSAlertDialog()
	{
		layoutId = R.layout.base_alertdialog_medium;
		Bundle b = new Bundle();
		b.putInt("BundleLayoutID", layoutId);
		setArguments(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
