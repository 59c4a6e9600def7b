package com.symerio.rnproximity.core;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityBeacon {

    private JSONObject mJSONBeacon;
    private String mId;
    private UUID mUuid;
    private int mMajor;
    private int mMinor;
    private String mName;

    public ProximityBeacon(JSONObject jsonBeacon) {
        mJSONBeacon = jsonBeacon;
        try {
            // The identifier has the form "uuid:major:minor", split on ':'. For example,
            // "<uuid>:1:2" gives major 1 and minor 2. A JSON error or a malformed identifier
            // leaves the later fields unset.
            mId = jsonBeacon.getString("identifier");
            String[] identifiers = mId.split(":");
            mUuid = UUID.fromString(identifiers[0]);
            mMajor = Integer.parseInt(identifiers[1]);
            mMinor = Integer.parseInt(identifiers[2]);
            mName = jsonBeacon.getString("name");
        } catch (JSONException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    public String getId() {
        return mId;
    }
    public UUID getUuid() {
        return mUuid;
    }
    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public JSONObject toJSON() {
        return mJSONBeacon;
    }

    @Override
    public String toString() {
        return mJSONBeacon.toString();
    }
}
