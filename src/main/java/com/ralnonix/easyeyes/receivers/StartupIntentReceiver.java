/*
 * Rebuilds scheduling state from the saved profile list when the broadcast arrives. It first
 * clears the service-running flag, then re-arms AlarmScheduler alarms for profiles with scheduling
 * enabled and a sunrise/sunset refresh alarm for profiles that use sun times.
 */
package com.ralnonix.easyeyes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.activities.MainActivity;

import java.util.List;

import unnamed.AlarmScheduler;
import unnamed.Profile;
import unnamed.SunTimeCalculator;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // With the flag cleared, the alarm receivers stop adding the profile_update extra until
        // something sets the flag again.
        MainApp.getSettings().setServiceRunning(false);

        List<Profile> profileList = MainActivity.getProfiles();

        // A null list means there is nothing to re-arm.
        if (profileList != null) {
            for (int i = 0; i < profileList.size(); i++) {
                if (profileList.get(i).isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(context, profileList.get(i));
                }
                if (profileList.get(i).isSunriseSunset()) {
                    // Next sunrise/sunset refresh in 48 hours
                    MainApp.getSunriseSunsetReceiver().setSunriseSunsetAlarm(context, System.currentTimeMillis() + SunTimeCalculator.REFRESH_DELAY, profileList.get(i));
                }
            }
        }
    }
}
