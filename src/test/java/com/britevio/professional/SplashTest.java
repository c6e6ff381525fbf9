/*
 * Checks what SplashActivity does at start-up with the test backend: log in again with a saved
 * login and refill SPUser and SPUserPayment, hand over to a call waiting on the backend, clear
 * saved data when the login is refused, and route on the saved professionalId when there is no
 * network. Each test launches with splash() and names the next started activity through started().
 */
package com.britevio.professional;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.SPUserPayment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashTest extends AppTest {

    private SplashActivity splash() {
        return launch(SplashActivity.class, new Intent(context, SplashActivity.class));
    }

    /**
     * Throws NullPointerException when the intent is null, so use it only where an activity must
     * have started.
     */
    private static String started(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void savedLoginIsAuthenticatedAndStoredThenHomeAfterThreeSeconds() throws Exception {
        signedIn("pat@example.com", "secret1");
        assertOverHttps(this::splash);
        SplashActivity splash = splash();
        // Awaiting professionalId makes sure the login answer was stored before the other keys are
        // read.
        await(() -> !SPUser.getString(context, "professionalId").isEmpty());
        assertEquals("V", SPUser.getString(context, "isActivated"));
        assertEquals("[\"PLUMB\"]", SPUser.getString(context, "prof_cat"));
        assertEquals("12345678", SPUserPayment.getString(context, "accountNumber"));
        // HomeActivity must not start early: nothing after 2900 ms, HomeActivity after another 200
        // ms.
        idle(2900);
        assertNull(nextStarted(splash));
        idle(200);
        assertEquals(HomeActivity.class.getName(), started(nextStarted(splash)));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void waitingCallOpensTheIncomingCallScreen() throws Exception {
        signedIn("pat@example.com", "secret1");
        // Puts the professional online and has the backend hold a call request for PLUMB.
        post("/mobileapp/apis/professional/account/GoOnlineOffline", new JSONObject()
                .put("email", "pat@example.com").put("password", "secret1").put("onlineFlag", "Y"));
        backend.requestCall("Cam", "PLUMB");
        IncommingCallActivity.activity = null;
        SplashActivity splash = splash();
        await(splash::isFinishing);
        Intent call = nextStarted(splash);
        assertEquals(IncommingCallActivity.class.getName(), started(call));
        // The call intent carries the category code and a session id whose only fixed part is the
        // CS prefix.
        assertEquals("PLUMB", call.getStringExtra("CATEGORYCODE"));
        assertTrue(call.getStringExtra("CALLSESSIONID").startsWith("CS"));
    }

    @Test
    public void refusedLoginClearsTheSavedData() throws Exception {
        signedIn("pat@example.com", "secret1");
        // A wrong saved password plus leftover ids make the clearing visible: every key must end
        // empty.
        SPUser.setString(context, "o_pass", "wrong");
        SPUser.setString(context, "professionalId", "PRO1");
        SPUserPayment.setString(context, "accountNumber", "12345678");
        SplashActivity splash = splash();
        await(splash::isFinishing);
        assertEquals(InitialActivity.class.getName(), started(nextStarted(splash)));
        assertEquals("Invalid email or password", lastToast());
        assertEquals("", SPUser.getString(context, "email"));
        assertEquals("", SPUser.getString(context, "professionalId"));
        assertEquals("", SPUserPayment.getString(context, "accountNumber"));
    }

    @Test
    public void offlineRoutesOnTheSavedProfessionalId() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the splash decides from stored data.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SPUser.setString(context, "email", "pat@example.com");
        SplashActivity splash = splash();
        // An email alone leads to InitialActivity; once PRO1 is saved the splash goes to
        // HomeActivity and keeps the email.
        assertEquals(InitialActivity.class.getName(), started(nextStarted(splash)));
        SPUser.setString(context, "professionalId", "PRO1");
        splash = splash();
        assertEquals(HomeActivity.class.getName(), started(nextStarted(splash)));
        assertEquals("pat@example.com", SPUser.getString(context, "email"));
    }
}
