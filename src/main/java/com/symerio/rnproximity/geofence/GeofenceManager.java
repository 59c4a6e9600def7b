/*
 * Keeps the system's geofence registrations in step with a JSON list of triggers and routes
 * geofence hits to ProximityManager. getInstance must run first: it stores the context, rebuilds
 * the id-keyed geofence and content maps from the list saved in SharedPreferences, and creates the
 * GeofencingClient. updateGeofenceMonitoring saves a new list and compares it with those maps to
 * register or remove geofences, whose transitions reach GeofenceTriggerService through one
 * PendingIntent. onGeofencingEvent maps the triggered ids back to their trigger and content, and
 * all of this state is held in static fields shared by these calls.
 */
package com.symerio.rnproximity.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.symerio.rnproximity.core.ProximityContent;
import com.symerio.rnproximity.core.ProximityGeofence;
import com.symerio.rnproximity.core.ProximityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {

    /**
     * SharedPreferences key holding the last trigger list as a JSON array string;
     * updateGeofenceMonitoring writes it and initializeData reads it.
     */
    public final static String KEY_GEOFENCE_TRIGGERS = "trigger-geofences";

    private static volatile GeofenceManager mInstance;
    private static Context mContext;
    private static GeofencingClient mGeofencingClient;

    /**
     * Built once on first use and reused, so every addGeofences call delivers to the same service
     * intent.
     */
    private static PendingIntent mGeofencePendingIntent;

    /**
     * Work lists for a single updateGeofenceMonitoring call; getGeofencingRequest reads
     * mGeofencesToAdd, so it is only valid after that list has been filled.
     */
    private static List<Geofence> mGeofencesToAdd;
    private static List<String> mGeofencesToDel;
    /**
     * Both maps are keyed by geofence id, which is also the system request id, and they always
     * hold the same key set because entries are put in pairs.
     */
    private static Map<String, ProximityGeofence> mGeofencesMap;
    private static Map<String, ProximityContent> mContentsMap;

    public static GeofenceManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (GeofenceManager.class) {
                if (mInstance == null) {
                    // Set before initializeData, which reads preferences through mContext;
                    // contexts passed on later calls are ignored.
                    mContext = context;
                    initializeData();
                    mGeofencingClient = LocationServices.getGeofencingClient(mContext);
                    mInstance = new GeofenceManager();
                }
            }
        }

        return mInstance;
    }

    private static PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(mContext, GeofenceTriggerService.class);

        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent for the service,
        // updating its extras if one already exists.
        mGeofencePendingIntent = PendingIntent.getService(
                mContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        return mGeofencePendingIntent;
    }

    private static GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // With INITIAL_TRIGGER_ENTER, a geofence added while the device is already inside it fires
        // an enter event straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofencesToAdd);

        return builder.build();
    }

    private static void initializeData() {
        Log.i("com.symerio.rnprox", "GeofenceManager> initializeData");

        // The maps are created before parsing, so a corrupt saved string leaves them empty rather
        // than null.
        mGeofencesMap = new HashMap<>();
        mContentsMap = new HashMap<>();

        SharedPreferences sharedPref = mContext.getSharedPreferences(
                "com.symerio.rnproximity.data", Context.MODE_PRIVATE
        );
        String geofenceTriggersStr = sharedPref.getString(KEY_GEOFENCE_TRIGGERS, "[]");
        JSONArray geofenceTriggers;

        try {
            geofenceTriggers = new JSONArray(geofenceTriggersStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        for (int i = 0; i < geofenceTriggers.length(); i++) {
            JSONObject jsonTrigger = geofenceTriggers.optJSONObject(i);

            // if json object is malformed skip it
            if (jsonTrigger == null) continue;

            ProximityGeofence mGeofence = new ProximityGeofence(
                    jsonTrigger.optJSONObject("geofence"),
                    jsonTrigger.optString("action")
            );
            ProximityContent mContent = new ProximityContent(
                    jsonTrigger.optJSONObject("applicable_content")
            );

            // Triggers lacking a geofence id or a content id are dropped, and for a repeated id
            // only the first trigger is kept.
            if (mGeofence.getId() == null || mContent.getId() == null) continue;
            if (mGeofencesMap.get(mGeofence.getId()) != null) continue;

            mGeofencesMap.put(mGeofence.getId(), mGeofence);
            mContentsMap.put(mGeofence.getId(), mContent);
        }
    }

    public static void updateGeofenceMonitoring(JSONArray geofenceTriggers) {
        Log.i("com.symerio.rnprox", "GeofenceManager> updateGeofenceMonitoring");

        // A null list is treated as empty, so every geofence in mGeofencesMap ends up removed.
        if (geofenceTriggers == null) geofenceTriggers = new JSONArray();

        SharedPreferences sharedPref  = mContext.getSharedPreferences(
                "com.symerio.rnproximity.data", Context.MODE_PRIVATE
        );
        // The raw list is saved before filtering, which lets initializeData rebuild the same maps
        // after the process restarts.
        sharedPref.edit().putString(KEY_GEOFENCE_TRIGGERS, geofenceTriggers.toString()).apply();

        mGeofencesToAdd = new ArrayList<>();
        mGeofencesToDel = new ArrayList<>();

        Map<String, ProximityGeofence> newGeofencesMap = new HashMap<>();
        Map<String, ProximityContent> newContentsMap = new HashMap<>();

        for (int i = 0; i < geofenceTriggers.length(); i++) {
            JSONObject jsonTrigger = geofenceTriggers.optJSONObject(i);
            if (jsonTrigger == null) continue;

            ProximityGeofence mGeofence = new ProximityGeofence(
                    jsonTrigger.optJSONObject("geofence"),
                    jsonTrigger.optString("action")
            );
            ProximityContent mContent = new ProximityContent(
                    jsonTrigger.optJSONObject("applicable_content")
            );

            if (mGeofence.getId() == null || mContent.getId() == null) continue;
            if (newGeofencesMap.get(mGeofence.getId()) != null) continue;

            newGeofencesMap.put(mGeofence.getId(), mGeofence);
            newContentsMap.put(mGeofence.getId(), mContent);

            // Only the id is compared, so an id that is already monitored is not registered again,
            // while its map entries are still replaced by the new trigger and content.
            if (mGeofencesMap.get(mGeofence.getId()) != null) {
                Log.i("com.symerio.rnprox", "already geofencing " + mGeofence.getId());
                continue;
            }

            Log.i("com.symerio.rnprox", "adding " + mGeofence.getId());

            // Each new geofence is a circle built from the trigger's latitude, longitude and
            // radius; it never expires and reports only enter transitions.
            mGeofencesToAdd.add(
                    new Geofence.Builder()
                            .setRequestId(mGeofence.getId())
                            .setCircularRegion(
                                    mGeofence.getLatitude(),
                                    mGeofence.getLongitude(),
                                    mGeofence.getRadius()
                            )
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                            .build()
            );
        }

        // Old ids missing from the new list are queued for removal. For example, an old map {A, B}
        // and a new list [B, C] give add [C], remove [A], and final maps {B, C}.
        for (Map.Entry<String, ProximityGeofence> entry : mGeofencesMap.entrySet()) {
            if (newGeofencesMap.get(entry.getKey()) != null) continue;

            Log.i("com.symerio.rnprox", "removing " + entry.getKey());

            mGeofencesToDel.add(entry.getKey());
        }

        mGeofencesMap = newGeofencesMap;
        mContentsMap = newContentsMap;

        // Removal is requested before addition, and an empty list skips its client call entirely.
        if (mGeofencesToDel.size() > 0) mGeofencingClient.removeGeofences(mGeofencesToDel);
        if (mGeofencesToAdd.size() > 0)
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent());
    }

    public void onGeofencingEvent (GeofencingEvent geofencingEvent) {
        Log.i("com.symerio.rnprox", "GeofenceManager> onGeofencingEvent");

        int transition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        for (int i = 0; i < triggeringGeofences.size(); i++) {
            Geofence geofence = triggeringGeofences.get(i);

            // Ids without map entries, such as ones dropped by a later update, are logged and
            // skipped.
            ProximityGeofence pGeofence = mGeofencesMap.get(geofence.getRequestId());
            ProximityContent pContent = mContentsMap.get(geofence.getRequestId());
            if (pGeofence == null || pContent == null) {
                Log.i("com.symerio.rnprox", "not found");
                continue;
            }

            // An enter needs action "enters" and an exit needs "exits"; any other transition type
            // is not filtered here.
            if (
                    (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                            && !pGeofence.getAction().equals("enters")) ||
                            (transition == Geofence.GEOFENCE_TRANSITION_EXIT
                                    && !pGeofence.getAction().equals("exits"))
                    ) {
                Log.i("com.symerio.rnprox", "not matching transition");
                continue;
            }

            // Each matching geofence is passed with its content to ProximityManager, with one call
            // per triggering geofence.
            ProximityManager.getInstance(mContext).onGeofencingEvent(pGeofence, pContent);
        }
    }
}
