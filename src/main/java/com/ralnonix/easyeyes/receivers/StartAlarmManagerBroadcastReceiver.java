/*
 * Schedules, cancels and handles one-shot alarms that carry a profile as a JSON extra;
 * createPendingIntent is shared so that setting and cancelling refer to the same alarm for a given
 * profile id. When the alarm fires, a partial wake lock is held while the profile is restored. The
 * profile's temporary disable flag is cleared, the profile is sent to EasyEyesService, and
 * AlarmScheduler is called to schedule its next alarms.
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

public class StartAlarmManagerBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = StartAlarmManagerBroadcastReceiver.class.getSimpleName();

    public void cancelAlarm(Context context, Profile profile) {
        Log.i(TAG, "cancelAlarm: " + profile.getId());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Extras are ignored when matching, so this cancels the pending alarm with this component
        // and profile id whatever JSON it carries.
        PendingIntent intent = createPendingIntent(context, profile);
        manager.cancel(intent);
    }

    public PendingIntent createPendingIntent(Context context, Profile profile) {
        Intent intent = new Intent(context, StartAlarmManagerBroadcastReceiver.class);

        Gson profileSerializer = new Gson();
        String profileJson = profileSerializer.toJson(profile);
        intent.putExtra("profile", profileJson);

        // The profile id is the request code, and FLAG_UPDATE_CURRENT makes an existing alarm
        // carry the newest profile JSON.
        return PendingIntent.getBroadcast(context, profile.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void setStartAlarm(Context context, long timeInMillis, Profile profile) {
        Log.i(TAG, "startAlarm: " + profile.getId());

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent intent = createPendingIntent(context, profile);

        // A wall-clock alarm that wakes the device; setting it again for the same profile replaces
        // the earlier one.
        manager.set(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasyEyesWake");

        try {
            wl.acquire();

            Gson profileSerializer = new Gson();
            String jsonStartProfile = intent.getStringExtra("profile");
            Profile profile =
                    profileSerializer.fromJson(jsonStartProfile, Profile.class);

            // Clearing the flag means a profile that was temporarily disabled becomes active again
            // each time its alarm fires.
            profile.setTempDisable(false);

            Intent serviceIntent = new Intent(context, EasyEyesService.class);
            serviceIntent.putExtra("profile", profile);

            if(MainApp.getSettings().isServiceRunning()) {
                // The extra marks an update to a service that settings report as already running.
                serviceIntent.putExtra("profile_update", profile.getId());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }

            // Unlike the other alarm receiver, this one reschedules unconditionally.
            AlarmScheduler.scheduleAlarms(context, profile);
        } finally {
            wl.release();
        }
    }
}
