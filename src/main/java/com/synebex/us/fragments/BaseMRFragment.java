/*
 * A base fragment that logs each lifecycle step under its class name, colours the status bar on
 * Lollipop and later, and applies the app's chosen language when created. It owns one
 * ProgressDialog, made lazily. showProgressDialog reuses it, dismissProgressDialog only hides it,
 * and onDestroy dismisses it together with the host activity's dialog. The shared options menu is
 * inflated here, with debug items removed outside internal builds. Helpers start activities with
 * Serializable extras, show toasts, and notify an optional ResumeListener each time the fragment
 * resumes.
 */
package com.synebex.us.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;

import java.io.Serializable;
import java.util.Locale;

import unnamed.AppConfig2;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.DatabaseExporter;
import unnamed.Logger;
import unnamed.CrashlyticsLogger;

public class BaseMRFragment extends Fragment {
    /**
     * Shared logger; every lifecycle method prefixes its message with the subclass's simple name.
     */
    protected Logger log = CrashlyticsLogger.getInstance();
    /**
     * Null until the first showProgressDialog call, then reused for every later call.
     */
    private ProgressDialog progressDialog;
    /**
     * At most one listener, replaced by setListener and called on every resume.
     */
    protected ResumeListener listener;

    /**
     * Lets the window draw the system bar background and colours the status bar.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void styleStatusBar() {
        // Runs from onCreate, where the fragment is attached, so getActivity() is not null here.
        final Window mainWindow = getActivity().getWindow();
        mainWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mainWindow.setStatusBarColor(getActivity().getResources().getColor(R.color.status_bar_color));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug(getClass().getSimpleName() + ".onCreate()");

        // Status bar colour is only available from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            styleStatusBar();
        }

        // Apply locale
        applyLocale();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug(getClass().getSimpleName() + ".onCreateView()");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log.debug(getClass().getSimpleName() + ".onActivityCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.debug(getClass().getSimpleName() + ".onResume()");

        // With no listener set, a resume is only logged.
        if (listener != null) {
            listener.onResumed(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cast requires the host to be a BaseMRFragmentActivity, or it throws
        // ClassCastException.
        log.debug(getClass().getSimpleName() + ".onDestroy()");
        ((BaseMRFragmentActivity) getActivity()).dismissProgressDialog();
        // The fragment's own dialog goes too, so its window does not outlive the screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public boolean onBackPressed() {
        log.debug(getClass().getSimpleName() + ".onBackPressed()");
        // The base version reports the press as not handled; subclasses override this to return
        // true.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        log.debug(getClass().getSimpleName() + ".onCreateOptionsMenu()");
        inflater.inflate(R.menu.base_menu, menu);

        // On internal builds all four debug items stay in the menu; on other builds they are
        // removed.
        if (!AppConfig2.isInternalBuild()) {
            menu.removeItem(R.id.menu_send_log);
            menu.removeItem(R.id.menu_copy_database);
            menu.removeItem(R.id.menu_test_purchase);
            menu.removeItem(R.id.menu_test_sdcard);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        log.debug(getClass().getSimpleName() + ".onAttach()");
        super.onAttach(activity);
        AppUtils.trackScreen(getClass().getSimpleName(), activity);
    }

    @Override
    public void onStart() {
        log.debug(getClass().getSimpleName() + ".onStart()");
        super.onStart();
    }

    @Override
    public void onPause() {
        log.debug(getClass().getSimpleName() + ".onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        log.debug(getClass().getSimpleName() + ".onStop()");
        super.onStop();
    }

    @Override
    public void onDetach() {
        log.debug(getClass().getSimpleName() + ".onDetach()");
        super.onDetach();
    }

    /**
     * Whichever showProgressDialog call comes first creates the dialog, and later calls only
     * change its text and flags. This overload never sets touch-outside cancelling, so a false
     * value left by the CharSequence overload stays in force.
     */
    public void showProgressDialog(int title, int message, boolean cancelable) {
        FragmentActivity context = getActivity();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        // 0 means no title or message resource. Because the dialog is reused, the previous message
        // then stays.
        progressDialog.setTitle(title != 0 ? getText(title) : null);
        if (message != 0) {
            progressDialog.setMessage(getText(message));
        }
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * Title and message are always replaced, even with null, and touches outside the dialog never
     * cancel it.
     */
    public void showProgressDialog(CharSequence title, CharSequence message, boolean cancelable) {
        FragmentActivity context = getActivity();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Resource form defaults to non-cancelable. For example, showProgressDialog(0, R.string.x)
     * cannot be dismissed with back.
     */
    public void showProgressDialog(int title, int message) {
        showProgressDialog(title, message, false);
    }

    /**
     * Text form defaults to cancelable, the opposite of the resource form.
     */
    public void showProgressDialog(CharSequence title, CharSequence message) {
        showProgressDialog(title, message, true);
    }

    public void dismissProgressDialog() {
        log.debug2(getClass().getSimpleName(), "dismissProgressDialog");
        if (progressDialog != null) {
            // hide keeps the dialog object so the next show reuses it; only onDestroy dismisses
            // it.
            progressDialog.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_send_log:
            if (AppConfig2.isInternalBuild()) {
            }
            break;

        case R.id.menu_copy_database:
            // The internal-build check is repeated here as well as in the menu, so the export can
            // run only on internal builds.
            if (AppConfig2.isInternalBuild()) {
                DatabaseExporter.exportDatabase();
            }
            break;

        default:
            break;
        }

        // Every case ends here, so the return value is always the superclass's.
        return super.onOptionsItemSelected(item);
    }

    public void launchActivity(Class<? extends Activity> activity, Serializable... args) {
        Intent intent = new Intent(getActivity(), activity);
        // AppUtils.createBundle turns the varargs into the extras; with no args it is given an
        // empty array.
        intent.putExtras(AppUtils.createBundle(args));
        startActivity(intent);
    }

    public void launchActivityForResult(int requestCode, Class<? extends Activity> activity, Serializable... args) {
        Intent intent = new Intent(getActivity(), activity);
        intent.putExtras(AppUtils.createBundle(args));
        // The result comes back to this fragment's onActivityResult with the same requestCode.
        startActivityForResult(intent, requestCode);
    }

    void applyLocale() {
        // With no language stored, the device locale is kept.
        String lang = AppSettings.getAppLanguage();
        if (lang != null) {
            Locale locale = new Locale(lang);
            // The JVM default locale changes for the whole process, not only for this screen.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Runs from onCreate, so the host activity exists here.
            getActivity().getBaseContext().getResources().updateConfiguration(config, null);
        }
    }

    void showToast(String message, int duration) {
        // The application context keeps the toast independent of whether this fragment is still
        // attached.
        Toast.makeText(App.getAppContext(), message, duration).show();
    }

    void showToastResource(int resId, int duration) {
        // getString needs the fragment attached, unlike showToast.
        Toast.makeText(App.getAppContext(), getString(resId), duration).show();
    }

    public void setListener(ResumeListener listener) {
        this.listener = listener;
    }

    public interface ResumeListener {
        void onResumed(BaseMRFragment fragment);
    }
}
