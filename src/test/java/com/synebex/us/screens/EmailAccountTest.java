/*
 * Drives the e-mail account screens with real taps and typed text, and offers static helpers that
 * other tests reuse. The helpers share one rule: tap clears the recorded toasts before clicking,
 * so awaitToast and direct toast reads see only what that click produced. The order of calls
 * matters too. openEmailLogin pauses the main screen through the instrumentation, so callers
 * resume it again with host().callActivityOnResume before reading its account views. Views are
 * found by their visible text, walking the view tree depth-first.
 */
package com.synebex.us.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.synebex.us.R;
import com.synebex.us.TestSupport;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.fragments.SideMenuFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.concurrent.Callable;

import unnamed.SideMenuItem;

/**
 * J19 by e-mail from the side menu's account row: sign up, log in, password reset, input checks.
 * Its helpers serve CloudAccountTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        // The sign-in stand-in keeps its accounts and current user for the whole JVM.
        ParseUser.logOut();
    }

    @Test
    public void signUpThenLogInWithAWrongAndTheRightPassword() throws Exception {
        // firstRun gets past the first-run screens, so the side menu and its account row are in
        // place.
        MangaRockMainActivity main = TestSupport.firstRun();
        EmailLoginActivity login = openEmailLogin(main);
        tap(login, R.string.actionbar_title_sign_up);
        EmailSignUpActivity signUp = (EmailSignUpActivity) TestSupport.next(login);
        fill(signUp, "reader@example.com", "secret1", "secret1");
        tap(signUp, R.string.actionbar_title_sign_up);
        awaitToast(signUp, R.string.signup_toast_success);
        assertTrue(signUp.isFinishing());
        // Signing up finishes the sign-up screen but does not log the user in; the log-in screen
        // behind it is still alive and is filled next.
        assertNull(ParseUser.getCurrentUser());

        fill(login, "reader@example.com", "wrong-password");
        tap(login, R.string.common_Log_in);
        awaitToast(login, R.string.login_email_toast_fail);
        // A failed log-in shows a toast and leaves the screen open for another try.
        assertFalse(login.isFinishing());
        fill(login, "reader@example.com", "secret1");
        tap(login, R.string.common_Log_in);
        awaitFinished(login);
        // The main screen was paused when the log-in screen opened. Resuming it is what refreshes
        // the user name and linked devices shown below.
        host().callActivityOnResume(main);
        TestSupport.waitFor(shows(main, R.id.username));
        assertEquals("reader@example.com", ((TextView) main.findViewById(R.id.username)).getText().toString());
        // The linked-devices line is the format string given 1 and 5, so after one log-in this
        // device is the only one linked.
        assertEquals(main.getString(R.string.cloud_linked_devices, 1, 5), ((TextView) main.findViewById(R.id.linkDevice)).getText().toString());
        main.showMenu();
        assertEquals(main.getString(R.string.actionbar_title_manga_rock_cloud), accountRow(main));
    }

    @Test
    public void passwordResetForAKnownAndAnUnknownEmail() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        // Creates the known account first, so the reset below has one e-mail that exists and one
        // that does not.
        signUp(main, "known@example.com");
        EmailLoginActivity login = openEmailLogin(main);
        tap(login, R.string.actionbar_title_forgot_password);
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) TestSupport.next(login);
        fill(forgot, "nobody@example.com");
        tap(forgot, R.string.common_Submit);
        awaitToast(forgot, R.string.cloud_error_email_not_found);
        // An unknown e-mail keeps the screen open so the user can correct it; only a successful
        // reset finishes it.
        assertFalse(forgot.isFinishing());
        fill(forgot, "known@example.com");
        tap(forgot, R.string.common_Submit);
        awaitToast(forgot, R.string.forgot_password_submit_success);
        assertTrue(forgot.isFinishing());
    }

    /** A malformed e-mail, a short or unconfirmed password is refused before any request; an e-mail signs up once. */
    @Test
    public void badInputIsRefusedBeforeAnyRequest() throws Exception {
        MangaRockMainActivity main = TestSupport.firstRun();
        EmailLoginActivity login = openEmailLogin(main);
        tap(login, R.string.actionbar_title_sign_up);
        EmailSignUpActivity signUp = (EmailSignUpActivity) TestSupport.next(login);
        // Each row breaks one rule: a malformed e-mail, the five-letter password "short", and a
        // confirmation that differs from the password.
        String[][] refused = {{"not-an-email", "secret1", "secret1"}, {"a@example.com", "short", "short"},
                {"a@example.com", "secret1", "secret2"}};
        for (String[] input : refused) {
            fill(signUp, input);
            tap(signUp, R.string.actionbar_title_sign_up);
            // The toast is read right after the click with no wait, so the refusal must happen
            // during the click itself, before any request.
            assertEquals(main.getString(R.string.cloud_common_toast_invalid_input), ShadowToast.getTextOfLatestToast());
            assertFalse(signUp.isFinishing());
        }
        // Only two texts are given, so fill sets the e-mail and password fields and never looks
        // for a confirmation field, which the log-in screen lacks.
        fill(login, "a@example.com", "short");
        tap(login, R.string.common_Log_in);
        assertEquals(main.getString(R.string.cloud_common_toast_invalid_input), ShadowToast.getTextOfLatestToast());
        // Besides the toast, a refused password replaces the password field's hint with the
        // invalid-password message.
        assertEquals(main.getString(R.string.cloud_common_invalid_password), ((EditText) login.findViewById(R.id.inputPassword)).getHint().toString());

        // Nothing was signed up above: the e-mail is still free, and then taken.
        for (int expected : new int[]{R.string.signup_toast_success, R.string.cloud_error_duplicate_email}) {
            // A successful sign-up finishes its screen, so each pass opens a new one from the
            // log-in screen.
            tap(login, R.string.actionbar_title_sign_up);
            signUp = (EmailSignUpActivity) TestSupport.next(login);
            fill(signUp, "a@example.com", "secret1", "secret1");
            tap(signUp, R.string.actionbar_title_sign_up);
            awaitToast(signUp, expected);
        }
    }

    @Test
    public void aProgressDialogShowsTheTitleItIsGiven() {
        // The activity is built alone, without the main screen, because only the dialog's title is
        // under test.
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        login.showProgressDialog(R.string.actionbar_title_log_in, R.string.common_Signin);
        // The search runs over the latest dialog's own window, not the activity's, because that is
        // where the title is drawn.
        View title = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.actionbar_title_log_in));
        assertTrue(title != null && title.isShown());
    }

    /** The alert's strip window over the action bar goes with it; Back closes a cancelable alert. */
    @Test
    public void anAlertsStripGoesWithItAndBackCancelsIt() throws Exception {
        ActivityController<EmailLoginActivity> controller = Robolectric.buildActivity(EmailLoginActivity.class).setup();
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(controller.get());
        builder.setMessageRes(R.string.cloud_unlink_alert);
        // The alert is cancelable, which is what lets Back close it below.
        IOSAlertDialog alert = builder.build(IOSAlertDialog.DialogSize.DYNAMIC);
        alert.setCancelable(true);
        alert.show(controller.get());
        TestSupport.waitFor(shows(controller.get(), R.id.basealert_message));

        // Recreating the activity rebuilds it as on a configuration change. The alert must come
        // back on the new instance with exactly one strip, not one left over from the old
        // instance.
        EmailLoginActivity login = controller.recreate().get();
        TestSupport.waitFor(shows(login, R.id.basealert_message));
        assertEquals(1, strips());
        // Back is sent as a key down followed by a key up, as a real key press arrives.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            ShadowUiAutomation.injectInputEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        }
        TestSupport.waitFor(() -> login.findViewById(R.id.basealert_message) == null);
        assertEquals(0, strips());
        // The alert takes the Back press, so the activity itself stays open.
        assertFalse(login.isFinishing());
    }

    /** The shown plain dialogs: the alerts' strip windows. */
    private static long strips() {
        // Only dialogs whose class is exactly Dialog count, not subclasses such as the alert
        // itself. The isShowing filter drops those that were shown and later dismissed.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == Dialog.class && d.isShowing()).count();
    }

    /** Signs up through the log-in screen's Sign Up link, with the password "secret1". */
    public static String signUp(MangaRockMainActivity main, String email) throws Exception {
        // Uses the same steps the first test takes by hand, then closes the log-in screen and
        // resumes main so the caller can go on from the main screen.
        EmailLoginActivity login = openEmailLogin(main);
        tap(login, R.string.actionbar_title_sign_up);
        EmailSignUpActivity signUp = (EmailSignUpActivity) TestSupport.next(login);
        fill(signUp, email, "secret1", "secret1");
        tap(signUp, R.string.actionbar_title_sign_up);
        awaitToast(signUp, R.string.signup_toast_success);
        login.finish();
        host().callActivityOnResume(main);
        // Returns the e-mail so callers can sign up and keep the address in one expression.
        return email;
    }

    /** Clicks the side menu's row of the given SideMenuFragment id. */
    public static void openSection(MangaRockMainActivity main, int id) {
        ListView menu = sideMenu(main);
        // No row view is passed. The position comes from row(), and the section id doubles as the
        // item id.
        menu.performItemClick(null, row(menu, id), id);
    }

    /** The side menu's account row, then the log-in section's E-mail button. */
    public static EmailLoginActivity openEmailLogin(MangaRockMainActivity main) throws Exception {
        openSection(main, SideMenuFragment.CLOUD);
        // Waits because the cloud section fills in its buttons after the click returns.
        TestSupport.waitFor(shows(main, R.id.btn_email));
        main.findViewById(R.id.btn_email).performClick();
        // Pauses main as the system would when the log-in screen covers it. Callers must resume it
        // later to see account changes.
        host().callActivityOnPause(main);
        return (EmailLoginActivity) TestSupport.next(main);
    }

    /** The test runner's instrumentation, which pauses and resumes activities as the system does. */
    public static Instrumentation host() throws Exception {
        // Looks up InstrumentationRegistry by reflection and invokes its static
        // getInstrumentation; this throws if that class is not on the test classpath.
        return (Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null);
    }

    /** The account row's title as the side menu draws it. */
    public static String accountRow(Activity main) {
        ListView menu = sideMenu(main);
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so the
        // title can be read even when that row is not laid out.
        View row = menu.getAdapter().getView(row(menu, SideMenuFragment.CLOUD), null, menu);
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private static ListView sideMenu(Activity main) {
        View view = main.findViewById(R.id.side_menu);
        while (!(view instanceof ListView)) view = ((ViewGroup) view).getChildAt(0);
        return (ListView) view;
    }

    private static int row(ListView menu, int id) {
        int row = 0;
        while (((SideMenuItem) menu.getItemAtPosition(row)).getId() != id) row++;
        return row;
    }

    /** Types into the screen's e-mail, password and confirmation fields, as many as given. */
    public static void fill(Activity activity, String... texts) {
        int[] ids = {R.id.inputEmail, R.id.inputPassword, R.id.inputConfirmPassword};
        // Texts are matched to fields by position, so the log-in screen gets e-mail and password
        // only; more than three texts would run past the ids array.
        for (int i = 0; i < texts.length; i++) ((EditText) activity.findViewById(ids[i])).setText(texts[i]);
    }

    /** Clicks the button showing the given text, with no toast shown yet. */
    public static void tap(Activity activity, int textRes) {
        View button = withText(activity.getWindow().getDecorView(), activity.getString(textRes));
        // The assertion's message is the searched text, so a missing button names itself in the
        // failure.
        assertNotNull(activity.getString(textRes), button);
        // Clearing toasts first means awaitToast, and the direct toast reads above, cannot pick up
        // a toast from an earlier step.
        ShadowToast.reset();
        button.performClick();
    }

    public static View withText(View view, String text) {
        // Buttons are TextViews, so this matches them too. The whole text must be equal.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // Depth-first and in child order, so the first match in tree order wins; null means no
        // view shows that text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    public static void awaitToast(Activity activity, int textRes) throws Exception {
        // Waits for any toast, then checks that the latest one is the expected one. Since tap
        // cleared them, this is the first toast the click produced, or a later one.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(textRes), ShadowToast.getTextOfLatestToast());
    }

    public static void awaitFinished(Activity activity) throws Exception {
        TestSupport.waitFor(() -> activity.isFinishing());
    }

    public static Callable<Boolean> shows(Activity activity, int id) {
        // Checks for null before isShown, so the condition can be polled before the view is
        // inflated.
        return () -> activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }
}
