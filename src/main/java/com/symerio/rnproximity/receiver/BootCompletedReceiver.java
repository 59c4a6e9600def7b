package com.symerio.rnproximity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symerio.rnproximity.core.ProximityManager;

/**
 * After the device boots, triggers are synced again through ProximityManager.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ProximityManager.getInstance(context.getApplicationContext()).syncTriggers();
    }
}
