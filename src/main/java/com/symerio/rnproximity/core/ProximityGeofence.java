/*
 * Parses one geofence from JSON, with an id, a radius and a center latitude and longitude, and
 * keeps the caller's action alongside the original JSON object. A missing or wrongly typed key
 * stops parsing at that point.
 */
package com.symerio.rnproximity.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityGeofence {

    private JSONObject mJSONGeofence;
    private String mId;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private String mAction;

    public ProximityGeofence(JSONObject jsonGeofence, String action) {
        mJSONGeofence = jsonGeofence;
        try {
            // Because action is set before "center" is read, a missing "center" still keeps the
            // action but leaves latitude and longitude at 0.0.
            mId = jsonGeofence.getString("id");
            // The radius is read as a double and narrowed to float.
            mRadius = (float) jsonGeofence.getDouble("radius");
            mAction = action;
            JSONObject coords = jsonGeofence.getJSONObject("center");
            mLatitude = coords.getDouble("lat");
            mLongitude = coords.getDouble("lng");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public String getAction() {
        return mAction;
    }

    public JSONObject toJSON() {
        return mJSONGeofence;
    }

    @Override
    public String toString() {
        return mJSONGeofence.toString();
    }
}
