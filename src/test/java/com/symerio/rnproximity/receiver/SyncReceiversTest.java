/*
 * Robolectric test that, after registration, the scheduled alarm and then a boot broadcast each
 * lead to a started service after a simulated process restart, and that the boot path logs
 * re-adding a geofence under the SDK's log tag.
 */
package com.symerio.rnproximity.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.symerio.rnproximity.Sdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyncReceiversTest {

    @Rule
    public final Sdk.ApiServer server = new Sdk.ApiServer();

    @Test
    public void scheduledAlarmAndBootBothSync() throws Exception {
        Sdk.registered();
        ShadowAlarmManager.ScheduledAlarm alarm = Sdk.alarms().peekNextScheduledAlarm();

        // half an hour on, in a new process
        Sdk.restart();
        // Clearing started services first means the wait below can only be satisfied by a service
        // the alarm starts, not one left over from registration.
        shadowOf(Sdk.app()).clearStartedServices();
        Sdk.alarms().fireAlarm(alarm);
        Sdk.waitFor(() -> shadowOf(Sdk.app()).peekNextStartedService() != null);

        // a reboot has cleared the system's geofences: the sync registers them again
        Sdk.restart();
        shadowOf(Sdk.app()).clearStartedServices();
        // Clearing the log restricts the assertion to messages written after the boot broadcast.
        ShadowLog.clear();
        Sdk.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Sdk.waitFor(() -> shadowOf(Sdk.app()).peekNextStartedService() != null);
        assertTrue(ShadowLog.getLogsForTag("com.symerio.rnprox").stream().anyMatch(log -> log.msg.equals("adding geo-plaza")));
    }
}
