/*
 * Keeps the proximity SDK's state in one private SharedPreferences file, registers a listener
 * account with the listener API, and fetches triggers over HTTP, handing geofence triggers to
 * GeofenceManager and beacon triggers to BeaconService. getInstance must run first, because it
 * sets the static Context, AlarmManager and sync PendingIntent that the other methods rely on. The
 * usual order is setApplicationCredentials, then registerListener, which stores the account and
 * calls syncTriggers; each sync ends by arming a one-shot alarm for the next one. Geofence events
 * and proximity push messages post a system notification or append a record to a JSON notification
 * store that the JS side reads, marks read or prunes, and can pass one record to a one-shot JS
 * callback.
 */
package com.symerio.rnproximity.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.symerio.rnproximity.beacon.BeaconService;
import com.symerio.rnproximity.geofence.GeofenceManager;
import com.symerio.rnproximity.receiver.AlarmReceiver;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Proximity SDK main class
public class ProximityManager {

    /**
     * Static state filled once by the first getInstance call and shared by every method; it lives
     * as long as the process.
     */
    private static GeofenceManager mGeofenceManager;
    private static AlarmManager mAlarmManager;
    /**
     * The same PendingIntent is passed to cancel and set, so arming a sync alarm always replaces
     * the pending one instead of adding a second.
     */
    private static PendingIntent mSyncPendingIntent;

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes: the delay scheduleNextSync uses after each
     * sync attempt.
     */
    private static final long SYNC_INTERVAL = 1000 * 60 * 30;
    /**
     * 1000 * 60 * 5 = 300,000 ms, or 5 minutes: syncTriggers returns early if the last successful
     * sync is more recent than this.
     */
    private static final long FASTEST_SYNC_INTERVAL =  1000 * 60 * 5;

    /**
     * Holds the Context given to the first getInstance call; later calls with another Context do
     * not replace it.
     */
    private static Context mContext;
    private static volatile ProximityManager mInstance;

    /**
     * Media type of the registration body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // The setting proximity.listenerApi points runs at another server.
    private static final String MAVIPROXIMITY_LISTENER_API = System.getProperty("proximity.listenerApi", "https://listener-api.proximity.example/api/");

    /**
     * Holds {appCode, appKey} as a JSON string; getApplicationCredentials turns it into the
     * Authorization header.
     */
    private static final String KEY_LISTENER_API_APPLICATION = "listener-api-application";
    /**
     * Holds {name, email, device}; a stored value here is what counts as registered, and device.id
     * becomes the x-device-id header.
     */
    private static final String KEY_LISTENER_API_ACCOUNT = "listener-api-account";
    /**
     * Holds {notifications: [...], read, last}; read and last are millisecond timestamps, or 0
     * when unset.
     */
    private static final String KEY_NOTIFICATIONS = "notifications";
    /**
     * Holds {title, text, color}; showContentNotification posts nothing unless title is non-empty.
     */
    private static final String KEY_NOTIFICATIONS_SETTINGS = "notifications-settings";

    /**
     * Set just before a sync request is sent and cleared in both HTTP callbacks, so a second
     * syncTriggers call made while a request is in flight returns at once.
     */
    private static boolean syncing;
    /**
     * Updated only when a sync response arrives; 0 at start, so the first sync is never throttled,
     * and a failed request does not start the 5-minute wait.
     */
    private static long lastSyncTime;

    /**
     * One-shot JS callback; it is cleared after its first invoke.
     */
    private Callback cbContentNotification;

    // Unique IDs for notifications
    private static final AtomicInteger nAtomicId = new AtomicInteger(0);

