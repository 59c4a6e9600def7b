/*
 * Receives the geofence PendingIntent from GeofenceManager, decodes it into a GeofencingEvent on
 * the IntentService worker thread, drops events that carry an error, and hands the rest to the
 * GeofenceManager singleton, creating it if needed.
 */
package com.symerio.rnproximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTriggerService extends IntentService {

    public GeofenceTriggerService() {
        super("GeofenceTriggerService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("com.symerio.rnprox", "GeofenceTriggerService> onHandleIntent");

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent.hasError()) {
            return;
        }

        GeofenceManager.getInstance(getApplicationContext()).onGeofencingEvent(geofencingEvent);
    }
}
