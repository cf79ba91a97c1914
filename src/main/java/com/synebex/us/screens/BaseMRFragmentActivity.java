/*
 * Base activity for fragment-based screens. onCreate tints the status bar on Lollipop and later,
 * sets up a custom action bar title view, applies the stored language and soft input mode, and
 * plays a slide-in transition. onBackPressed plays the reverse slide. The class keeps one reusable
 * ProgressDialog, which onStop and onDestroy dismiss. It also tracks a paused flag and offers
 * helpers for starting activities with Serializable extras and for adding, replacing, showing and
 * hiding fragments in android.R.id.content. In internal builds the options menu adds debug
 * actions, including a premium toggle and a storage picker.
 */
package com.synebex.us.screens;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.dialogs.NABBaseFragmentDialog;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import unnamed.AppConfig2;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.CrashlyticsLogger;
import unnamed.DatabaseExporter;
import unnamed.DownloadStorage;
import unnamed.ErrorListener;
import unnamed.FeatureFlags;
import unnamed.Logger2;
import unnamed.WrappedException;

public class BaseMRFragmentActivity extends FragmentActivity implements ErrorListener {

    /**
     * Static, so every instance and subclass logs through the same logger.
     */
    protected static final Logger2 logger = CrashlyticsLogger.getInstance();

    /**
     * True while the activity is paused
     */
    private boolean paused = false;

    /**
     * Inflated once by setupActionBar; both setTitle overrides write into its title view.
     */
    View actionBarView;