    // Obtain current instance of ProximityManager singleton
    public static ProximityManager getInstance (Context context) {

        // Double-checked locking: the unsynchronized check skips the lock once the instance
        // exists, and the second check stops two racing threads from both initializing it.
        if (mInstance == null) {
            synchronized (ProximityManager.class) {
                if (mInstance == null) {
                    mContext = context;
                    syncing = false;
                    lastSyncTime = 0;
                    mGeofenceManager = GeofenceManager.getInstance(mContext);
                    mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
                    // Request code 0 and an explicit AlarmReceiver intent name the alarm that
                    // syncTriggers and scheduleNextSync cancel and re-arm.
                    mSyncPendingIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, 0);
                    // Published last, so another thread never sees it before the fields above.
                    mInstance = new ProximityManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Stores the app code and key as JSON; registerListener and syncTriggers read them back
     * through getApplicationCredentials and refuse to send requests while none are stored.
     */
    public void setApplicationCredentials (String appCode, String appKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appCode", appCode);
            jsonObject.put("appKey", appKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply makes the value visible to later reads in this process at once and writes it to
        // disk in the background.
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        sp.edit().putString(KEY_LISTENER_API_APPLICATION, jsonObject.toString()).apply();
    }

    /**
     * Color is a hex string such as "#FF8800"; the title is required, because
     * showContentNotification posts nothing without one.
     */
    public void setDefaultNotificationSettings(String nTitle, String nText, String nColor) {
        JSONObject notifSettingsObj = new JSONObject();
        try {
            notifSettingsObj.put("title", nTitle);
            notifSettingsObj.put("text", nText);
            notifSettingsObj.put("color", nColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        sp.edit().putString(KEY_NOTIFICATIONS_SETTINGS, notifSettingsObj.toString()).apply();
    }

    /**
     * True once an account JSON is stored and parses; it does not check that the account holds a
     * device id.
     */
    public boolean isListenerRegistered () {
        return getListenerAccount() != null;
    }

    /**
     * Posts the listener's details to the register endpoint and settles the promise:
     * NOT_INITIALIZED without credentials, REQUEST_INVALID_DATA when the body can't be built,
     * REQUEST_RESPONSE_ERROR on a network error or non-2xx status, and {success: true} after the
     * account is stored.
     */
    public void registerListener(final String legalId, final String name, final String email, String extraData, final Promise promise) {
        Log.i("com.symerio.rnprox","ProximityManager> registerListener");

        final String authorization = getApplicationCredentials();

        if (authorization == null || authorization.isEmpty()) {
            promise.reject("NOT_INITIALIZED", "NOT_INITIALIZED");
            return;
        }

        final String url = MAVIPROXIMITY_LISTENER_API + "register";
        OkHttpClient client = new OkHttpClient();

        JSONObject data = new JSONObject();
        // Each call creates a fresh random device id, so registering again stores a new id, and
        // later syncs send that one.
        final JSONObject device = new JSONObject();
        try {
            device.put("os", "android");
            device.put("version", Build.VERSION.SDK_INT);
            device.put("id", UUID.randomUUID().toString());
            data.put("name", name);
            data.put("email", email);
            data.put("app_uid", legalId);
            data.put("device", device);
            // When extraData is given, it must be a JSON object with gender, birthdate and
            // country, or getString throws and the promise is rejected with REQUEST_INVALID_DATA;
            // commune is optional and is sent as state.
            if (extraData != null) {
                JSONObject extras = new JSONObject(extraData);
                data.put("gender", extras.getString("gender"));
                data.put("age_of_birth", extras.getString("birthdate"));
                data.put("country", extras.getString("country"));
                if (extras.has("commune"))
                    data.put("state", extras.getString("commune"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            promise.reject("REQUEST_INVALID_DATA", "REQUEST_INVALID_DATA");
            return;
        }

        RequestBody body = RequestBody.create(JSON, data.toString());

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", authorization)
                .post(body)
                .build();

        // enqueue returns at once; the callbacks run later on an OkHttp worker thread, and the
        // promise is settled from there.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("com.symerio.rnprox","ProximityManager> registerListener: " + e.getMessage());
                promise.reject("REQUEST_RESPONSE_ERROR", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp calls this for any HTTP response; an error status rejects like a failure.
                if (!response.isSuccessful()) {
                    promise.reject("REQUEST_RESPONSE_ERROR", "HTTP " + response.code());
                    response.body().close();
                    return;
                }
                // The account is stored before syncTriggers because syncTriggers returns early
                // when no account with a device id is stored.
                setListenerAccount(name, email, device);
                // This sync can still return early if another sync is in flight or the last one
                // ended less than 5 minutes ago.
                syncTriggers();
                WritableMap map = Arguments.createMap();
                map.putBoolean("success", true);
                promise.resolve(map);
                response.body().close();
            }
        });
    }

    /**
     * Fetches the trigger list for this device and updates geofence and beacon monitoring. The
     * guards run in order: in flight, too soon, no credentials, no account, no device id; each
     * early return leaves any pending alarm in place.
     */
    public void syncTriggers () {
        Log.i("com.symerio.rnprox","ProximityManager> syncTriggers");

        if (ProximityManager.syncing) {
            Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: Already syncing");
            return;
        }

        long now = System.currentTimeMillis();

        // Example: lastSyncTime 1,000,000 and now 1,180,000 give 180,000 ms, below 300,000, so the
        // call returns; at now 1,300,000 the difference is exactly 300,000 and the sync goes
        // ahead.
        if ((now - ProximityManager.lastSyncTime) < FASTEST_SYNC_INTERVAL) {
            Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: Too soon");
            return;
        }

        final String authorization = getApplicationCredentials();

        if (authorization == null || authorization.isEmpty()) {
            Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: Not initialized");
            return;
        }

        JSONObject listenerAccount = getListenerAccount();

        if (listenerAccount == null) {
            Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: Not registered");
            return;
        }

        final String deviceId;

        try {
            // An account stored without a device object or id throws here and is treated as not
            // registered.
            JSONObject device = listenerAccount.getJSONObject("device");
            deviceId = device.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: Not registered");
            return;
        }

        // Any pending sync alarm is dropped here; a response or a failure sets the next one.
        mAlarmManager.cancel(mSyncPendingIntent);
        // Set only after every guard has passed, so an early return never leaves the flag stuck at
        // true.
        ProximityManager.syncing = true;

        final String url = MAVIPROXIMITY_LISTENER_API + "trigger";

        OkHttpClient client = new OkHttpClient();
        // No method is set on the builder, so OkHttp sends a GET; the device is identified by the
        // x-device-id header rather than a body.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", authorization)
                .addHeader("x-device-id", deviceId)
                .build();

        // Both callbacks arm the next alarm and clear syncing; only onResponse updates
        // lastSyncTime.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("com.symerio.rnprox","ProximityManager> syncTriggers: " + e.getMessage());
                scheduleNextSync();
                ProximityManager.syncing = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the HTTP status; a body without triggers or
                    // beaconRegions throws JSONException, and the updates below are skipped.
                    JSONObject jsonResponse = new JSONObject(response.body().string());

                    JSONArray triggers = jsonResponse.getJSONArray("triggers");

                    JSONArray geofenceTriggers = new JSONArray();
                    JSONArray beaconTriggers = new JSONArray();
                    JSONArray beaconRegions = jsonResponse.getJSONArray("beaconRegions");

                    // A trigger is sorted by which objects it carries; one with both a geofence
                    // and a beacon object goes into both lists, and one with neither goes into
                    // none.
                    for (int i = 0; i < triggers.length(); i++) {
                        JSONObject trigger = triggers.getJSONObject(i);
                        if (trigger.optJSONObject("geofence") != null) {
                            geofenceTriggers.put(trigger);
                        }
                        if (trigger.optJSONObject("beacon") != null) {
                            beaconTriggers.put(trigger);
                        }
                    }

                    // Gets the whole geofence list from this response, even when it is empty.
                    GeofenceManager.updateGeofenceMonitoring(geofenceTriggers);

                    // Beacon triggers and regions reach BeaconService as JSON strings in intent
                    // extras rather than through a direct call.
                    Intent beaconIntent = new Intent(ProximityManager.mContext, BeaconService.class);
                    beaconIntent.putExtra("beaconsFromServer", beaconTriggers.toString());
                    beaconIntent.putExtra("beaconsRegionsFromServer", beaconRegions.toString());
                    ProximityManager.mContext.startService(beaconIntent);

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

                // Reached even when the body fails to read or parse, so a bad response still
                // schedules the next sync and clears the syncing flag.
                scheduleNextSync();

                // Timestamped after the response is handled, so the 5-minute throttle counts from
                // the end of the last sync.
                ProximityManager.lastSyncTime = System.currentTimeMillis();
                ProximityManager.syncing = false;
                response.body().close();
            }
        });
    }

    /**
     * Runs when a geofence fires: posts the content notification, passes the record to the JS
     * callback if one is set, and appends it to the stored list. The notification may appear
     * later, once a thumbnail fetch finishes.
     */
    public void onGeofencingEvent(final ProximityGeofence geofence, final ProximityContent content) {
        Log.i("com.symerio.rnprox", "ProximityManager> onGeofencingEvent");

        showContentNotification(content, false);

        //Notification data for React Native App
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        // An empty string means nothing is stored yet under the key.
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONObject notifDataObj;
        try {
            //Stored notification info for RN App
            JSONObject notification = new JSONObject();
            notification.put("ts", System.currentTimeMillis());
            notification.put("geofence", geofence.toJSON());
            notification.put("content", content.toJSON());

            if (cbContentNotification != null) {
                WritableMap map = Arguments.createMap();
                map.putString("jsonNotification", notification.toString());
                // A React Native callback may be invoked once; JS sets it again for the next one.
                cbContentNotification.invoke(map);
                cbContentNotification = null;
            }

            //The notifications for the RN App will be saved here (key "notifications")
            JSONArray notifications;
            // The first record starts the store with read and last at 0; last is not set to this
            // record's ts.
            if (notifDataString.equals("")) {
                notifDataObj = new JSONObject();
                notifDataObj.put("read", 0);
                notifDataObj.put("last", 0);
                notifications = new JSONArray();
            } else {
                // An existing store without a notifications array throws here, and the catch
                // leaves the store unchanged.
                notifDataObj = new JSONObject(notifDataString);
                notifications = notifDataObj.getJSONArray("notifications");
                // getString returns an existing numeric last in its string form, so it is stored
                // back as a string; it is not advanced to this record's ts.
                if (notifDataObj.has("last"))
                    notifDataObj.put("last", notifDataObj.getString("last"));
                else
                    notifDataObj.put("last", 0);
            }
            notifications.put(notification);
            notifDataObj.put("notifications", notifications);

            Log.i("com.symerio.rnprox","saving notifications");
            sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any callback set earlier; the next geofence record or push record that reaches the
     * callback check uses it once.
     */
    public void setOnContentNotificationCallback(Callback cbNotification){
        this.cbContentNotification = cbNotification ;
    }


    /**
     * Stamps read with the current time, so the JS side can tell which records are newer than
     * read; with no store, it writes an empty list with last 0.
     */
    public void markNotificationsRead() {
        Log.i("com.symerio.rnprox","ProximityManager> markNotificationsRead");

        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONObject notifDataObj;
        try {
            if (notifDataString.equals("")) {
                notifDataObj = new JSONObject();
                JSONArray notifications = new JSONArray();
                notifDataObj.put("notifications", notifications);
                notifDataObj.put("last", 0);
            } else {
                notifDataObj = new JSONObject(notifDataString);
            }
            notifDataObj.put("read", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            // A stored value that fails to parse is replaced by an empty object, which is then
            // saved.
            notifDataObj = new JSONObject();
        }
        Log.i("com.symerio.rnprox","saving read notifications");
        sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
    }

    /**
     * Appends a record given as a JSON string and moves last forward to the newest ts. The record
     * must have a ts; on any JSON error nothing is saved.
     */
    public void setNotifications(String newNotification) {
        Log.i("com.symerio.rnprox","ProximityManager> setNotifications");

        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONObject notifDataObj;
        try {
            JSONObject new_notification = new JSONObject(newNotification);
            if (notifDataString.equals("")) {
                notifDataObj = new JSONObject();
                JSONArray notifications = new JSONArray();
                notifications.put(new_notification);
                notifDataObj.put("notifications", notifications);
                notifDataObj.put("read", 0);
                // For the first record, last is its own ts, parsed from the string form, so both
                // 1500 and "1500" give 1500.
                notifDataObj.put("last", Long.parseLong(new_notification.get("ts").toString()));
            } else {
                notifDataObj = new JSONObject(notifDataString);
                JSONArray notifications = notifDataObj.getJSONArray("notifications");
                notifications.put(new_notification);
                notifDataObj.put("notifications", notifications);

                // getString stores an existing read value back as a string.
                if (notifDataObj.has("read"))
                    notifDataObj.put("read", notifDataObj.getString("read"));
                else
                    notifDataObj.put("read", 0);

                if (notifDataObj.has("last")) {
                    // Both values go through toString, so "last" and "ts" may be stored as numbers
                    // or as strings. A new notification without "ts" throws, and the catch below
                    // leaves the store as it was.
                    long _ts = Long.parseLong(notifDataObj.get("last").toString());
                    long ts_new = Long.parseLong(new_notification.get("ts").toString());
                    long last;
                    // Example: last "1500" and a new ts of 1400 keep last at 1500; a new ts of
                    // 1600 raises it to 1600.
                    if (ts_new > _ts)
                        last = ts_new;
                    else
                        last = _ts;
                    notifDataObj.put("last", last);
                }
                else {
                    notifDataObj.put("last", 0);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.i("com.symerio.rnprox", "saving read notifications");
        sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
    }

    /**
     * Returns the stored notification JSON and then stamps read with the current time. The string
     * returned is the one read before that stamp, so the caller sees the previous read value.
     */
    public String getNotifications() {
        Log.i("com.symerio.rnprox", "ProximityManager> getNotifications");
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONObject notifDataObj;

        try {
            if (notifDataString.equals("")) {
                notifDataObj = new JSONObject();
                JSONArray notifications = new JSONArray();
                notifDataObj.put("notifications", notifications);
                notifDataObj.put("read", 0);
                notifDataObj.put("last", 0);
                // With no store, a default {notifications: [], read: 0, last: 0} is both returned
                // and saved.
                notifDataString = notifDataObj.toString();
            } else {
                notifDataObj = new JSONObject(notifDataString);
                notifDataObj.put("read", System.currentTimeMillis());
                if (notifDataObj.has("last"))
                    notifDataObj.put("last", notifDataObj.getString("last"));
                else
                    notifDataObj.put("last", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable stored data is replaced by an empty object, though the unparseable
            // string is still returned.
            notifDataObj = new JSONObject();
        }
        Log.i("com.symerio.rnprox", "saving read notifications");
        sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
        return notifDataString;
    }

    /**
     * Removes every record whose ts, in string form, equals the argument, so duplicates all go,
     * and "1500" matches a number 1500. Without a store it does nothing; a record without ts
     * throws, and nothing is saved.
     */
    public void deleteNotifications(String ts) {
        Log.i("com.symerio.rnprox", "ProximityManager> deleteNotification");
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONArray new_notifications = new JSONArray();
        try {
            if (!notifDataString.equals("")) {
                JSONObject notifDataObj = new JSONObject(notifDataString);
                JSONArray notifications = notifDataObj.getJSONArray("notifications");
                for (int i = 0; i < notifications.length(); i++) {
                    // Each kept record is copied through its string form into the new array.
                    JSONObject not = new JSONObject(notifications.get(i).toString());
                    String _ts = not.get("ts").toString();
                    if (!_ts.equals(ts))
                        new_notifications.put(not);
                }
                // Only the notifications array is replaced; read and last keep their stored
                // values.
                notifDataObj.put("notifications",new_notifications);
                sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a push message only when service is "proximity" and an fcm map is present; others
     * return without changes. It builds a push record, may pass it to the JS callback, and appends
     * it to the store.
     */
    public void handleRemoteNotificationReceived(WritableMap notifMap) {
        Log.i("com.symerio.rnprox", notifMap.toString());
        // hasKey is checked first, so getString is not called on a missing service key.
        if (!notifMap.hasKey("service") || !notifMap.getString("service").equals("proximity")) {
            return;
        }

        if (!notifMap.hasKey("fcm")) {
            return;
        }

        Log.i("com.symerio.rnprox", "handleRemoteNotificationReceived");

        //Notification data for React Native App
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String notifDataString = sp.getString(KEY_NOTIFICATIONS, "");
        JSONObject notifDataObj;

        try {
            // content is a JSON string inside the message; it must parse, and it must have name
            // and description when fcm has no title.
            JSONObject contentObj = new JSONObject(notifMap.getString("content"));

            JSONObject pushObj = new JSONObject();
            // push.ts is parsed from the message's ts string; the stored record's own ts below is
            // the time of receipt instead.
            pushObj.put("ts", Long.parseLong(notifMap.getString("ts")));
            ReadableMap fcmMap = notifMap.getMap("fcm");

            // When the fcm map has a title, the body must be there too; otherwise the title and
            // body come from the content's name and description.
            if (fcmMap.hasKey("title")) {
                pushObj.put("title", fcmMap.getString("title"));
                pushObj.put("body",  fcmMap.getString("body"));

            } else {
                pushObj.put("title", contentObj.getString("name"));
                pushObj.put("body", contentObj.getString("description"));
            }

            //Stored notification info for RN App
            JSONObject notification = new JSONObject();
            notification.put("ts", System.currentTimeMillis());
            notification.put("push", pushObj);
            notification.put("content", contentObj);

            if(cbContentNotification != null) {
                // A message opened from the tray is still stored, but it is not passed to the
                // callback, and the callback stays set.
                if(!notifMap.hasKey("opened_from_tray")) {
                    WritableMap map = Arguments.createMap();
                    map.putString("jsonNotification", notification.toString());
                    cbContentNotification.invoke(map);
                    cbContentNotification = null;
                }
            }

            //The notifications for the RN App will be saved here (key "notifications")
            JSONArray notifications;
            if (notifDataString.equals("")) {
                notifDataObj = new JSONObject();
                notifDataObj.put("read", 0);
                notifications = new JSONArray();
                notifDataObj.put("last", 0);
            } else {
                notifDataObj = new JSONObject(notifDataString);
                notifications = notifDataObj.getJSONArray("notifications");
                // When the store already has last, it becomes the message's ts; otherwise it is 0.
                if (notifDataObj.has("last"))
                    notifDataObj.put("last", Long.parseLong(notifMap.getString("ts")));
                else
                    notifDataObj.put("last", 0);
            }
            notifications.put(notification);
            notifDataObj.put("notifications", notifications);

            Log.i("com.symerio.rnprox", "saving notifications");
            sp.edit().putString(KEY_NOTIFICATIONS, notifDataObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "Basic " plus the base64 of "appCode:appKey", or null when nothing is stored or the
     * JSON lacks a field. Example: appCode "a" and appKey "b" give "a:b", so the result is "Basic
     * YTpi". NO_WRAP keeps a newline out of the header value.
     */
    private String getApplicationCredentials () {
        String authorization = null;
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String jsonString = sp.getString(KEY_LISTENER_API_APPLICATION, "");
        if (!jsonString.isEmpty()) {
            try {
                JSONObject credentials = new JSONObject(jsonString);
                authorization = "Basic " + Base64.encodeToString((credentials.getString("appCode") + ":" + credentials.getString("appKey")).getBytes(), Base64.NO_WRAP);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return authorization;
    }

    /**
     * Overwrites any earlier account; a JSON error while building it still saves whatever fields
     * were set.
     */
    private void setListenerAccount (String name, String email, JSONObject device) {
        JSONObject accountObject = new JSONObject();
        try {
            accountObject.put("name", name);
            accountObject.put("email", email);
            accountObject.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        sp.edit().putString(KEY_LISTENER_API_ACCOUNT, accountObject.toString()).apply();
    }

    /**
     * Returns null when no account is stored or the stored value does not parse;
     * isListenerRegistered and syncTriggers both depend on that null.
     */
    public JSONObject getListenerAccount () {
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        String jsonString = sp.getString(KEY_LISTENER_API_ACCOUNT, "");
        JSONObject object = null;
        if (!jsonString.isEmpty()) {
            try {
                object = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * A tap on the notification opens the app package's MainActivity, reusing it when it is
     * already on top; request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
     * PendingIntent.
     */
    private PendingIntent getNotificationPendingIntent () {
        String packagePath = mContext.getPackageName();
        String classPath = mContext.getPackageName() + ".MainActivity";
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(packagePath, classPath);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return PendingIntent.getActivities(mContext, 0, new Intent[]{notificationIntent},
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private JSONObject getDefaultNotificationSettings () {
        SharedPreferences sp = mContext.getSharedPreferences("com.symerio.rnproximity.data", Context.MODE_PRIVATE);
        // The "{}" default turns missing settings into an empty object, which has no title, so no
        // notification is posted.
        String notifSettingsString = sp.getString(KEY_NOTIFICATIONS_SETTINGS, "{}");
        JSONObject notifSettingsObj = null;

        try {
            notifSettingsObj = new JSONObject(notifSettingsString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notifSettingsObj;
    }

    /**
     * Posts in up to two passes. With no thumbnail, it fetches one and calls itself again from the
     * listener. On fetch error, the second pass has ignoreLargeIcon true, which stops a second
     * fetch and drops the large icon.
     */
    private void showContentNotification(final ProximityContent content, boolean ignoreLargeIcon) {
        Log.i("com.symerio.rnprox","ProximityManager> showContentNotification");
        final Bitmap thumbnail = content.getThumbnail();

        if(!ignoreLargeIcon && thumbnail == null) {
            Log.i("com.symerio.rnprox", "get thumbnail before!");
            content.fetchThumbnail(new ThumbnailListener() {
                @Override
                public void onThumbnailReady() {
                    showContentNotification(content, false);
                }

                @Override
                public void onThumbnailError() {
                    Log.e("com.symerio.rnprox","ProximityManager> showContentNotification: could not fetch thumbnail");
                    showContentNotification(content, true);
                }
            });
            return;
        }

        JSONObject notifSettingsObj = getDefaultNotificationSettings();
        if (notifSettingsObj == null)
            return;

        String defaultNotifTitle = notifSettingsObj.optString("title");
        // optString returns "" for a missing key, so without a stored title, content notifications
        // are never posted.
        if (defaultNotifTitle == null || defaultNotifTitle.equals(""))
            return;

        String defaultNotifText = notifSettingsObj.optString("text");

        String color = notifSettingsObj.optString("color");
        Integer defaultNotifColor = null;
        // The hex string is read without its "#": "#FF8800" becomes "FF8800", which parses to
        // 16746496.
        if (color != null && !color.isEmpty())
            defaultNotifColor = Integer.parseInt(color.replace("#", ""), 16);

        // IDs count up from 1, so each notification gets its own id and none replaces an earlier
        // one.
        int notificationId = nAtomicId.incrementAndGet();

        // The content's own name and description win when non-empty; the stored defaults fill in
        // only for empty ones.
        String notificationTitle = (content.getName().length() > 0) ? content.getName() : defaultNotifTitle;
        String text = (content.getDescription().length() > 0) ? content.getDescription() : defaultNotifText;
        // The app's own icon resource is the small icon.
        int smallIcon =  mContext.getApplicationInfo().icon;

        PendingIntent pendingIntent = getNotificationPendingIntent();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder
                .setContentTitle(notificationTitle)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon);

        if(!ignoreLargeIcon && thumbnail != null) {
            mBuilder.setLargeIcon(thumbnail);
        }

        if (defaultNotifColor != null)
            mBuilder.setColor(defaultNotifColor);


        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, mBuilder.build());
    }

    private void scheduleNextSync() {
        // Replace any pending sync alarm with one SYNC_INTERVAL from now
        mAlarmManager.cancel(mSyncPendingIntent);
        // RTC_WAKEUP takes wall-clock time and can wake the device; the alarm fires once, so it
        // must be armed again after each sync.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SYNC_INTERVAL, mSyncPendingIntent);
    }
}
