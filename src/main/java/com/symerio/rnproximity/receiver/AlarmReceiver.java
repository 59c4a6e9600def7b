/*
 * When an alarm broadcast arrives, asks the ProximityManager singleton, built from the application
 * context, to sync its triggers again.
 */
package com.symerio.rnproximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symerio.rnproximity.core.ProximityManager;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ProximityManager.getInstance(context.getApplicationContext()).syncTriggers();
    }
}
