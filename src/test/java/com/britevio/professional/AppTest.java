/*
 * Base class for Robolectric app tests. Before each test it starts an in-process BackendServer,
 * routes every app request there through the VideoHttpClient.BACKEND property, pins the time zone
 * and gives media a fixed duration; afterwards it undoes all three and stops the server. Helpers
 * run the main looper (idle, await, settle), seed accounts by posting straight to the backend and
 * wait for the app's own authenticate answer. Other helpers reach into HomeActivity's fragment
 * area.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.britevio.professional.util.SPUser;
import com.britevio.professional.util.VideoHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts the backend replacement and points the app at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;
    protected Context context;
    /**
     * Captured when the test instance is built, before startBackend changes the default, so
     * stopBackend can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void startBackend() {
        backend = BackendServer.start();
        // From here on, VideoHttpClient.send replaces the origin of every app URL with this
        // server's.
        System.setProperty(VideoHttpClient.BACKEND, backend.url());
        context = RuntimeEnvironment.getApplication();
        // The mobile number is formatted by the time zone: the tests run in the United States'.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // Every media source reports a 1000 ms length and no preparation delay; CallFlow replaces
        // this provider.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopBackend() {
        // Cleared so later code in the same JVM does not reach a stopped server.
        System.clearProperty(VideoHttpClient.BACKEND);
        TimeZone.setDefault(zone);
        backend.stop();
    }

    /** Runs the main looper (and its clock) for ms milliseconds. */
    protected static void idle(long ms) {
        // Moves the looper's clock forward, so postDelayed tasks due within ms run, in time order.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, without moving its clock, until the condition holds (5 s at most). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because worker threads that post results run in real time, which
        // the looper's clock cannot hurry.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs the tasks already queued, including answers posted by worker threads, before
            // the condition is checked.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // Fails the test after 5 s instead of hanging.
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            // Gives worker threads real time to progress between passes.
            Thread.sleep(10);
        }
    }

    /** Waits for every backend answer to arrive, that is until the looper stays empty a while. */
    protected static void settle() throws InterruptedException {
        // Needs 15 idle passes in a row, about 150 ms. Any queued task resets the count, so idle,
        // idle, busy starts again from 0.
        for (int quiet = 0; quiet < 15; ) {
            ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
            // Idleness is read before the queue runs, so a task posted during the last sleep
            // resets the count.
            quiet = looper.isIdle() ? quiet + 1 : 0;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    protected interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with the URLs in the code, each request sent to the backend as its proxy (a
     * plain HTTP request reaches it, a TLS one does not), and checks that every request was https.
     */
    protected void assertOverHttps(Step action) throws Exception {
        // Synchronized, because select runs on the app's HTTP worker threads.
        List<URI> seen = Collections.synchronizedList(new ArrayList<>());
        URI server = URI.create(backend.url());
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                seen.add(uri);
                // Every request is recorded first, then sent through the backend as an HTTP proxy,
                // whatever its scheme.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHost(), server.getPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Cleared so send uses the URLs exactly as written in the code and the selector sees them.
        System.clearProperty(VideoHttpClient.BACKEND);
        try {
            action.run();
            // Waits for at least one request, then lets the step's other requests finish before
            // the check.
            await(() -> !seen.isEmpty());
            settle();
        } finally {
            // Restored in finally, so a failing step still leaves the usual routing for cleanup
            // and later code.
            System.setProperty(VideoHttpClient.BACKEND, backend.url());
            ProxySelector.setDefault(system);
        }
        for (URI address : seen) {
            // Each URI is the failure message, so an assertion names the plain address.
            assertEquals(address.toString(), "https", address.getScheme());
        }
    }

    /** The next activity that the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so a second call gives the following start or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String lastToast() {
        // Text of the most recent toast, or null when none was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Posts a body to a backend endpoint, as another party would, and returns the answer. */
    protected JSONObject post(String path, JSONObject body) throws Exception {
        // Bypasses the app's client; writing to the output stream makes HttpURLConnection send a
        // POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // A status of 400 or more throws here and fails the test.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes next return the whole answer as one token; an empty answer
            // throws.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /**
     * Path prefix shared by the professional account endpoints.
     */
    protected static final String ACCOUNT = "/mobileapp/apis/professional/account/";

    protected static JSONObject login(String email, String password) throws Exception {
        // Base body of every account call; put returns the same object, so callers chain extra
        // fields onto it.
        return new JSONObject().put("email", email).put("password", password);
    }

    protected JSONObject authenticate(String email, String password) throws Exception {
        return post(ACCOUNT + "authenticate", login(email, password));
    }

    /** Registers a professional (not activated, payment not verified) and saves the login as the app does. */
    protected void registered(String email, String password) throws Exception {
        JSONObject register = login(email, password)
                .put("firstName", "Pat").put("lastName", "Lee").put("address", "1 Main St").put("city", "Austin")
                .put("zipcode", "73301").put("mobileNumber", "+15551234567").put("state", "TX")
                .put("token", "t").put("deviceType", "ANDROID")
                .put("professionalCategories", new org.json.JSONArray().put(new JSONObject().put("categoryCode", "PLUMB")));
        post(ACCOUNT + "RegisterAccount", register);
        // Written to SPUser directly, as the app stores them, without any server call.
        SPUser.setString(context, "email", email);
        SPUser.setString(context, "o_pass", password);
    }

    /**
     * Registers an activated professional with verified payment through the backend, and saves
     * the login as the app does after signing in (email and o_pass).
     */
    protected void signedIn(String email, String password) throws Exception {
        registered(email, password);
        // The code is read back from the backend's own record for this email. The answers of both
        // posts are not checked here.
        post(ACCOUNT + "ActivateAccount", login(email, password)
                .put("phoneVerification", new JSONObject().put("verificationCode", backend.activationCode(email))));
        post(ACCOUNT + "VerifyPayment", login(email, password)
                .put("paymentDetails", new JSONObject().put("accountNumber", "12345678").put("routingNumber", "021000021")));
    }

    /** Runs the action, then waits until the authenticate answer that it causes is stored. */
    protected <T> T authenticating(Callable<T> action) throws Exception {
        // Emptied first, so the wait below cannot pass on an id left by an earlier sign-in.
        SPUser.setString(context, "professionalId", "");
        T result = action.call();
        // Ends once the app writes a non-empty professionalId, with a 5 s limit from await.
        await(() -> !SPUser.getString(context, "professionalId").isEmpty());
        return result;
    }

    protected HomeActivity home() throws Exception {
        // Launching Home is what sends authenticate; the wait makes sure its answer is stored
        // before the test goes on.
        return authenticating(() -> launch(HomeActivity.class, new Intent(context, HomeActivity.class)));
    }

    /** The fragment shown in HomeActivity's content area. */
    protected static Fragment shown(Activity home) {
        return home.getFragmentManager().findFragmentById(R.id.fl_home_fragment_area);
    }

    /** A view of the shown fragment. */
    protected static <V extends View> V find(Activity home, int id) {
        // Throws NullPointerException when no fragment, or no fragment view, is shown yet.
        return shown(home).getView().findViewById(id);
    }

    /** Clicks a side-menu item and waits for its screen. */
    protected static Fragment open(Activity home, int item, Class<? extends Fragment> screen) throws Exception {
        home.findViewById(item).performClick();
        // The fragment may change only after queued work runs, so the looper runs until a screen
        // of the expected type is shown.
        await(() -> screen.isInstance(shown(home)));
        return shown(home);
    }

    protected static void type(Activity home, int id, String text) {
        ((TextView) find(home, id)).setText(text);
    }

    protected static String text(Activity home, int id) {
        return ((TextView) find(home, id)).getText().toString();
    }
}
