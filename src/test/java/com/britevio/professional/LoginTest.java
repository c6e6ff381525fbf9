/*
 * Drives the login screen of InitialActivity through Robolectric against the test backend and
 * checks what a login leaves in SPUser, SPUserPayment and SPRemember. Each test seeds an account
 * with savedAccount, builds a fresh screen with login(), fills and clicks through logIn, then
 * reads the started activity with loggedInTo. The initial field is shared state: login()
 * overwrites it on every launch, so loggedInTo and nextStarted always look at the most recently
 * launched activity.
 */
package com.britevio.professional;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.britevio.professional.fragment.LoginFragment;
import com.britevio.professional.fragment.SignUpFragment;
import com.britevio.professional.util.SPRemember;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    /**
     * Latest InitialActivity launched by login(); reassigned on each call, so earlier instances
     * are no longer checked.
     */
    private InitialActivity initial;

    /**
     * Launches a new InitialActivity and returns its fl_initial_main container, whose view tree
     * holds the login fields looked up by id.
     */
    private View login() {
        initial = launch(InitialActivity.class, new Intent(context, InitialActivity.class));
        return initial.findViewById(R.id.fl_initial_main);
    }

    private static EditText field(View screen, int id) {
        return (EditText) screen.findViewById(id);
    }

    /**
     * Sets both fields and clicks login in one go; the caller must wait or settle before asserting
     * on anything the click starts.
     */
    private void logIn(View screen, String email, String password) {
        field(screen, R.id.et_login_username).setText(email);
        field(screen, R.id.et_login_password).setText(password);
        screen.findViewById(R.id.btn_login_login).performClick();
    }

    /**
     * Waits until InitialActivity is finishing, which the tests expect after a successful login,
     * then returns the class name of the activity it started; call only after a login that should
     * succeed.
     */
    private String loggedInTo() throws Exception {
        await(initial::isFinishing);
        return nextStarted(initial).getComponent().getClassName();
    }

    /**
     * Registers the account through signedIn and then clears SPUser, so the backend knows the
     * login while the app starts as if logged out; the empty professionalId check in the field
     * test relies on this.
     */
    private void savedAccount(String email, String password) throws Exception {
        signedIn(email, password);
        SPUser.clear(context);
    }

    @Test
    public void logInStoresTheAnswerAndRemembersTheLoginWhenAsked() throws Exception {
        savedAccount("pat@example.com", "secret1");
        // The first login runs inside assertOverHttps on its own screen; the login below is
        // repeated on a fresh screen, so the stored values checked afterwards come from that one.
        assertOverHttps(() -> logIn(login(), "pat@example.com", "secret1"));
        View screen = login();
        ((CheckBox) screen.findViewById(R.id.cb_login_rememner_me)).setChecked(true);
        logIn(screen, "pat@example.com", "secret1");
        assertEquals(HomeActivity.class.getName(), loggedInTo());
        // professionalId comes from the backend answer, so only its PRO prefix is fixed.
        assertTrue(SPUser.getString(context, "professionalId").startsWith("PRO"));
        assertEquals("secret1", SPUser.getString(context, "o_pass"));
        assertEquals("Pat", SPUser.getString(context, "firstName"));
        // prof_cat holds the JSON array text of category codes.
        assertEquals("[\"PLUMB\"]", SPUser.getString(context, "prof_cat"));
        assertEquals("021000021", SPUserPayment.getString(context, "routingNumber"));

        // A second launch shows whether the remember choice survived: the box comes back checked
        // and both fields refilled.
        screen = login();
        CheckBox remember = (CheckBox) screen.findViewById(R.id.cb_login_rememner_me);
        assertTrue(remember.isChecked());
        assertEquals("pat@example.com", field(screen, R.id.et_login_username).getText().toString());
        assertEquals("secret1", field(screen, R.id.et_login_password).getText().toString());
        // Unchecking before the next login must erase the remembered state: the flag turns false,
        // the password becomes the empty string and a later launch shows the box unchecked.
        remember.setChecked(false);
        logIn(screen, "pat@example.com", "secret1");
        loggedInTo();
        assertFalse(SPRemember.getBooleanValue(context, "remember_me"));
        assertEquals("", SPRemember.getString(context, "password"));
        assertFalse(((CheckBox) login().findViewById(R.id.cb_login_rememner_me)).isChecked());
    }

    @Test
    public void logInChecksItsFieldsBeforeSending() throws Exception {
        savedAccount("pat@example.com", "secret1");
        View screen = login();
        // Each row is username, password and expected toast; a click shows only the first failing
        // check, so pat@example passes the empty check and is refused as not valid.
        String[][] cases = {{"", "secret1", "Please enter username"}, {"pat@example", "secret1", "Please enter valid username"},
                {"pat@example.com", "", "Please enter Password"}};
        for (String[] c : cases) {
            logIn(screen, c[0], c[1]);
            settle();
            assertEquals(c[2], lastToast());
            // A failed check must start no activity.
            assertNull(nextStarted(initial));
        }
        // professionalId stays empty, so no failing case stored a login; savedAccount cleared it
        // beforehand.
        assertEquals("", SPUser.getString(context, "professionalId"));
    }

    @Test
    public void forgotPasswordSendsANewOneThatLogsIn() throws Exception {
        savedAccount("pat@example.com", "secret1");
        View screen = login();
        // A malformed address is refused with a toast.
        assertEquals("Please enter valid username", forgot(screen, "pat@"));
        assertOverHttps(() -> forgot(screen, "pat@example.com"));
        // A second request follows outside assertOverHttps, and the test waits for its answer
        // dialog.
        forgot(screen, "pat@example.com");
        // Waits until the progress dialog has been replaced by a showing alert; checking isShowing
        // alone would also match the progress dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("New Password is sent to your email, please follow instruction in Email",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The password read from the backend must log in, showing the reset changed the
        // credential.
        logIn(screen, "pat@example.com", backend.newPassword("pat@example.com"));
        assertEquals(HomeActivity.class.getName(), loggedInTo());
    }

    /**
     * Opens the reset dialog, types the address into its single EditText view, presses the
     * negative button, which this dialog uses to send, and returns the toast seen after idle(0).
     */
    private String forgot(View screen, String email) {
        screen.findViewById(R.id.tv_login_forget_pwd).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        return lastToast();
    }

    /**
     * Idles first so fragment transactions committed by a click can run before the container is
     * read.
     */
    private Fragment shown() {
        idle(0);
        return initial.getFragmentManager().findFragmentById(R.id.fl_initial_main);
    }

    @Test
    public void backLeavesSignUpForLoginThenTwoPressesExit() {
        // The signup link swaps in SignUpFragment; back returns to LoginFragment instead of
        // leaving.
        login().findViewById(R.id.tv_login_signup).performClick();
        assertTrue(shown() instanceof SignUpFragment);
        initial.onBackPressed();
        assertTrue(shown() instanceof LoginFragment);

        // On LoginFragment the first back press only shows a toast and keeps the activity.
        initial.onBackPressed();
        assertTrue(shown() instanceof LoginFragment);
        assertEquals("Please click BACK again to exit", lastToast());
        assertFalse(initial.isFinishing());
        // After 3100 ms the earlier press no longer counts, so the next press is a first one again
        // and does not exit; only two presses close together finish the activity.
        idle(3100);
        initial.onBackPressed();
        assertFalse(initial.isFinishing());
        initial.onBackPressed();
        assertTrue(initial.isFinishing());
    }
}