    private Typeface typeface;
    /**
     * Created on first use and then reused for every later showProgressDialog call.
     */
    private ProgressDialog progressDialog;
    private NABBaseFragmentDialog fragmentDialog = null;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTranslucentStatusBar() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTranslucentStatusBar();
        }

        // Runs before subclasses set content or titles, because setTitle needs actionBarView.
        setupActionBar();
        updateLocale();

        logger.debug(getLocalClassName() + ".onCreate()");

        if (shouldUpdateSoftInputMode()) {
            updateSoftInputMode();
        }

        // The new screen slides in from the right; onBackPressed plays the mirror animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        typeface = App.getBoldTypeface();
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
            actionBar.setDisplayShowTitleEnabled(false);

            if (actionBarView == null) {
                LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                actionBarView = inflator.inflate(R.layout.actionbar_textview, null);
            }
            actionBar.setCustomView(actionBarView);
        }
    }

    void updateLocale() {
        // Does nothing when no language is stored. Otherwise it sets the JVM default locale and
        // the base context's resources; null metrics keep the current display metrics.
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
        // isAdjustResize picks the state (ALWAYS_HIDDEN or VISIBLE) and isSoftInputAlwaysVisible
        // picks the adjustment (PAN or RESIZE). The defaults give ADJUST_RESIZE with
        // ALWAYS_HIDDEN.
        if (isAdjustResize()) {
            getWindow().setSoftInputMode(
                    (isSoftInputAlwaysVisible() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        else {
            getWindow().setSoftInputMode(
                    (isSoftInputAlwaysVisible() ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Some activities don't need to change soft input mode. Override this function and return false if you need to.
     */
    protected boolean shouldUpdateSoftInputMode() {
        return true;
    }

    /**
     * Override this function if you need another soft input mode.
     *
     * @return true to keep the soft input always hidden, false to show it when the window opens.
     */
    protected boolean isAdjustResize() {
        return true;
    }

    /**
     * Override this function if you need another soft input mode.
     *
     * @return true to pan the window when the soft input shows, false to resize it
     */
    protected boolean isSoftInputAlwaysVisible() {
        return false;
    }

    /**
     * Returns the activity itself; this is the context used to create the ProgressDialog.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Uses the concrete subclass name, so each screen is tracked under its own class.
        AppUtils.trackScreen(this.getClass().getSimpleName(), this);
    }

    @Override
    public void onStop() {
        super.onStop();

        logger.debug(getLocalClassName() + ".onStop()");

        // Takes down any progress dialog so that none stays attached once the activity is off
        // screen.
        dismissProgressDialog();

        AppUtils.onActivityPaused(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set here and cleared in onResume, so isPaused is true between those two callbacks.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug(getLocalClassName() + ".onResume()");
        paused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        logger.debug(getLocalClassName() + ".onDestroy()");
    }

    @Override
    public void setTitle(final CharSequence title) {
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
    public void setTitle(final int titleId) {
        if (actionBarView != null) {
            TextView t = (TextView) actionBarView.findViewById(R.id.title);
            if (t != null) {
                t.setText(titleId);
            }
        }
    }

    public void showProgressDialog(final int titleRes, final int messageRes) {

        // A resource id of 0 or less means no text. For example, showProgressDialog(0, id) shows a
        // dialog with a message and no title; such dialogs cannot be cancelled.
        final CharSequence title = titleRes > 0 ? getString(titleRes) : null;
        final CharSequence message = messageRes > 0 ? getString(messageRes) : null;

        showProgressDialog(title, message, false, null);
    }

    public void showProgressDialog(final CharSequence title, final CharSequence message, final boolean cancelable,
                                   final DialogInterface.OnCancelListener listener) {

        // Dismisses any visible dialog first, so repeated calls replace the dialog instead of
        // stacking new ones.
        dismissProgressDialog();

        // Nothing is shown while the activity is finishing.
        if (!isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }

            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(cancelable);
            // Touches outside never cancel the dialog; when cancelable is true, only the back key
            // does.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {

        logger.debug2(getClass().getSimpleName(), "dismissProgressDialog");

        // Before the first show this only logs; afterwards the instance is kept for reuse.
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.debug(getLocalClassName() + ".onLowMemory()");
    }

    /**
     * Lets callers skip UI work while the activity is between onPause and onResume.
     */
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_menu, menu);
        // The title is set before the removals below, because findItem would return null once the
        // item is removed in non-internal builds.
        MenuItem testPurchaseItem = menu.findItem(R.id.menu_test_purchase);
        // The label offers the opposite of the current state, for example "Un-purchase" while
        // FeatureFlags.enabled is true.
        testPurchaseItem.setTitle(FeatureFlags.enabled ? "Un-purchase" : "Purchase");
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
        // Items handled here still fall through to the superclass result.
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

            case R.id.menu_test_purchase:
                if (AppConfig2.isInternalBuild()) {
                    // Flips the flag, stores it as the premium setting and rebuilds the menu, so
                    // onCreateOptionsMenu relabels the item.
                    FeatureFlags.enabled = !FeatureFlags.enabled;
                    logger.debug("Activity", FeatureFlags.enabled ? "Test: Purchased" : "Test: Un-purchased");
                    AppSettings.setPremiumVersion(FeatureFlags.enabled);
                    invalidateOptionsMenu();
                }
                break;
            case R.id.menu_test_sdcard:
                if (AppConfig2.isInternalBuild()) {
                    final Map<String, String> storageDirs = DownloadStorage.getStorageDirs();
                    // Two parallel arrays are filled in one loop over the same key set, so index i
                    // refers to the same entry in both.
                    final String[] displayNames = new String[storageDirs.keySet().size()];
                    final String[] values = new String[storageDirs.keySet().size()];
                    int index = 0;
                    for (final String key : storageDirs.keySet()) {
                        logger.info("Storage", key + ": " + storageDirs.get(key));
                        values[index] = key;
                        // An entry with key A and value B is shown as "B: A", and A is what gets
                        // saved when it is chosen.
                        displayNames[index] = storageDirs.get(key) + ": " + key;
                        index++;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Please select a location to save downloads");
                    builder.setItems(displayNames, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row index into the arrays built above.
                            AppSettings.setDownloadsStorage(values[which]);
                            Toast.makeText(getApplicationContext(), displayNames[which] + " is selected", Toast.LENGTH_SHORT).show();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void closeKeyboard(View item) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(item.getWindowToken(), 0);
    }

    public void finishWithResult(int resultCode, Serializable... extras) {
        // Null or empty extras give a plain result code with no data intent; either way the
        // activity finishes.
        if (extras != null && extras.length != 0) {
            Bundle b = AppUtils.createBundle(extras);
            Intent j = new Intent();
            j.putExtras(b);
            setResult(resultCode, j);
            finish();
        }
        else {
            setResult(resultCode);
            finish();
        }
    }

    public void startActivityWithExtras(Class<? extends Activity> target, Serializable... extras) {
        Intent j = new Intent(this, target);
        Bundle b = AppUtils.createBundle(extras);
        j.putExtras(b);
        startActivity(j);
    }

    public void startActivityClearTop(Class<? extends Activity> target, Serializable... extras) {
        Intent j = new Intent(this, target);
        Bundle b = AppUtils.createBundle(extras);
        j.putExtras(b);
        // CLEAR_TOP closes any activities above an existing instance of the target. NEW_TASK
        // starts it in a new task if none fits.
        j.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(j);
    }

    public void startActivityForResultWithExtras(int requestCode, Class<? extends Activity> target, Serializable... extras) {
        Intent j = new Intent(this, target);
        Bundle b = AppUtils.createBundle(extras);
        j.putExtras(b);
        startActivityForResult(j, requestCode);
    }

    /**
     * A null fragment is ignored. The fragment is added into the window's root content frame, and
     * the back stack entry has no name.
     */
    public void addFragment(Fragment fragment, int animIn, int animOut, boolean addToBackStack) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(animIn, animOut);
            ft.add(android.R.id.content, fragment);
            if (addToBackStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        }
    }

    /**
     * The tag lets findFragmentByTag locate this fragment later; no animation is used and no back
     * stack entry is made.
     */
    public void addFragmentWithTag(Fragment fragment, String tag) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, fragment, tag);
            ft.commit();
        }
    }

    public void replaceFragment(Fragment fragment) {
        // Animation ids of 0 mean no custom animation.
        replaceFragment(fragment, 0, 0);
    }

    public void replaceFragment(Fragment fragment, int animIn, int animOut) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(animIn, animOut);
            // Removes every fragment already in android.R.id.content before adding the new one,
            // with no back stack entry.
            ft.replace(android.R.id.content, fragment);
            ft.commit();
        }
    }

    /**
     * show and hide only change the visibility of a fragment that is already added.
     */
    public void showFragment(Fragment fragment, int animIn, int animOut) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(animIn, animOut);
            ft.show(fragment);
            ft.commit();
        }
    }

    public void hideFragment(Fragment fragment, int animIn, int animOut) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(animIn, animOut);
            ft.hide(fragment);
            ft.commit();
        }
    }

    public Fragment findFragmentByTag(String tag) {
        // Looks only in this activity's support fragment manager; returns null when no fragment
        // has that tag.
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onError(final Throwable error) {
        // The toast is posted to the UI thread, so onError may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a WrappedException produces the no-internet toast; any other error is
                // dropped silently.
                if (error instanceof WrappedException) {
                    Toast.makeText(getApplicationContext(), getString(R.string.common_no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void showToast(int messageId, int duration) {
        showToast(getString(messageId), duration);
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass handles back, so the reverse slide replaces the default exit
        // animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
