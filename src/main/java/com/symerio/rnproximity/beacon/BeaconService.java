/*
 * Runs a background service that loads trigger beacons and region UUIDs from the start intent, or
 * from saved preferences when the intent lacks them. It monitors those regions through the
 * Estimote BeaconManager and ranges a region only while inside it. On region entry it posts a
 * notification unless the app's process is in the foreground. Each ranging result is matched
 * against the trigger beacons by UUID, major and minor. Matched contents get a proximity label,
 * and when the set or a label differs from the previous result they are broadcast as a parcelable
 * list. Monitoring starts only after setUpService has filled the regions and triggers, because
 * that is where the connection is made.
 */
package com.symerio.rnproximity.beacon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.service.BeaconManager;
import com.symerio.rnproximity.core.ProximityBeacon;
import com.symerio.rnproximity.core.ProximityContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconService extends Service implements Serializable {
    /**
     * Static, so ids keep rising across service instances and earlier notifications are not
     * replaced; the first id is 1.
     */
    private static final AtomicInteger nAtomicId = new AtomicInteger(0); // notification IDs

    private BeaconManager beaconManager;

    private Context mContext;

    /**
     * Regions from the last setUpService call, kept so the next call can stop monitoring them.
     */
    private ArrayList<BeaconRegion> regions;
    private ArrayList<ProximityBeacon> beaconsServer;
    /**
     * Contents matched in the most recent ranging result; the baseline that the next result is
     * compared against.
     */
    private ArrayList<ProximityContent> beaconsContents;
    /**
     * Maps a trigger beacon's identifier to its content. It is static, so every instance shares
     * it; setUpService clears and refills it.
     */
    private static Map<String,ProximityContent> mContentsMap;

    /**
     * Scan length in seconds; connectToService converts it to milliseconds.
     */
    public static final int SCANNING_PERIOD = 3;

    private Intent intentUpdate, intentRestart;

    public static final String BROADCAST_ACTION = "sendBeaconUpdate";
    public static final String BROADCAST_ACTION_RESTART = "serviceRestart";

    public static final String KEY_BEACON_TRIGGERS = "trigger-beacons";
    public static final String KEY_REGION_TRIGGERS = "trigger-beacons-regions";

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        beaconManager = new BeaconManager(this);
        beaconsServer = new ArrayList<ProximityBeacon>();
        beaconsContents = new ArrayList<ProximityContent>();
        mContentsMap = new HashMap<String,ProximityContent>();
        regions = new ArrayList<BeaconRegion>();

        intentUpdate = new Intent(BROADCAST_ACTION);
        intentRestart= new Intent(BROADCAST_ACTION_RESTART);

        // Listeners are set once here; setUpService later connects and starts monitoring, which is
        // what drives both callbacks.
        beaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<com.estimote.coresdk.recognition.packets.Beacon> rangedBeacons) {
                processNearestBeacons(region,rangedBeacons);
            }
        });

        beaconManager.setMonitoringListener(new BeaconManager.BeaconMonitoringListener() {
            @Override
            public void onEnteredRegion(BeaconRegion region, List<com.estimote.coresdk.recognition.packets.Beacon> beacons) {
                // Only the notification depends on the foreground check; ranging starts either
                // way.
                if(shouldNotificate()) {
                    makeNotification();
                }
                beaconManager.startRanging(region);
            }
            @Override
            public void onExitedRegion(BeaconRegion region) {
                beaconManager.stopRanging(region);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("com.symerio.rnprox","BeaconService> starting Beacon service");
        super.onStartCommand(intent, flags, startId);
        setUpService(intent);
        // START_STICKY lets the system restart the service after it is killed, possibly with a
        // null intent, which setUpService handles by reading the saved triggers.
        return Service.START_STICKY;
    }

    private void setUpService(Intent intent) {
        // Clearing first makes each start replace the configuration rather than add to it.
        beaconsServer.clear();
        mContentsMap.clear();
        // Regions of an earlier start are no longer monitored; the new list is.
        for (BeaconRegion region : regions) {
            beaconManager.stopMonitoring(region.getIdentifier());
        }
        regions.clear();
        String beaconStringFromServer;
        String beaconRegionStringFromServer;
        // Both extras must be present to use the intent; if either is missing, both strings come
        // from preferences, defaulting to an empty JSON array, so a first start with no data
        // monitors nothing.
        if(intent == null || intent.getStringExtra("beaconsFromServer") == null || intent.getStringExtra("beaconsRegionsFromServer") == null) {
            // no hay beacons del server, intenta con las de shared preferences
            beaconRegionStringFromServer = getSharedPreferences("com.symerio.rnproximity.data",MODE_PRIVATE).getString(KEY_REGION_TRIGGERS,"[]");
            beaconStringFromServer = getSharedPreferences("com.symerio.rnproximity.data",MODE_PRIVATE).getString(KEY_BEACON_TRIGGERS,"[]");
        } else {
            beaconStringFromServer = intent.getStringExtra("beaconsFromServer");
            beaconRegionStringFromServer = intent.getStringExtra("beaconsRegionsFromServer");
            // guardar los beacons y regiones recibidos en shared preferences
            getSharedPreferences("com.symerio.rnproximity.data",MODE_PRIVATE).edit().putString(KEY_BEACON_TRIGGERS, beaconStringFromServer).apply();
            getSharedPreferences("com.symerio.rnproximity.data",MODE_PRIVATE).edit().putString(KEY_REGION_TRIGGERS, beaconRegionStringFromServer).apply();
        }
        try {
            // A malformed array in either string jumps to the catch and skips the rest of the
            // setup, including connectToService.
            JSONArray jarray = new JSONArray(beaconStringFromServer);
            JSONArray jarrayRegions = new JSONArray(beaconRegionStringFromServer);
            for(int i=0;i<jarrayRegions.length();i++) {
                try {
                    // Each region entry is a UUID string; an entry that isn't one is passed over.
                    // Null major and minor make the region match every beacon with that UUID.
                    BeaconRegion region = new BeaconRegion("ranged region - " + jarrayRegions.get(i).toString(),
                            UUID.fromString(jarrayRegions.get(i).toString()),
                            null,
                            null);
                    regions.add(region);
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            for(int i=0;i<jarray.length();i++) {
                // Each trigger holds a "beacon" object and an "applicable_content" object; the
                // beacon's identifier becomes the map key.
                JSONObject jsonTrigger = jarray.optJSONObject(i);
                ProximityBeacon proximityBeacon = new ProximityBeacon(jsonTrigger.optJSONObject("beacon"));
                ProximityContent proximityContent = new ProximityContent(jsonTrigger.optJSONObject("applicable_content"));
                beaconsServer.add(proximityBeacon);
                // A duplicate identifier keeps only the last content put for it.
                mContentsMap.put(proximityBeacon.getId(),proximityContent);
            }
            // Connecting comes last because the ready callback starts monitoring from the regions
            // list filled above.
            connectToService();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i("com.symerio.rnprox","BeaconService> Beacon service destroyed");
        beaconManager.disconnect();
        super.onDestroy();
    }

    private void connectToService() {
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Both scan modes use a 3000 ms scan with no wait between scans.
                beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(SCANNING_PERIOD), 0);
                beaconManager.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(SCANNING_PERIOD), 0);
                for(int i=0;i<regions.size();i++) {
                    beaconManager.startMonitoring(regions.get(i));
                }
            }
        });
    }


    /**
     * Returns false only when a running process with the app's package name reports foreground
     * importance; a null process list yields true.
     */
    private boolean shouldNotificate() {
        boolean shouldNotificate = true;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals("com.evvitix.sclmuseoba")) {
                    shouldNotificate = false;
                }
            }
        }
        return shouldNotificate;
    }

    private void makeNotification() {
        // incrementAndGet yields 1, 2, 3 and so on across calls.
        Integer notificationId = nAtomicId.incrementAndGet();
        String notificationTitle = "Nuevo Contenidos cerca suyo";
        String notificationText = "Ingrese y desc\u00fabralos...";
        // The application's own icon serves as the small icon.
        int smallIcon = mContext.getApplicationInfo().icon;
        PendingIntent pi = getNotificationPendingIntent();

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setSmallIcon(smallIcon);
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    private PendingIntent getNotificationPendingIntent() {
        // Get a pending intent to launch the notification intent.
        String package_name = mContext.getPackageName();
        // The target class name is built from the package, e.g.
        // "com.evvitix.sclmuseoba.MainActivity".
        String activity_classname = mContext.getPackageName()+".MainActivity";
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(package_name,activity_classname);
        // SINGLE_TOP reuses the activity if it is already on top instead of stacking another.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated in place.
        return PendingIntent.getActivities(mContext, 0, new Intent[]{notificationIntent}, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void processNearestBeacons(BeaconRegion region, List<com.estimote.coresdk.recognition.packets.Beacon> rangedBeacons) {
        // Copies are needed because the matching below changes the proximity of the shared objects
        // in mContentsMap; without them, old and new entries would be the same objects and a
        // proximity change would never be detected.
        ArrayList<ProximityContent> oldBeaconsContents = new ArrayList<ProximityContent>();
        for(int i=0;i<beaconsContents.size();i++) {
            oldBeaconsContents.add(beaconsContents.get(i).copy());
        }
        // Removing the list from itself empties it while keeping the same instance.
        beaconsContents.removeAll(beaconsContents);
        // revisar si encontro alguno de los del server
        for(com.estimote.coresdk.recognition.packets.Beacon beaconMonitoring:rangedBeacons) {
            for(ProximityBeacon pb:beaconsServer) {
                // A ranged beacon matches a trigger only when UUID, major and minor all agree; one
                // ranged beacon can match several triggers.
                if (beaconMonitoring.getProximityUUID().equals(pb.getUuid()) && beaconMonitoring.getMajor() == pb.getMajor() && beaconMonitoring.getMinor() == pb.getMinor()) {
                    // co is the instance stored in the map, so its proximity is updated in place.
                    ProximityContent co = mContentsMap.get(pb.getId());
                    co.setContentProximity(beaconMonitoring);
                    beaconsContents.add(co);
                }
            }
        }
        // Broadcast only when the set of matched contents or a proximity changes.
        if(shouldSendUpdateBeacons(oldBeaconsContents)) {
            // The same intent is reused, and the "beacons" extra is replaced on each send.
            intentUpdate.putParcelableArrayListExtra("beacons",beaconsContents);
            sendBroadcast(intentUpdate);
        }
    }

    /**
     * Returns true if the sizes differ, if a current id is missing from the old list, or if an
     * id's proximity label changed. Example: old [A near], new [A far] gives equal sizes, A
     * matched, labels differ, so true. Old [A near, B far], new [A near, C far] gives C unmatched,
     * so true.
     */
    private boolean shouldSendUpdateBeacons(ArrayList<ProximityContent> oldBeaconsContents) {
        if(beaconsContents.size() != oldBeaconsContents.size()) {
            return true;
        } else {
            for(int i=0;i<beaconsContents.size();i++) {
                boolean matched = false;
                for(int j=0;j<oldBeaconsContents.size();j++) {
                    if(beaconsContents.get(i).getId().equals(oldBeaconsContents.get(j).getId())) {
                        matched = true;
                        if(!beaconsContents.get(i).getContentProximity().equals(oldBeaconsContents.get(j).getContentProximity())) {
                            return true;
                        }
                    }
                }
                if(!matched) {
                    return true;
                }
            }
            return false;
        }
    }

}
