/*
 * Checks start-up through the inherited AppTest helpers. A fresh launch of the splash screen must
 * hand over to InitialActivity showing LoginFragment, and every activity in the manifest must be
 * creatable from one shared set of string extras.
 */
package com.britevio.professional;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.britevio.professional.fragment.LoginFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void newInstallLandsOnTheLoginScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SplashActivity.class);
        SplashActivity splash = launch(SplashActivity.class, launcher);
        // Nothing has started at 2.9 s, and the next activity has started by 3.1 s, so the splash
        // delay must fall between these two points.
        idle(2900);
        assertEquals(null, nextStarted(splash));
        idle(200);
        Intent next = nextStarted(splash);
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        InitialActivity initial = launch(InitialActivity.class, next);
        assertTrue(initial.getFragmentManager().findFragmentById(R.id.fl_initial_main) instanceof LoginFragment);
    }

    @Test
    public void everyActivityOfTheManifestCanBeCreated() throws Exception {
        Bundle extras = new Bundle();
        // Every key gets the same value, "1.5", which reads both as text and as a number.
        for (String key : new String[]{"callduration", "CallDuration", "lastcall", "otSessionId", "rated", "title", "category", "calllog"}) {
            extras.putString(key, "1.5");
        }
        ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // This count ties the test to ten declared activities, so adding or removing one means
        // changing it.
        assertEquals(10, activities.length);
        for (ActivityInfo info : activities) {
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            assertNotNull(info.name, launch(type, new Intent(context, type).putExtras(extras)));
        }
    }
}
