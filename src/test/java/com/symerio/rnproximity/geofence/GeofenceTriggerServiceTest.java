/*
 * Tests GeofenceTriggerService on geofence events built the way Play services delivers them. It
 * runs after a sync has stored the triggers and after a fresh ProximityManager has been made. Each
 * event carries a transition and a list of marshalled Geofence parcels, and the service matches
 * each request id against the stored triggers. It shows a notification, calls the content callback
 * and stores an inbox entry. Most tests call onHandleIntent directly, with AsyncTask work forced
 * onto the calling thread, so that the thumbnail fetch finishes before the assertions.
 */
package com.symerio.rnproximity.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.location.Geofence;
import com.symerio.rnproximity.Sdk;
import com.symerio.rnproximity.core.ProximityManager;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTriggerServiceTest {

    @Rule
    public final Sdk.ApiServer server = new Sdk.ApiServer();
    private final Sdk.JsCallback callback = new Sdk.JsCallback();

    /**
     * Triggers synced, then a new process, as when Play services wakes the app for an event.
     */
    @Before
    public void syncAndRestart() throws Exception {
        // Registration stores the triggers and the notification defaults. The restart then
        // discards the in-memory state, so the service works only from storage.
        Sdk.registered();
        // The callback is set on the new instance, because the one held by Sdk.registered()'s
        // instance was discarded.
        Sdk.restart().setOnContentNotificationCallback(callback);
    }

    /**
     * A geofence event as Play services sends it.
     */
    private static Intent event(int transition, String... requestIds) {
        // Play services carries the geofences as a list of parcel byte arrays, so each Geofence is
        // marshalled on its own, and its Parcel is recycled once the bytes are taken.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String requestId : requestIds) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(requestId).setCircularRegion(-33.4372, -70.6506, 150)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build())
                    .writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // The extra keys are the ones GeofencingEvent reads from an intent, so the service parses
        // this intent as a real event.
        return new Intent(Sdk.app(), GeofenceTriggerService.class)
                .putExtra("gms_error_code", -1)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /**
     * Handles the event on this thread, the thumbnail fetch included.
     */
    private static void handle(Intent event) {
        // Every AsyncTask then runs at once on this thread, so the thumbnail is fetched before
        // onHandleIntent returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Calling onHandleIntent directly skips the IntentService worker thread that startCommand
        // would use.
        Robolectric.buildIntentService(GeofenceTriggerService.class).create().get().onHandleIntent(event);
        // Idling runs whatever the service posted to the main thread, such as posting the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int inboxSize() throws Exception {
        // Reads the raw inbox key; the default counts as zero entries when nothing has been
        // stored.
        return new JSONObject(Sdk.store().getString("notifications", "{\"notifications\": []}")).getJSONArray("notifications").length();
    }

    @Test
    public void enteringAGeofenceNotifiesCallsBackAndStores() throws Exception {
        // This test goes through startCommand and the service's own worker thread, so it has to
        // wait for the notification instead of idling once.
        Robolectric.buildIntentService(GeofenceTriggerService.class, event(Geofence.GEOFENCE_TRANSITION_ENTER, "geo-plaza"))
                .create().startCommand(0, 1);
        Sdk.waitFor(() -> !Sdk.notifications().isEmpty());

        Notification notification = Sdk.notifications().get(0);
        assertEquals("Plaza de Armas", shadowOf(notification).getContentTitle());
        assertEquals("The museum is two blocks away", shadowOf(notification).getContentText());
        // The default colour "#1E6FD9" is parsed with full alpha, giving 0xFF1E6FD9.
        assertEquals(0xFF1E6FD9, notification.color);
        // A large icon is set only when the content has a thumbnail, as the museum case without
        // one shows.
        assertNotNull(notification.getLargeIcon());
        assertEquals(Sdk.app().getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Tapping the notification opens the app's MainActivity.
        assertEquals("com.evvitix.sclmuseoba.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntents()[0].getComponent().getClassName());

        JSONObject entry = new JSONObject(((ReadableMap) callback.received.get(0)).getString("jsonNotification"));
        assertEquals("geo-plaza", entry.getJSONObject("geofence").getString("id"));
        assertEquals("content-plaza", entry.getJSONObject("content").getString("id"));
        assertEquals(1, inboxSize());
    }

    @Test
    public void otherTransitionsAndUnknownGeofencesAreIgnored() throws Exception {
        handle(event(Geofence.GEOFENCE_TRANSITION_EXIT, "geo-plaza"));
        // geo-museum is stored, but only its exit fires, as the next test shows; an enter for it
        // is ignored, just as exit is for geo-plaza.
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "geo-museum"));
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "geo-elsewhere"));

        assertTrue(Sdk.notifications().isEmpty());
        assertTrue(callback.received.isEmpty());
        assertEquals(0, inboxSize());

        // skipped, they don't hide the geofence after them in the same event
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "geo-elsewhere", "geo-museum", "geo-plaza"));
        // Within one event, the unknown and non-matching ids are skipped and geo-plaza still fires
        // once.
        assertEquals(1, Sdk.notifications().size());
        assertEquals(1, inboxSize());
    }

    @Test
    public void withoutThumbnailOrTextsTheDefaultsAreShown() throws Exception {
        handle(event(Geofence.GEOFENCE_TRANSITION_EXIT, "geo-museum"));

        Notification notification = Sdk.notifications().get(0);
        // With no texts of its own, the museum trigger's notification falls back to the defaults
        // set at registration.
        assertEquals("Museo", shadowOf(notification).getContentTitle());
        assertEquals("New contents nearby", shadowOf(notification).getContentText());
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void noNotificationWithoutADefaultTitleButTheEntryIsKept() throws Exception {
        // Setting the defaults on the current instance is visible to the service, which builds its
        // notification settings afresh.
        ProximityManager.getInstance(Sdk.app()).setDefaultNotificationSettings("", "", "");
        handle(event(Geofence.GEOFENCE_TRANSITION_ENTER, "geo-plaza"));

        assertTrue(Sdk.notifications().isEmpty());
        // Only the notification is dropped; the callback and the inbox entry still happen.
        assertEquals(1, callback.received.size());
        assertEquals(1, inboxSize());
    }
}
