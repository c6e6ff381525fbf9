/*
 * Runs the app's start-up path once from the launcher intent against the test backend. The backend
 * URL is placed in the system property named by VideoHttpClient.BACKEND before any activity is
 * built, and finally stops the backend even when a step fails. Each started activity is built in
 * turn until one starts nothing within settle's limit; that last one is described and drawn.
 */
package com.britevio.professional;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.britevio.professional.util.VideoHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the phone's part in Robolectric. It starts the backend replacement, points the
 * app at it, launches SplashActivity from the launcher, follows the activities it starts, prints
 * the screen that shows and writes a screenshot of it to target/start-screen.png.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start();
        // Set before the first activity is built, since the splash may send requests as soon as it
        // starts.
        System.setProperty(VideoHttpClient.BACKEND, backend.url());
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
            Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            // Each started intent becomes a fresh activity of the named class; the loop ends when
            // settle returns null.
            for (Intent next; (next = settle(screen)) != null; ) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            StringBuilder fragments = new StringBuilder();
            // Only these two fragment containers are looked up; a screen using neither prints just
            // its activity name.
            for (int id : new int[]{R.id.fl_initial_main, R.id.fl_home_fragment_area}) {
                Fragment fragment = screen.getFragmentManager().findFragmentById(id);
                if (fragment != null) {
                    fragments.append(' ').append(fragment.getClass().getSimpleName());
                }
            }
            System.out.println("Showing: " + screen.getClass().getSimpleName() + (fragments.length() > 0 ? " with" + fragments : ""));
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and GraphicsMode NATIVE makes draw
            // produce real pixels; a zero size makes createBitmap throw IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative path, so the file lands under target in the working directory; PNG ignores
            // the quality of 100.
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /** Lets the screen run (timers and backend answers) and returns the activity it starts, if any. */
    private static Intent settle(Activity screen) throws InterruptedException {
        // Up to 50 rounds of 100 ms looper time plus a 20 ms real sleep, about 5 s of simulated
        // and 1 s of wall time, returning as soon as an activity starts; the real sleep lets
        // answers from other threads be posted before the next idle.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
