/*
 * Runs the app's start as one walkthrough that prints and asserts nothing. It first launches the
 * launcher activity and prints its text. It then sets credentials and notification defaults on the
 * shared ProximityManager and registers a listener, blocking on a latch until the promise settles.
 * Next it calls syncTriggers and polls the shadow AlarmManager for the alarm that the first sync's
 * answer sets. Last, it prints what that sync left behind: the stored geofence triggers, the
 * extras of the beacon service it started, and the inbox.
 */
package com.evvitix.sclmuseoba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.symerio.rnproximity.core.ProximityManager;
import com.symerio.rnproximity.geofence.GeofenceManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The app's start (README): Android, here Robolectric, launches the activity of the manifest's
 * launcher entry; then the proximity SDK is driven as the app's JS side drives it, against the
 * listener API that the setting proximity.listenerApi names.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Sdk.ApiServer builds the server with APP_CODE + ":" + APP_KEY as the accepted pair, so
     * changing either constant changes both the client and the server side.
     */
    public static final String APP_CODE = "museum-app";
    public static final String APP_KEY = "secret-key";

    /**
     * Returns what the launched activity's root view shows.
     */
    public static String launch() throws ClassNotFoundException {
        // getLaunchIntentForPackage resolves the manifest's launcher entry and returns null when
        // there is none; the next statement would then throw a NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evvitix.sclmuseoba");
        // The class is loaded from the name the launcher intent resolves to, so the test follows
        // the manifest instead of naming an activity. setup() drives the activity through create,
        // start, resume and visible, so its view exists before it is read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // android.R.id.content is the frame that holds the view set by setContentView; its first
        // child is cast to TextView, and any other view type throws ClassCastException.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        System.out.println("MainActivity shows the component: " + launch());

        Application app = RuntimeEnvironment.getApplication();
        // getInstance returns the process-wide instance; Sdk.restart clears its mInstance field to
        // make a fresh one.
        ProximityManager proximity = ProximityManager.getInstance(app);
        proximity.setApplicationCredentials(APP_CODE, APP_KEY);
        proximity.setDefaultNotificationSettings("Museo", "New contents nearby", "1E6FD9");

        // A count of one lets either resolve or reject release the await below.
        final CountDownLatch settled = new CountDownLatch(1);
        proximity.registerListener("11111111-1", "Ana", "ana@example.com",
                "{\"gender\": \"f\", \"birthdate\": \"1990-04-01\", \"country\": \"CL\"}", new Promise() {
                    @Override
                    public void resolve(Object value) {
                        System.out.println("registerListener resolved: " + value);
                        settled.countDown();
                    }

                    @Override
                    public void reject(String code, String message) {
                        System.out.println("registerListener rejected: " + code + " (" + message + ")");
                        settled.countDown();
                    }
                });
        // The boolean result of await is ignored, so if nothing settles within 10 seconds the
        // walkthrough simply carries on with an unregistered listener.
        settled.await(10, TimeUnit.SECONDS);
        System.out.println("listener account: " + proximity.getListenerAccount());

        // Registration has just started a sync, so this one is skipped as too soon.
        proximity.syncTriggers();
        // The shadow records every alarm set through AlarmManager, so the next sync's alarm can be
        // inspected without waiting for it to fire.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Polls up to 100 times at 100 ms, about 10 seconds, because the alarm is only set once
        // the asynchronous sync answer arrives.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(100);
        if (alarms.peekNextScheduledAlarm() != null) {
            // The delay is shown in whole minutes: an alarm 1,800,000 ms ahead gives 1,800,000 /
            // 60000.0 = 30.0, which rounds to 30.
            System.out.println("next sync in " + Math.round((alarms.peekNextScheduledAlarm().getTriggerAtMs()
                    - System.currentTimeMillis()) / 60000.0) + " minutes");
        }
        // This is the same preferences file that Sdk.store() reads; "none" is printed when the
        // sync stored no triggers.
        System.out.println("synced geofence triggers: " + app.getSharedPreferences("com.symerio.rnproximity.data",
                Context.MODE_PRIVATE).getString(GeofenceManager.KEY_GEOFENCE_TRIGGERS, "none"));
        // getNextStartedService returns the oldest recorded startService intent, or null if there
        // is none, and removes it from the shadow's queue.
        Intent beacons = shadowOf(app).getNextStartedService();
        if (beacons != null) {
            System.out.println("started " + beacons.getComponent().getClassName() + " with beacons "
                    + beacons.getStringExtra("beaconsFromServer") + " in regions "
                    + beacons.getStringExtra("beaconsRegionsFromServer"));
        }
        System.out.println("notification inbox: " + proximity.getNotifications());
    }
}
