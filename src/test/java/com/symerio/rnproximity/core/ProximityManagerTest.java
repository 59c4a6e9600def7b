/*
 * Tests ProximityManager's public calls against the listener API server that the rule runs.
 * Sdk.restart() gives each scenario a fresh manager, built from whatever is in the shared
 * preferences file. Sdk.registered() runs credentials, registration and the first sync. Results
 * are read where the manager leaves them: stored geofence triggers, the intent that started the
 * beacon service, the AlarmManager's next alarm, the inbox JSON, and the values handed to promises
 * and callbacks. Push handling is driven with maps shaped like the remote-notification payload.
 */
package com.symerio.rnproximity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvitix.sclmuseoba.Start;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.symerio.rnproximity.Sdk;
import com.symerio.rnproximity.beacon.BeaconService;
import com.symerio.rnproximity.geofence.GeofenceManager;
import com.symerio.rnproximity.receiver.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ProximityManagerTest {

    @Rule
    public final Sdk.ApiServer server = new Sdk.ApiServer();

    private static JSONArray storedGeofenceTriggers() throws Exception {
        // The default "[]" makes a missing key read as zero triggers, which the credentials test
        // relies on after removing the key.
        return new JSONArray(Sdk.store().getString(GeofenceManager.KEY_GEOFENCE_TRIGGERS, "[]"));
    }

    private static JSONObject inbox(ProximityManager proximity) throws Exception {
        return new JSONObject(proximity.getNotifications());
    }

    @Test
    public void credentialsAuthorizeTheListenerApiCalls() throws Exception {
        ProximityManager proximity = Sdk.registered();
        // Two triggers come back from a sync made with the right key; the key is then removed so
        // that a later sync has to write it again for it to reappear.
        assertEquals(2, storedGeofenceTriggers().length());

        Sdk.store().edit().remove(GeofenceManager.KEY_GEOFENCE_TRIGGERS).commit();
        proximity = Sdk.restart();
        proximity.setApplicationCredentials(Start.APP_CODE, "another-key");
        proximity.syncTriggers();
        Sdk.waitFor(() -> Sdk.alarms().peekNextScheduledAlarm() != null);
        // The sync with the wrong key finished, as its alarm shows, yet no triggers were stored,
        // so the server refused the credentials.
        assertEquals(0, storedGeofenceTriggers().length());
    }

    @Test
    public void registerListenerStoresTheAccountAndResolvesSuccess() throws Exception {
        ProximityManager proximity = Sdk.restart();
        proximity.setApplicationCredentials(Start.APP_CODE, Start.APP_KEY);
        Sdk.JsPromise promise = new Sdk.JsPromise();
        proximity.registerListener("11111111-1", "Ana", "ana@example.com",
                "{\"gender\": \"f\", \"birthdate\": \"1990\", \"country\": \"CL\", \"commune\": \"Santiago\"}", promise);

        assertTrue(((ReadableMap) promise.await().value).getBoolean("success"));
        assertTrue(proximity.isListenerRegistered());
        JSONObject account = proximity.getListenerAccount();
        assertEquals("Ana", account.getString("name"));
        assertEquals("ana@example.com", account.getString("email"));
        // The stored account carries a device id that is not empty, although the test never
        // supplied one.
        assertFalse(account.getJSONObject("device").getString("id").isEmpty());
    }

    @Test
    public void registerListenerRejections() throws Exception {
        ProximityManager proximity = Sdk.restart();
        Sdk.JsPromise promise = new Sdk.JsPromise();
        // Without credentials, registration is rejected before any request is made.
        proximity.registerListener("1", "Ana", "ana@example.com", Sdk.EXTRA_DATA, promise);
        assertEquals("NOT_INITIALIZED", promise.await().code);

        proximity.setApplicationCredentials(Start.APP_CODE, Start.APP_KEY);
        promise = new Sdk.JsPromise();
        // Extra data with only a gender is rejected as invalid data, so the required fields are
        // checked before the request.
        proximity.registerListener("1", "Ana", "ana@example.com", "{\"gender\": \"f\"}", promise);
        assertEquals("REQUEST_INVALID_DATA", promise.await().code);

        proximity.setApplicationCredentials(Start.APP_CODE, "another-key");
        promise = new Sdk.JsPromise();
        proximity.registerListener("1", "Ana", "ana@example.com", Sdk.EXTRA_DATA, promise);
        // A wrong key and an unreachable server both surface as REQUEST_RESPONSE_ERROR, so the
        // promise does not tell them apart.
        assertEquals("REQUEST_RESPONSE_ERROR", promise.await().code);

        server.stop();
        promise = new Sdk.JsPromise();
        proximity.registerListener("1", "Ana", "ana@example.com", Sdk.EXTRA_DATA, promise);
        assertEquals("REQUEST_RESPONSE_ERROR", promise.await().code);
        // None of the four failures leaves a listener registered.
        assertFalse(proximity.isListenerRegistered());
    }

    @Test
    public void syncHandsTriggersOnAndSetsTheNextSyncHalfAnHourOn() throws Exception {
        Sdk.registered();

        JSONArray geofences = storedGeofenceTriggers();
        // The triggers are stored in the order the server lists them, plaza then museum.
        assertEquals("geo-plaza", geofences.getJSONObject(0).getJSONObject("geofence").getString("id"));
        assertEquals("geo-museum", geofences.getJSONObject(1).getJSONObject("geofence").getString("id"));

        Intent beacons = shadowOf(Sdk.app()).getNextStartedService();
        assertEquals(BeaconService.class.getName(), beacons.getComponent().getClassName());
        assertEquals(2, new JSONArray(beacons.getStringExtra("beaconsFromServer")).length());
        // Both sides go through JSONArray.toString(), so whitespace in the extra does not affect
        // the comparison.
        assertEquals(new JSONArray("[\"b9407f30-f5f8-466e-aff9-25556b57fe6d\", \"e2c56db5-dffb-48d2-b060-d0f5a71096e0\"]").toString(),
                new JSONArray(beacons.getStringExtra("beaconsRegionsFromServer")).toString());

        ShadowAlarmManager.ScheduledAlarm alarm = Sdk.alarms().peekNextScheduledAlarm();
        // The delay is compared in whole seconds: an alarm 1,799,960 ms ahead gives 1799.96, which
        // rounds to 1800 = 30 * 60.
        assertEquals(30 * 60, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0));
        // The alarm's PendingIntent targets AlarmReceiver, so when the alarm fires that receiver
        // starts the next sync.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // a sync that fails sets the next one too
        server.stop();
        Sdk.restart().syncTriggers();
        Sdk.waitFor(() -> Sdk.alarms().peekNextScheduledAlarm() != null);
    }

    @Test
    public void syncIsSkippedBeforeSetUpAndWithinFiveMinutesOfTheLast() throws Exception {
        ProximityManager proximity = Sdk.restart();
        // The first call has no credentials and the second has credentials but no registered
        // listener; neither starts the beacon service.
        proximity.syncTriggers();
        proximity.setApplicationCredentials(Start.APP_CODE, Start.APP_KEY);
        proximity.syncTriggers();
        assertNull(shadowOf(Sdk.app()).getNextStartedService());

        proximity = Sdk.registered();
        proximity.syncTriggers();
        // a sync that runs drops the pending alarm until its answer sets the next one
        assertNotNull(Sdk.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void inboxKeepsNewestTimestampReadTimeAndDeletes() throws Exception {
        ProximityManager proximity = Sdk.restart();
        // A fresh store still yields an inbox object with an empty notifications array, not an
        // error.
        assertEquals(0, inbox(proximity).getJSONArray("notifications").length());

        proximity.setNotifications("{\"ts\": 1500, \"title\": \"Hall\"}");
        proximity.setNotifications("{\"ts\": 900, \"title\": \"Garden\"}");
        // An entry without ts is not stored, so three calls leave two entries.
        proximity.setNotifications("{\"title\": \"Undated\"}");
        JSONObject inbox = inbox(proximity);
        assertEquals(2, inbox.getJSONArray("notifications").length());
        // last is the highest ts stored, 1500, even though the entry with 900 was added after it.
        assertEquals(1500, inbox.getLong("last"));

        long before = System.currentTimeMillis();
        proximity.markNotificationsRead();
        // Reading stamps the current time in milliseconds, so it is at least the time taken just
        // before the call.
        assertTrue(inbox(proximity).getLong("read") >= before);

        // Entries are deleted by their ts, passed as a string; deleting "1500" removes Hall and
        // leaves Garden.
        proximity.deleteNotifications("1500");
        JSONArray left = inbox(proximity).getJSONArray("notifications");
        assertEquals(1, left.length());
        assertEquals("Garden", left.getJSONObject(0).getString("title"));

        Sdk.store().edit().clear().commit();
        // With the store cleared under the same instance, a new entry is stored again and last is
        // taken from it.
        proximity.setNotifications("{\"ts\": 1500, \"title\": \"Hall\"}");
        assertEquals("Hall", inbox(proximity).getJSONArray("notifications").getJSONObject(0).getString("title"));
        assertEquals(1500, inbox(proximity).getLong("last"));
    }

    /**
     * Builds a remote-notification map: the service name, ts as a string, the content as a JSON
     * string, and the push's own fields in a nested fcm map.
     */
    private static WritableMap push(String service, WritableMap fcm) {
        WritableMap push = Arguments.createMap();
        push.putString("service", service);
        push.putString("ts", "1700000000000");
        push.putString("content", "{\"id\": \"content-hall\", \"name\": \"Main hall\", \"description\": \"Colonial paintings\"}");
        push.putMap("fcm", fcm);
        return push;
    }

    @Test
    public void proximityPushIsStoredAndPassedToTheCallback() throws Exception {
        ProximityManager proximity = Sdk.restart();
        Sdk.JsCallback callback = new Sdk.JsCallback();
        proximity.setOnContentNotificationCallback(callback);
        WritableMap fcm = Arguments.createMap();
        fcm.putString("title", "Tonight");
        fcm.putString("body", "Open until 22:00");

        proximity.handleRemoteNotificationReceived(push("proximity", fcm));
        // The same push is handled twice. JsCallback keeps the first invocation and throws on any
        // later one, while the inbox ends up with both entries.
        proximity.handleRemoteNotificationReceived(push("proximity", fcm));

        JSONObject notification = new JSONObject(((ReadableMap) callback.received.get(0)).getString("jsonNotification"));
        assertEquals("Tonight", notification.getJSONObject("push").getString("title"));
        assertEquals("Open until 22:00", notification.getJSONObject("push").getString("body"));
        assertEquals("content-hall", notification.getJSONObject("content").getString("id"));
        // The entry stored first is the same JSON that the callback received.
        assertEquals(notification.toString(), inbox(proximity).getJSONArray("notifications").get(0).toString());
        assertEquals(2, inbox(proximity).getJSONArray("notifications").length());
    }

    @Test
    public void pushFromTheTrayOrWithoutTitleOrOfAnotherService() throws Exception {
        ProximityManager proximity = Sdk.restart();
        Sdk.JsCallback callback = new Sdk.JsCallback();
        proximity.setOnContentNotificationCallback(callback);

        WritableMap fromTray = push("proximity", Arguments.createMap());
        fromTray.putBoolean("opened_from_tray", true);
        // A push opened from the tray is stored but does not reach the callback.
        proximity.handleRemoteNotificationReceived(fromTray);
        assertTrue(callback.received.isEmpty());
        JSONObject stored = inbox(proximity).getJSONArray("notifications").getJSONObject(0).getJSONObject("push");
        // With an empty fcm map, the stored push's title and body are taken from the content's
        // name and description.
        assertEquals("Main hall", stored.getString("title"));
        assertEquals("Colonial paintings", stored.getString("body"));

        // A push for any service other than proximity is neither stored nor passed on.
        proximity.handleRemoteNotificationReceived(push("chat", Arguments.createMap()));
        assertEquals(1, inbox(proximity).getJSONArray("notifications").length());
        assertTrue(callback.received.isEmpty());
    }
}
