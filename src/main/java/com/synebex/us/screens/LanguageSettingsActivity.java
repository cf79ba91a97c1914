/*
 * Shows a language list fragment and, when the user leaves through Up or Back after changing the
 * selection, saves the chosen language and relaunches the app from its start activity so the
 * change takes effect. With no change, both exits simply close the screen. The options menu is
 * left empty.
 */
package com.synebex.us.screens;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.synebex.us.R;
import com.synebex.us.fragments.LanguageListFragment;

import unnamed.AppSettings;

/**
 * Language settings activity.
 */
public class LanguageSettingsActivity extends BaseMRFragmentActivity
{
	private LanguageListFragment languageListFragment;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.language_settings_activity);
		setTitle(R.string.actionbar_title_Language);
		
		languageListFragment = (LanguageListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_language_list);
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
  	public boolean onCreateOptionsMenu(Menu menu)
  	{
  		// Returns true without inflating anything, so the action bar shows no menu items besides
  		// Up.
  		return true;
  	}
  	
  	/**
  	 * {@inheritDoc}
  	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean bConsumed = false;		// Assume unaccepted
	    switch (item.getItemId()) {
	    // Up button pressed (home button). Handle it to go back to home activity.
	    case android.R.id.home:
	    	// Up and Back share this check, so either exit applies a pending change.
	    	if (languageListFragment.hasLanguageChanged())
	    	{
	    		restartWithSelectedLanguage();
	    	}
	    	else 
	    	{
	    		finish();
	    	}
	    	bConsumed = true;
	    	break;
	    default:
	    	// Other items go to the base class, and its result reports whether they were consumed.
	    	bConsumed = super.onOptionsItemSelected(item);
	    	break;
	    }
	    return bConsumed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() 
    {
    	if (languageListFragment.hasLanguageChanged())
    	{
    		restartWithSelectedLanguage();
    	}
    	else
    	{
    		super.onBackPressed();
    	}
    }
    
    /**
     * Saves the selected language and restarts the app to apply it.
     */
    private void restartWithSelectedLanguage()
    {
    	// Apply the language of changes.
    	String appLanguage = languageListFragment.getSelectedLanguage();
    	logger.debug("Prepare to switch language " + appLanguage);
    	AppSettings.setAppLanguage(appLanguage);
		
		// Restart to apply the language changes
		Intent intent = new Intent(this, MangaRockStartActivity.class);
		// NEW_TASK with CLEAR_TASK discards the whole current task, this screen included, so no
		// screen built with the old language stays on the back stack; that is why finish is not
		// called here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
    }
}
