/*
 * Exercises BeaconService as the trigger sync starts it, against a registered listener and its
 * synced beacon triggers. A receiver registered before each test turns every BROADCAST_ACTION
 * broadcast into one line of "id proximity" pairs in updates. The app's process is reported as
 * running in the background unless a test sets it otherwise. Sightings are pushed through
 * BeaconManager.seen, and the main looper is then idled so that the service's posted work finishes
 * before the assertions. The tests then check notifications, which updates get sent, and how
 * regions are replaced or restored from storage.
 */
package com.symerio.rnproximity.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;
import com.symerio.rnproximity.Sdk;
import com.symerio.rnproximity.core.ProximityContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private static final UUID HALL_UUID = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");
    private static final UUID GARDEN_UUID = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");

    /**
     * Starts the listener API server before each test and stops it after; Sdk.registered() needs
     * it for registration and the first sync.
     */
    @Rule
    public final Sdk.ApiServer server = new Sdk.ApiServer();
    /**
     * One entry per received broadcast, in arrival order; an entry joins that broadcast's contents
     * with ", ".
     */
    private final List<String> updates = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // The receiver is registered on the application context, so it also hears broadcasts from
        // a second service instance, as the restart test relies on.
        Sdk.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // marshalled, as Android hands a broadcast over
                Parcel parcel = Parcel.obtain();
                // Writing the intent to a Parcel and reading it back makes ProximityContent go
                // through its own parceling, as in a broadcast between processes; without this the
                // receiver would only see the same objects in memory.
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent received = Intent.CREATOR.createFromParcel(parcel);
                // The extras are unmarshalled lazily with this class loader, and without it
                // ProximityContent could not be found when the list extra is read.
                received.setExtrasClassLoader(ProximityContent.class.getClassLoader());
                List<String> contents = new ArrayList<>();
                for (ProximityContent content : received.<ProximityContent>getParcelableArrayListExtra("beacons")) {
                    assertNotNull(content.getContent());
                    contents.add(content.getId() + " " + content.getContentProximity());
                }
                updates.add(String.join(", ", contents));
            }
        }, new IntentFilter(BeaconService.BROADCAST_ACTION));
        // Background is the default because the foreground test expects no notification and no
        // broadcast.
        appInForeground(false);
    }

    private static void appInForeground(boolean foreground) {
        // The package name must match the app's, so that the service finds this entry when it
        // checks whether the app is in the foreground.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("com.evvitix.sclmuseoba", 1, null);
        app.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) Sdk.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
    }

    /**
     * Started as the trigger sync starts it.
     */
    private static void startFromSync() throws Exception {
        Sdk.registered();
        // The intent is the one that the sync in Sdk.registered() handed to startService, so it
        // carries beaconsFromServer and beaconsRegionsFromServer exactly as synced.
        Robolectric.buildService(BeaconService.class, shadowOf(Sdk.app()).getNextStartedService()).create().startCommand(0, 1);
    }

    private static void seen(Beacon... beacons) {
        BeaconManager.seen(Sdk.app(), beacons);
        // Idling runs the callbacks the service posted for this sighting, so updates and
        // notifications are complete before the next call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteringARegionNotifiesAndRangedContentsAreBroadcast() throws Exception {
        startFromSync();

        seen(new Beacon(HALL_UUID, 1, 1, -65, -59));

        assertEquals(1, Sdk.notifications().size());
        // The title asserted here is not the default "Museo" set at registration, so it comes from
        // the service or from the synced content.
        assertEquals("Nuevo Contenidos cerca suyo", shadowOf(Sdk.notifications().get(0)).getContentTitle());
        assertEquals(Collections.singletonList("content-hall near"), updates);
    }

    @Test
    public void inTheForegroundOrForOtherBeaconsNothingIsNotifiedOrSent() throws Exception {
        appInForeground(true);
        startFromSync();

        // Minor 2 differs from the minor-1 hall beacon of the other tests, and the process is in
        // the foreground; both conditions are set in this one test.
        seen(new Beacon(HALL_UUID, 1, 2, -65, -59));

        assertTrue(Sdk.notifications().isEmpty());
        assertTrue(updates.isEmpty());
    }

    @Test
    public void onlyChangedSetsOrProximitiesAreSentUntilTheRegionIsLeft() throws Exception {
        startFromSync();

        seen(new Beacon(HALL_UUID, 1, 1, -65, -59));
        // This sighting changes only the fourth argument by one and still maps to near, so no
        // update is added; only a change in the set of contents or in a proximity is broadcast.
        seen(new Beacon(HALL_UUID, 1, 1, -64, -59));
        seen(new Beacon(HALL_UUID, 1, 1, -50, -59));
        seen(new Beacon(HALL_UUID, 1, 1, 0, -59));
        // An empty sighting adds nothing to updates, although the test name treats it as the point
        // where the region is left.
        seen();
        // After leaving the hall, a garden sighting is reported again from scratch, here as far:
        // six sightings give four updates.
        seen(new Beacon(GARDEN_UUID, 2, 7, -95, -74));

        assertEquals(Arrays.asList("content-hall near", "content-hall immediate", "content-hall unknown",
                "content-garden far"), updates);
    }

    @Test
    public void aNewStartReplacesTheRegionsAndPassesOverMalformedEntries() throws Exception {
        Sdk.registered();
        Intent sync = shadowOf(Sdk.app()).getNextStartedService();
        BeaconService service = Robolectric.buildService(BeaconService.class, sync).create().startCommand(0, 1).get();
        // Appends an entry whose identifier has only one number after the UUID, and passes a
        // region list that also holds the string "garden"; the expected results show that the
        // service skips both and still takes the valid garden UUID.
        JSONArray triggers = new JSONArray(sync.getStringExtra("beaconsFromServer")).put(new JSONObject(
                "{\"beacon\": {\"identifier\": \"" + GARDEN_UUID + ":3\"}, \"applicable_content\": {\"id\": \"content-gate\"}}"));
        // A second start on the same instance replaces the regions, so the hall sighting below
        // produces nothing while the garden one notifies once.
        service.onStartCommand(new Intent(sync).putExtra("beaconsFromServer", triggers.toString())
                .putExtra("beaconsRegionsFromServer", "[\"garden\", \"" + GARDEN_UUID + "\"]"), 0, 2);

        seen(new Beacon(HALL_UUID, 1, 1, -65, -59));
        seen(new Beacon(GARDEN_UUID, 2, 7, -74, -74));

        assertEquals(1, Sdk.notifications().size());
        assertEquals(Collections.singletonList("content-garden near"), updates);
    }

    @Test
    public void restartedWithNoIntentItMonitorsTheStoredTriggers() throws Exception {
        startFromSync();
        // Built with no intent and then started with a null intent, as Android does when it
        // restarts a sticky service; the service must then read the triggers stored by the earlier
        // sync.
        BeaconService restarted = Robolectric.buildService(BeaconService.class).create().get();
        restarted.onStartCommand(null, 0, 2);

        seen(new Beacon(GARDEN_UUID, 2, 7, -74, -74));

        // the first instance, still connected here, and the restarted one each send
        assertEquals(Arrays.asList("content-garden near", "content-garden near"), updates);
    }
}
