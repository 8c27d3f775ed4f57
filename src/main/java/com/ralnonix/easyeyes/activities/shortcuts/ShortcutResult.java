/*
 * Acts as an on/off switch for the filter service when launched from a home-screen shortcut, and
 * shows no screen of its own. If settings say the service is running, it cancels the active
 * profile's alarms when that profile's scheduler is on, then stops the service. Otherwise it
 * starts the service and passes the active profile if there is one. It finishes at once either
 * way.
 */
package com.ralnonix.easyeyes.activities.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.services.EasyEyesService;

import unnamed.AlarmScheduler;
import unnamed.Profile;

public class ShortcutResult extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Profile profile = AlarmScheduler.getActiveProfile();

        if (MainApp.getSettings().isServiceRunning()) {
            if (profile != null && profile.isSchedulerEnabled())
                AlarmScheduler.cancelAlarms(getApplicationContext(), profile);

            Intent serviceIntent = new Intent(this, EasyEyesService.class);
            stopService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(this, EasyEyesService.class);

            if (profile != null)
                serviceIntent.putExtra("profile", profile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);
        }

        finish();
    }
}
