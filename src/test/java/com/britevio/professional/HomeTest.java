/*
 * Covers the signed-in home screen: side-menu navigation, and authentication on resume that fills
 * stored preferences and opens a waiting call. It also covers the camera and microphone permission
 * flow, the double-back exit, and the dashboard online/offline toggle. The remaining tests cover
 * the route to activation and to payment details, and logout that clears the backend state and
 * local state. online() always asks the backend rather than the app.
 */
package com.britevio.professional;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.britevio.professional.database.DBHolder;
import com.britevio.professional.fragment.ActivationCodeFragment;
import com.britevio.professional.fragment.CallHistoryFragment;
import com.britevio.professional.fragment.ChangePasswordFragment;
import com.britevio.professional.fragment.DashboardFragment;
import com.britevio.professional.fragment.PaymentFragment;
import com.britevio.professional.fragment.ProfileFragment;
import com.britevio.professional.fragment.ReferFragment;
import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {

    private static final String EMAIL = "pat@example.com", PASS = "secret1";

    private boolean online() throws Exception {
        // The online flag comes from a fresh authenticate answer, so it reflects the backend's
        // view rather than what the app displays.
        return authenticate(EMAIL, PASS).getJSONObject("Professional").getBoolean("online");
    }

    @Test
    public void sideMenuTogglesAndShowsEachScreen() throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        // The menu starts hidden; each press of the menu button toggles it, and the 300 ms idle
        // lets the toggle finish before visibility is checked.
        idle(100);
        View menu = home.findViewById(R.id.rg_sidebar);
        assertFalse(menu.isShown());
        find(home, R.id.iv_home_menu).performClick();
        idle(300);
        assertTrue(menu.isShown());
        find(home, R.id.iv_home_menu).performClick();
        idle(300);
        assertFalse(menu.isShown());
        open(home, R.id.rb_sidebar_profile, ProfileFragment.class);
        open(home, R.id.rb_sidebar_change_password, ChangePasswordFragment.class);
        open(home, R.id.rb_sidebar_payment, PaymentFragment.class);
        open(home, R.id.rb_sidebar_call_history, CallHistoryFragment.class);
        open(home, R.id.rb_sidebar_refer, ReferFragment.class);
        open(home, R.id.rb_sidebar_home, DashboardFragment.class);
        settle();
    }

    @Test
    public void resumeAuthenticatesAndOpensAWaitingCall() throws Exception {
        signedIn(EMAIL, PASS);
        post(ACCOUNT + "GoOnlineOffline", login(EMAIL, PASS).put("onlineFlag", "Y"));
        // The field is static and so outlives any one test's activities; it is cleared before the
        // home screen is launched.
        IncommingCallActivity.activity = null;
        // Camera and microphone are granted up front here, unlike in asksForCameraAndMicrophone,
        // where they are requested and denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertOverHttps(() -> Robolectric.buildActivity(HomeActivity.class).setup());
        ActivityController<HomeActivity> controller = authenticating(() -> Robolectric.buildActivity(HomeActivity.class).setup());
        HomeActivity home = controller.get();
        // Authentication on start stores the profile in SPUser and the payment details in
        // SPUserPayment.
        assertEquals("Pat", SPUser.getString(context, "firstName"));
        assertEquals("12345678", SPUserPayment.getString(context, "accountNumber"));
        assertNull(nextStarted(home));
        // A call requested after the first authentication is picked up only when the pause/resume
        // cycle runs again, and it opens the incoming-call screen with its category code.
        backend.requestCall("Sam", "PLUMB");
        controller.pause().resume();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent call = nextStarted(home);
        assertEquals(IncommingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("PLUMB", call.getStringExtra("CATEGORYCODE"));
    }

    @Test
    public void asksForCameraAndMicrophone() throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Both permissions are denied to drive the refusal path; the next home screen then sends
        // the user to the app's settings page.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Unable to get Permission", lastToast());
        HomeActivity again = home();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted(again).getAction());
        assertEquals("Go to Permissions to Grant  Camera and Microphone", lastToast());
    }

    @Test
    public void backTwiceWithinThreeSecondsExits() throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        home.onBackPressed();
        assertEquals("Please click BACK again to exit", lastToast());
        // The three-second window has passed, so the next press counts as a first press again and
        // only warns. The press right after it falls within the window and exits.
        idle(3000);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void dashboardGoesOnlineAndOffline() throws Exception {
        signedIn(EMAIL, PASS);
        HomeActivity home = home();
        assertOverHttps(find(home, R.id.btn_dashboard_activate_account)::performClick);
        // Each step gives the label before the click and the label after it: going online turns
        // the button into "Go Offline", and the reverse.
        for (String[] step : new String[][]{{"Go Online", "Go Offline"}, {"Go Offline", "Go Online"}}) {
            assertEquals(step[0], text(home, R.id.btn_dashboard_activate_account));
            find(home, R.id.btn_dashboard_activate_account).performClick();
            await(() -> text(home, R.id.btn_dashboard_activate_account).equals(step[1]));
            assertEquals(step[1].equals("Go Offline"), online());
            // The local preference stores the backend flag as the string "true" or "false".
            assertEquals(String.valueOf(online()), SPUser.getString(context, "online"));
        }
    }

    @Test
    public void notActivatedLeadsToTheActivationScreen() throws Exception {
        registered(EMAIL, PASS);
        // An array holds the code so that the lambdas can read a value that is replaced later. A
        // changed code shows that opening the activation screen asked the backend for a new one.
        String[] code = {backend.activationCode(EMAIL)};
        HomeActivity home = home();
        find(home, R.id.btn_dashboard_activate_account).performClick();
        await(() -> shown(home) instanceof ActivationCodeFragment && !code[0].equals(backend.activationCode(EMAIL)));
        find(home, R.id.btn_activation_code_skip_now).performClick();
        await(() -> shown(home) instanceof DashboardFragment);
        // The code is captured again before the second route, so the next wait needs yet another
        // new code.
        code[0] = backend.activationCode(EMAIL);
        open(home, R.id.rb_sidebar_profile, ProfileFragment.class);
        find(home, R.id.btn_profile_activate_now).performClick();
        await(() -> shown(home) instanceof ActivationCodeFragment && !code[0].equals(backend.activationCode(EMAIL)));
        find(home, R.id.btn_activation_code_activate_account).performClick();
        // An empty pin is refused locally with a toast before any request is made.
        assertEquals("Please enter activation code", lastToast());
        type(home, R.id.et_activation_code_pin, backend.activationCode(EMAIL));
        assertOverHttps(find(home, R.id.btn_activation_code_activate_account)::performClick);
        find(home, R.id.btn_activation_code_activate_account).performClick();
        await(() -> shown(home) instanceof DashboardFragment);
        assertEquals("V", SPUser.getString(context, "isActivated"));
    }

    @Test
    public void unverifiedPaymentAsksToFillItIn() throws Exception {
        registered(EMAIL, PASS);
        // The account is activated directly on the backend, so only the missing payment details
        // block going online.
        post(ACCOUNT + "ActivateAccount", login(EMAIL, PASS)
                .put("phoneVerification", new JSONObject().put("verificationCode", backend.activationCode(EMAIL))));
        HomeActivity home = home();
        find(home, R.id.btn_dashboard_activate_account).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry your payment Information not fill yet!", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shown(home) instanceof PaymentFragment);
        settle();
    }

    @Test
    public void logoutGoesOfflineAndForgetsEverything() throws Exception {
        signedIn(EMAIL, PASS);
        post(ACCOUNT + "GoOnlineOffline", login(EMAIL, PASS).put("onlineFlag", "Y"));
        // A stored history row lets the check below show that logout also clears the local
        // database.
        new DBHolder(context).addHistory("Sam", "2024-03-05 09:07:00", "1", "PLUMB", "CL1", "Y", "N", "S1", "2024-03-05 09:06:00");
        HomeActivity home = home();
        home.findViewById(R.id.rb_sidebar_logout).performClick();
        await(home::isFinishing);
        assertFalse(online());
        // Logout resets the stored values to empty strings, as shown for the email and the account
        // number.
        assertEquals("", SPUser.getString(context, "email"));
        assertEquals("", SPUserPayment.getString(context, "accountNumber"));
        assertTrue(new DBHolder(context).GetAllHistory().isEmpty());
        assertEquals(InitialActivity.class.getName(), nextStarted(home).getComponent().getClassName());
    }
}
