package com.symerio.rnproximity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.evvitix.sclmuseoba.Start;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.symerio.rnproximity.core.ProximityManager;
import com.symerio.rnproximity.geofence.GeofenceManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import listenerapi.ListenerApiServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the SDK's tests share: the stand-in listener API, a process start, the JS side's promise.
 */
public final class Sdk {

    public static final String EXTRA_DATA = "{\"gender\": \"f\", \"birthdate\": \"1990-04-01\", \"country\": \"CL\"}";

    /**
     * The stand-in listener API during a test; Play services' handler thread, which outlives a
     * test, is idled after it so that its work doesn't reach the next one.
     */
    public static class ApiServer extends ExternalResource {
        private ListenerApiServer server;

        @Override
        protected void before() throws Exception {
            server = new ListenerApiServer(Integer.getInteger("proximity.port"), Paths.get("stubs/data"),
                    Start.APP_CODE + ":" + Start.APP_KEY);
        }

        @Override
        protected void after() {
            stop();
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }

        public void stop() {
            server.stop();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences store() {
        return app().getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
    }

    /**
     * A new process: the SDK's singletons are made again, from what is stored.
     */
    public static ProximityManager restart() throws Exception {
        for (Class<?> singleton : new Class<?>[]{ProximityManager.class, GeofenceManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return ProximityManager.getInstance(app());
    }

    /**
     * Credentials and default notification settings set, the listener registered and its first
     * sync answered.
     */
    public static ProximityManager registered() throws Exception {
        ProximityManager proximity = restart();
        proximity.setApplicationCredentials(Start.APP_CODE, Start.APP_KEY);
        proximity.setDefaultNotificationSettings("Museo", "New contents nearby", "#1E6FD9");
        JsPromise promise = new JsPromise();
        proximity.registerListener("11111111-1", "Ana", "ana@example.com", EXTRA_DATA, promise);
        promise.await();
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        return proximity;
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    public static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * A promise as the JS side holds it.
     */
    public static class JsPromise implements Promise {
        private final CountDownLatch settled = new CountDownLatch(1);
        public volatile Object value;
        public volatile String code;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled.countDown();
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            settled.countDown();
        }

        public JsPromise await() throws InterruptedException {
            assertTrue(settled.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * A callback as the JS side hands it: React Native lets native code invoke it once.
     */
    public static class JsCallback implements Callback {
        public final List<Object> received = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            if (!received.isEmpty()) throw new RuntimeException("Illegal callback invocation from native module");
            received.add(args[0]);
        }
    }
}
