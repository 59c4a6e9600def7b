package com.estimote.coresdk.service;

import android.content.Context;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Estimote's BeaconManager and the Bluetooth radio behind it (the SDK is not served,
 * the radio is a device). A run plays the radio with seen(): the beacons now in range of an app.
 * Each connected manager of that app hears of them only through its monitored regions (entered
 * when one of their beacons is seen, exited when none is) and its ranged regions (each scan's
 * beacons in the region).
 */
public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconMonitoringListener {
        void onEnteredRegion(BeaconRegion region, List<Beacon> beacons);

        void onExitedRegion(BeaconRegion region);
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    private static final Map<Context, List<BeaconManager>> connected = new WeakHashMap<>();

    private final Context appContext;
    private final Map<String, BeaconRegion> monitored = new LinkedHashMap<>();
    private final Map<String, BeaconRegion> ranged = new LinkedHashMap<>();
    private final Set<String> inside = new HashSet<>();
    private BeaconMonitoringListener monitoringListener;
    private BeaconRangingListener rangingListener;

    public BeaconManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public void disconnect() {
        synchronized (connected) {
            List<BeaconManager> managers = connected.get(appContext);
            if (managers != null) managers.remove(this);
        }
    }

    public void setMonitoringListener(BeaconMonitoringListener listener) {
        monitoringListener = listener;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        rangingListener = listener;
    }

    public void connect(ServiceReadyCallback callback) {
        synchronized (connected) {
            List<BeaconManager> managers = connected.get(appContext);
            if (managers == null) {
                managers = new ArrayList<>();
                connected.put(appContext, managers);
            }
            if (!managers.contains(this)) managers.add(this);
        }
        callback.onServiceReady();
    }

    /**
     * Scan timing means nothing here: a scan is each call of seen().
     */
    public void setBackgroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    }

    public void startMonitoring(BeaconRegion region) {
        monitored.put(region.getIdentifier(), region);
    }

    public void stopMonitoring(String regionId) {
        monitored.remove(regionId);
        inside.remove(regionId);
    }

    public void startRanging(BeaconRegion region) {
        ranged.put(region.getIdentifier(), region);
    }

    public void stopRanging(BeaconRegion region) {
        ranged.remove(region.getIdentifier());
    }

    /**
     * One scan of the radio: the beacons that the app's device hears now.
     */
    public static void seen(Context context, Beacon... beacons) {
        List<BeaconManager> managers;
        synchronized (connected) {
            List<BeaconManager> appManagers = connected.get(context.getApplicationContext());
            if (appManagers == null) return;
            managers = new ArrayList<>(appManagers);
        }
        for (BeaconManager manager : managers) {
            manager.scan(beacons);
        }
    }

    private void scan(Beacon[] beacons) {
        for (BeaconRegion region : new ArrayList<>(monitored.values())) {
            List<Beacon> inRegion = inRegion(region, beacons);
            if (!inRegion.isEmpty() && inside.add(region.getIdentifier())) {
                monitoringListener.onEnteredRegion(region, inRegion);
            } else if (inRegion.isEmpty() && inside.remove(region.getIdentifier())) {
                monitoringListener.onExitedRegion(region);
            }
        }
        for (BeaconRegion region : new ArrayList<>(ranged.values())) {
            rangingListener.onBeaconsDiscovered(region, inRegion(region, beacons));
        }
    }

    private static List<Beacon> inRegion(BeaconRegion region, Beacon[] beacons) {
        List<Beacon> inRegion = new ArrayList<>();
        for (Beacon beacon : beacons) {
            if (region.contains(beacon)) inRegion.add(beacon);
        }
        return inRegion;
    }
}
