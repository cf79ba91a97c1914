package com.synebex.us.screens;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.synebex.us.R;

/**
 * Introduction activity.
 */
public class IntroActivity extends BaseMRActivity implements View.OnClickListener
{
	private Button startButton;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.intro_activity);
		startButton = (Button) findViewById(R.id.btn_start);
		
		startButton.setOnClickListener(this);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The sizing runs on every resume, so it is recomputed after returning to the screen.
		ImageView imgWorldMap = (ImageView) findViewById(R.id.img_world_map);
		ViewGroup.LayoutParams params =  imgWorldMap.getLayoutParams();
		
		Display display = getWindowManager().getDefaultDisplay(); 
		Point winSize = new Point(); 
		display.getSize(winSize); 
		// The shorter screen side is used so the image fits in either orientation.
		int orgDim = Math.min(winSize.x, winSize.y);
		
		params.width =  orgDim ;
		// For example, a width of 1080 gives (int)(1080 × 0.51282054) = 553.
		params.height =  (int)(params.width*0.51282054f);
		// Present image view with correct aspect ratio of the image.
		imgWorldMap.setLayoutParams(params);
		
		logger.debug2("IntroActivity " + params.width + " " + params.height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v)
	{
		if (v == startButton)
		{
			Intent intent = new Intent(this, MangaSourceSettingsActivity.class);
			// The settings screen is opened in select mode, which pre-checks the sources in the app
			// language and goes on to the cloud-login offer.
			intent.putExtra("mode", MangaSourceSettingsActivity.MODE_SELECT);
			startActivity(intent);
			// The intro is finished so Back does not return to it.
			finish();
		}		
	}
}
