/*
 * Launches PhotoViewer from a button handler, passing twenty-one fixed image paths from one chap98
 * folder and a chapter count of 1 as intent extras.
 */
package com.zalsavel.mangarock.android.lib.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.synebex.us.R;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_main_activity);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu has nothing in it.
		return true;
	}

	/**
	 * Public and taking a View, which is the signature Android needs for an android:onClick
	 * handler declared in a layout.
	 */
	public void onLaunchBtnClicked(View v) {
		Intent startIntent = new Intent(MainActivity.this, PhotoViewer.class);
		// The paths go under the key photo_files as a String array, ordered 01 through 21.
		startIntent
				.putExtra(
						"photo_files",
						new String[]{"/sdcard/Pictures/chap98/01.jpg",
								"/sdcard/Pictures/chap98/02.jpg",
								"/sdcard/Pictures/chap98/03.jpg",
								"/sdcard/Pictures/chap98/04.jpg",
								"/sdcard/Pictures/chap98/05.jpg",
								"/sdcard/Pictures/chap98/06.jpg",
								"/sdcard/Pictures/chap98/07.jpg",
								"/sdcard/Pictures/chap98/08.jpg",
								"/sdcard/Pictures/chap98/09.jpg",
								"/sdcard/Pictures/chap98/10.jpg",
								"/sdcard/Pictures/chap98/11.jpg",
								"/sdcard/Pictures/chap98/12.jpg",
								"/sdcard/Pictures/chap98/13.jpg",
								"/sdcard/Pictures/chap98/14.jpg",
								"/sdcard/Pictures/chap98/15.jpg",
								"/sdcard/Pictures/chap98/16.jpg",
								"/sdcard/Pictures/chap98/17.jpg",
								"/sdcard/Pictures/chap98/18.jpg",
								"/sdcard/Pictures/chap98/19.jpg",
								"/sdcard/Pictures/chap98/20.jpg",
								"/sdcard/Pictures/chap98/21.jpg"});
		// Sent as an int extra; the value 1 matches the single chap98 folder that every path above
		// comes from.
		startIntent.putExtra("number_of_chapters", 1);
		startActivity(startIntent);
	}
}
