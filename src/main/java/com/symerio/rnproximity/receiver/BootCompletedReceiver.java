package com.symerio.rnproximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symerio.rnproximity.core.ProximityManager;
import com.symerio.rnproximity.geofence.GeofenceManager;

/**
 * After the device boots, triggers are synced again through ProximityManager. A reboot clears the
 * system's geofences, so none counts as registered any more and the sync adds them all again.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ProximityManager proximityManager = ProximityManager.getInstance(context.getApplicationContext());
        GeofenceManager.updateGeofenceMonitoring(null);
        proximityManager.syncTriggers();
    }
}
