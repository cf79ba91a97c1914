/*
 * Deprecated base activity for plain screens. During onCreate it puts a custom text view into the
 * action bar, applies the language stored in AppSettings and picks a soft input mode from two
 * overridable hooks. Lifecycle callbacks log through logger, and start and stop are reported to
 * AppUtils. Titles are written into the custom action bar view instead of the window title. The
 * options menu loses its debug entries outside internal builds. Subclasses must call
 * super.onCreate before setTitle so that actionBarView exists.
 */
package com.synebex.us.screens;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.us.R;

import java.io.Serializable;
import java.util.Locale;

import unnamed.AppConfig2;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.CrashlyticsLogger;
import unnamed.DatabaseExporter;
import unnamed.ErrorListener;
import unnamed.Logger2;

@Deprecated
public class BaseMRActivity extends Activity implements ErrorListener {

    /**
     * Shared with subclasses for lifecycle and debug logging.
     */
    protected Logger2 logger = CrashlyticsLogger.getInstance();

    private ProgressDialog progressDialog = null;

    /**
     * Inflated once by setupActionBar; both setTitle overrides write into its title view.
     */
    View actionBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before subclasses set content or titles, because setTitle needs actionBarView.
        setupActionBar();
        updateLocale();
        logger.debug(getLocalClassName() + "onCreate()");
        // Subclasses can return false from the hook to keep the window's own soft input mode.
        if (shouldUpdateSoftInputMode()) {
            updateSoftInputMode();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language whenever this activity handles a configuration change
        // itself.
        updateLocale();
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            // Turns off the built-in title so that only the custom view's text shows.
            actionBar.setDisplayShowTitleEnabled(false);

            // The guard keeps a single inflated view per instance, even if setupActionBar runs
            // again.
            if (actionBarView == null) {
                LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                actionBarView = inflator.inflate(R.layout.actionbar_textview, null);
            }
            actionBar.setCustomView(actionBarView);
        }
    }

    /**
     * Does nothing when no language is stored, so the device locale stays. Otherwise it sets the
     * JVM default locale and updates the base context's resources. The new Configuration carries
     * only the locale, and passing null metrics keeps the current display metrics.
     */
    void updateLocale() {
        String lang = AppSettings.getAppLanguage();
        if (lang != null) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    private void updateSoftInputMode() {
        // The two hooks combine independently. isAdjustResize picks the state (true gives
        // ALWAYS_HIDDEN, false gives VISIBLE), and isSoftInputAlwaysVisible picks the adjustment
        // (true gives PAN, false gives RESIZE). The defaults give ADJUST_RESIZE with
        // STATE_ALWAYS_HIDDEN.
        if (isAdjustResize()) {
            getWindow().setSoftInputMode((isSoftInputAlwaysVisible() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        else {
            getWindow().setSoftInputMode((isSoftInputAlwaysVisible() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Some activities don't need to change soft input mode. Override this function and return false if you need to.
     */
    protected boolean shouldUpdateSoftInputMode() {
        return true;
    }

    /**
     * Override this function and return false to show the soft input when the window opens.
     * By default the soft input is always hidden.
     */
    protected boolean isAdjustResize() {
        return true;
    }

    /**
     * Override this function and return true to pan the window instead of resizing it when the soft input shows.
     */
    protected boolean isSoftInputAlwaysVisible() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Uses the concrete subclass name, so each screen is tracked under its own class.
        AppUtils.trackScreen(this.getClass().getSimpleName(), this);

        logger.debug(getLocalClassName() + "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Counterpart of the trackScreen call in onStart.
        AppUtils.onActivityPaused(this);
        logger.debug(getLocalClassName() + "onStop()");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug(getLocalClassName() + "onResume()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug(getLocalClassName() + "onDestroy()");
    }

    @Override
    public void setTitle(CharSequence title) {
        // Does not call super, so the window title is never set; with no action bar view the title
        // is dropped.
        if (actionBarView != null) {
            TextView t = (TextView) actionBarView.findViewById(R.id.title);
            if (t != null) {
                t.setText(title);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (actionBarView != null) {
            TextView t = (TextView) actionBarView.findViewById(R.id.title);
            if (t != null) {
                t.setText(titleId);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.debug(getLocalClassName() + "onLowMemory()");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);

        // Outside internal builds all four debug entries are removed, so users never see them.
        if (!AppConfig2.isInternalBuild()) {
            menu.removeItem(R.id.menu_send_log);
            menu.removeItem(R.id.menu_copy_database);
            menu.removeItem(R.id.menu_test_purchase);
            menu.removeItem(R.id.menu_test_sdcard);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns the superclass result, even for items handled here. The database export
        // runs only in internal builds.
        switch (item.getItemId()) {
            case R.id.menu_send_log:
                if (AppConfig2.isInternalBuild()) {
                }
                break;
            case R.id.menu_copy_database:
                if (AppConfig2.isInternalBuild()) {
                    DatabaseExporter.exportDatabase();
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void closeKeyboard(View item) {
        // Hides the soft keyboard attached to the window that holds the given view.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(item.getWindowToken(), 0);
    }

    protected void startActivityWithExtras(Class<? extends Activity> target, Serializable... extras) {
        // The extras are packed by AppUtils.createBundle, so the receiving screen must read them
        // the way that method stores them.
        Intent j = new Intent(this, target);
        Bundle b = AppUtils.createBundle(extras);
        j.putExtras(b);
        startActivity(j);
    }

    @Override
    public void onError(Throwable exception) {

    }

    public void showToast(int messageId, int duration) {
        showToast(getString(messageId), duration);
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }
}
