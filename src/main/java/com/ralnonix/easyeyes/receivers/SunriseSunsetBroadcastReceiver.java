/*
 * Handles the alarm that refreshes a profile's sunrise/sunset times. set and cancel share
 * createPendingIntent, keyed by profile id. When the alarm fires, the profile is restored from its
 * JSON extra under a partial wake lock, and SunTimeCalculator recomputes its times. The updated
 * profile replaces its equal entries in MainActivity.profiles, and that list is saved to settings.
 * If scheduling is enabled, AlarmScheduler then re-arms its start and end alarms.
 */
package com.ralnonix.easyeyes.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.activities.MainActivity;

import unnamed.AlarmScheduler;
import unnamed.Profile;
import unnamed.SunTimeCalculator;

public class SunriseSunsetBroadcastReceiver extends BroadcastReceiver {

    public static final String TAG = SunriseSunsetBroadcastReceiver.class.getSimpleName();

    public void cancelAlarm(Context context, Profile profile) {
        // Only the log line uses the negated id. The PendingIntent still uses profile.getId(), and
        // this receiver's component keeps it separate from start and end alarms with the same id.
        int id = -1 * profile.getId();
        Log.i(TAG, "cancelAlarm: " + id);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = createPendingIntent(context, profile);
        manager.cancel(intent);
    }

    public void setSunriseSunsetAlarm(Context context, long timeInMillis, Profile profile) {
        int id = -1 * profile.getId();
        Log.i(TAG, "startAlarm: " + id);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent intent = createPendingIntent(context, profile);

        // A wall-clock alarm that wakes the device and replaces any earlier refresh alarm for this
        // profile.
        manager.set(AlarmManager.RTC_WAKEUP, timeInMillis, intent);
    }

    public PendingIntent createPendingIntent(Context context, Profile profile) {
        Intent intent = new Intent(context, SunriseSunsetBroadcastReceiver.class);

        Gson profileSerializer = new Gson();
        String profileJson = profileSerializer.toJson(profile);
        intent.putExtra("profile", profileJson);

        return PendingIntent.getBroadcast(context, profile.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EasyEyesWake");

        try {
            wl.acquire();

            Gson profileSerializer = new Gson();

            String jsonProfile = intent.getStringExtra("profile");
            Profile profile = profileSerializer.fromJson(jsonProfile, Profile.class);

            // Sun times are recomputed only for profiles still marked sunrise/sunset; other
            // profiles go straight to the scheduling check.
            if (profile.isSunriseSunset()) {
                profile = SunTimeCalculator.updateSunTimes(context, profile);

                Log.i(TAG, "ID = " + profile.getId());

                // Every entry that Profile.equals matches against the updated profile is replaced
                // at the same index in MainActivity.profiles.
                for (int i = 0; i < MainActivity.getProfiles().size(); i++) {
                    if (MainActivity.getProfiles().get(i).equals(profile)) {
                        MainActivity.profiles.set(i, profile);
                    }
                }

                // Saves the whole list, so the recomputed times survive beyond this broadcast.
                MainApp.getSettings().setProfiles(MainActivity.profiles);
            }

            // Scheduling uses the updated profile when sun times were recomputed, so new alarms
            // follow the fresh times.
            if (profile.isSchedulerEnabled()) {
                AlarmScheduler.scheduleAlarms(context, profile);
            }
        } finally {
            wl.release();
        }
    }
}
