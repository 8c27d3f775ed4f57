/*
 * Schedules, cancels and handles one-shot alarms that carry a profile as a JSON extra. setEndAlarm
 * and cancelAlarm both go through createPendingIntent, so they refer to the same alarm for a given
 * profile id. When the alarm fires, the receiver holds a partial wake lock. It starts
 * EasyEyesService with the profile AlarmScheduler reports as active, or stops the service if none
 * is active. It then hands the fired profile back to AlarmScheduler to schedule its next alarms.
 */
package com.ralnonix.easyeyes.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.services.EasyEyesService;

import unnamed.AlarmScheduler;
import unnamed.Profile;

public class EndAlarmManagerBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = EndAlarmManagerBroadcastReceiver.class.getSimpleName();

    /**
     * A rebuilt PendingIntent matches the scheduled one because matching ignores extras and
     * compares the target component and request code.
     */
    public void cancelAlarm(Context context, Profile profile) {
        Log.i(TAG, "cancelAlarm: " + profile.getId());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = createPendingIntent(context, profile);
        manager.cancel(intent);
    }

    public void setEndAlarm(Context context, long timeInMillis, Profile profile) {
        Log.i(TAG, "endAlarm: " + profile.getId());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent intent = createPendingIntent(context, profile);

        // RTC_WAKEUP uses wall-clock time and wakes the device. Setting the same PendingIntent
        // again replaces the earlier alarm for this profile.
        manager.set(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
    }

    public PendingIntent createPendingIntent(Context context, Profile profile) {
        Intent intent = new Intent(context, EndAlarmManagerBroadcastReceiver.class);

        Gson profileSerializer = new Gson();
        String profileJson = profileSerializer.toJson(profile);
        intent.putExtra("profile", profileJson);

        // The profile id is the request code, so each profile gets its own alarm.
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing match, so the latest profile
        // JSON is the one delivered.
        return PendingIntent.getBroadcast(context, profile.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasyEyesWake");

        try {
            wl.acquire();

            // Whether the service starts or stops depends on the currently active profile, not on
            // the profile that fired this alarm.
            Profile profile = AlarmScheduler.getActiveProfile();

            if (profile != null) {
                Intent serviceIntent = new Intent(context, EasyEyesService.class);
                serviceIntent.putExtra("profile", profile);

                if (MainApp.getSettings().isServiceRunning()) {
                    // Added only while settings say the service is running, so the service can
                    // tell an update to a running instance from a fresh start.
                    serviceIntent.putExtra("profile_update", profile.getId());
                }

                // From Android O the service must be started with startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            } else {
                Intent serviceIntent = new Intent(context, EasyEyesService.class);
                context.stopService(serviceIntent);
            }

            Gson profileSerializer = new Gson();
            // The fired profile is restored from its JSON extra, and its alarms are rescheduled
            // only if it has a start time.
            profile = profileSerializer.fromJson(intent.getStringExtra("profile"), Profile.class);

            if (profile.getStartTime() != null) {
                AlarmScheduler.scheduleAlarms(context, profile);
            }
        } finally {
            // Released in finally so that an exception in the work above still frees the wake
            // lock.
            wl.release();
        }
    }
}
