/*
 * Holds one piece of content parsed from JSON, together with a proximity label derived from a
 * beacon reading and an optional thumbnail bitmap. It is Parcelable so that lists of it can travel
 * in broadcast intents; writeToParcel and the Parcel constructor must keep the same field order.
 * The raw JSON string is kept so toJSON and toString can rebuild the object, and toString adds the
 * current proximity. fetchThumbnail downloads the image from CDN_URL plus the thumbnail path on a
 * background task, stores it on this instance, and then notifies the listener.
 */
package com.symerio.rnproximity.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.observation.region.RegionUtils;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityContent implements Parcelable {

    public static final String BASE_URL = "https://api.vendor.example/api/";
    // The setting proximity.cdn points runs at another CDN.
    public static final String CDN_URL      = System.getProperty("proximity.cdn", "https://cdn.vendor.example/cdn/");

    /**
     * Proximity labels set by setContentProximity; change detection compares them with equals.
     */
    public static final String PROXIMITY_IMMEDIATE = "immediate";
    public static final String PROXIMITY_NEAR = "near";
    public static final String PROXIMITY_FAR = "far";
    public static final String PROXIMITY_UNKNOWN = "unknown";

    public static final String CONTENT_TYPE_URL = "content.url";
    public static final String CONTENT_TYPE_FSIMAGE = "content.fsimage";

    /**
     * The raw JSON kept as a string and parsed again on each toJSON or toString call.
     */
    private String mJSONContent;
    private String id;
    private String name;
    private String description;
    private String type;
    private String thumbnail;
    private Bitmap thumbnailBitmap;
    private JSONObject content;
    private String mProximity;

    public ProximityContent(JSONObject jsonContent) {
        // A null argument fails here, before the try.
        mJSONContent = jsonContent.toString();
        try {
            // Keys are read in order, so a missing key leaves it and every later field null; for
            // example, a missing "type" also leaves thumbnail and content unset.
            id = jsonContent.getString("id");
            name = jsonContent.getString("name");
            description = jsonContent.getString("description");
            type = jsonContent.getString("type");
            thumbnail = jsonContent.getString("thumbnail");
            content = jsonContent.getJSONObject("content");
            mProximity = null;
            thumbnailBitmap = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by copy, which fills the fields through setters.
     */
    public ProximityContent() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeString(this.mJSONContent);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.type);
        dest.writeString(this.thumbnail);
        dest.writeString(this.mProximity);
        dest.writeParcelable(this.thumbnailBitmap, flags);
        // content travels as a string, with null kept as null, because JSONObject is not
        // Parcelable.
        dest.writeString(this.content == null ? null : this.content.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ProximityContent(Parcel source) {
        mJSONContent = source.readString();
        id = source.readString();
        name = source.readString();
        description = source.readString();
        type = source.readString();
        thumbnail = source.readString();
        mProximity = source.readString();
        thumbnailBitmap = source.readParcelable(Bitmap.class.getClassLoader());
        String jsonContent = source.readString();
        try {
            content = (jsonContent == null) ? null : new JSONObject(jsonContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by Parcelable so instances can be rebuilt, for example from a parcelable list
     * extra.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public ProximityContent createFromParcel(Parcel source) {
            return new ProximityContent(source);
        }

        @Override
        public ProximityContent[] newArray(int size) {
            return new ProximityContent[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public Bitmap getThumbnail() {
        return thumbnailBitmap;
    }


    public String getThumbnailUrl() {
        // The two parts are joined with no separator, so thumbnail must be a path relative to
        // CDN_URL; for example, "img/a.png" yields CDN_URL followed directly by "img/a.png".
        return CDN_URL + thumbnail;
    }


    public void setmJSONContent(String mJSONContent) {
        this.mJSONContent = mJSONContent;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
        this.thumbnailBitmap = thumbnailBitmap;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public void setmProximity(String mProximity) {
        this.mProximity = mProximity;
    }

    public String getContentProximity() {
        return mProximity;
    }

    public void setContentProximity(Beacon estimoteBeacon) {

        // A negative accuracy skips classification and is labelled unknown.
        if (RegionUtils.computeAccuracy(estimoteBeacon) >= 0) {
            // The accuracy is computed a second time from the same beacon before it is mapped to a
            // label.
            switch (RegionUtils.proximityFromAccuracy(RegionUtils.computeAccuracy(estimoteBeacon))) {
                case IMMEDIATE:
                    mProximity = PROXIMITY_IMMEDIATE;
                    break;
                case NEAR:
                    mProximity = PROXIMITY_NEAR;
                    break;
                case FAR:
                    mProximity = PROXIMITY_FAR;
                    break;
                case UNKNOWN:
                    mProximity = PROXIMITY_UNKNOWN;
                    break;
            }
        } else {
            mProximity = PROXIMITY_UNKNOWN;
        }



    }

    public JSONObject getContent() {
        return content;
    }

    public JSONObject toJSON() {
        JSONObject obj = null;
        try {
            obj = new JSONObject(mJSONContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        JSONObject obj = null;
        try {
            obj = new JSONObject(mJSONContent);
            // put overwrites any "proximity" key already present in the stored JSON.
            obj.put("proximity",mProximity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    public String getmJSONContent() {
        return mJSONContent;
    }

    public ProximityContent copy() {
        // This is a shallow copy: content and thumbnailBitmap are shared with the original.
        // BeaconService uses it to snapshot proximity labels before they change.
        ProximityContent newObj = new ProximityContent();
        newObj.setmProximity(getContentProximity());
        newObj.setContent(getContent());
        newObj.setDescription(getDescription());
        newObj.setId(getId());
        newObj.setmJSONContent(getmJSONContent());
        newObj.setName(getName());
        // Takes the raw field because getThumbnail returns the bitmap rather than the path.
        newObj.setThumbnail(thumbnail);
        newObj.setThumbnailBitmap(getThumbnail());
        newObj.setType(getType());
        return newObj;
    }

    public void fetchThumbnail(ThumbnailListener listener) {
        GetThumbnailTask task = new GetThumbnailTask(listener);
        // Returns at once; the listener is called later from onPostExecute on the main thread.
        task.execute(getThumbnailUrl());
    }

    private class GetThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        private ThumbnailListener mListener;

        public GetThumbnailTask(ThumbnailListener listener) {
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String mUrl = urls[0];
            Bitmap mIcon = null;
            try {
                InputStream in = new URL(mUrl).openStream();
                mIcon = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                // Sets the outer instance's bitmap, so getThumbnail returns it once
                // onThumbnailReady fires.
                thumbnailBitmap = result;
                mListener.onThumbnailReady();
            } else {
                mListener.onThumbnailError();
            }
        }
    }

}
