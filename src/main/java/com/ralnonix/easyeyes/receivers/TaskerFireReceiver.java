/*
 * Reads the plug-in bundle from a Tasker fire intent and starts or stops EasyEyesService. "off",
 * or a toggle while Settings reports the service running, stops it. "on", or a toggle otherwise,
 * starts it and hands over the profile whose schedule window holds now. Any other task value does
 * nothing.
 */
package com.ralnonix.easyeyes.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.services.EasyEyesService;

import unnamed.AlarmScheduler;
import unnamed.Profile;

/**
 * Tasker's fire broadcast hands back the bundle TaskerPreferences returned: its taskKey turns the
 * filter on, off, or toggles it the way ShortcutResult does.
 */
public class TaskerFireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (bundle == null) {
            return;
        }
        String task = bundle.getString("taskKey", "toggle");
        boolean running = MainApp.getSettings().isServiceRunning();
        Profile profile = AlarmScheduler.getActiveProfile();

        if ("off".equals(task) || ("toggle".equals(task) && running)) {
            // Only a toggle cancels the active scheduled profile's alarms; an explicit "off" stops
            // the service but leaves them booked.
            if ("toggle".equals(task) && profile != null && profile.isSchedulerEnabled()) {
                AlarmScheduler.cancelAlarms(context, profile);
            }
            context.stopService(new Intent(context, EasyEyesService.class));
        } else if ("on".equals(task) || "toggle".equals(task)) {
            Intent serviceIntent = new Intent(context, EasyEyesService.class);
            if (profile != null) {
                serviceIntent.putExtra("profile", profile);
            }
            // From Android O, a service started from the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
