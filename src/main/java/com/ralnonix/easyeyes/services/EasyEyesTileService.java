/*
 * Quick Settings tile that starts or stops EasyEyesService, deciding which by the saved running
 * flag and not by querying the service. Starting passes the active profile, when there is one, and
 * uses startForegroundService on Android 8 and later; stopping first cancels a scheduled profile's
 * alarms. The tile icon and the running flag are set at once, without waiting for the service.
 */
package com.ralnonix.easyeyes.services;

import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;

import unnamed.AlarmScheduler;
import unnamed.Profile;

public class EasyEyesTileService extends TileService {

    @Override
    public void onClick() {
        toggleService();
    }

    private void toggleService() {
        Profile currentProfile = AlarmScheduler.getActiveProfile();
        final Tile qsTile = getQsTile();
        if (MainApp.getSettings().isServiceRunning()) {
            // Cancelling first keeps the scheduler from turning the filter back on.
            if (null != currentProfile && currentProfile.isSchedulerEnabled())
                AlarmScheduler.cancelAlarms(getApplicationContext(), currentProfile);

            Intent serviceIntent = new Intent(this, EasyEyesService.class);

            stopService(serviceIntent);

            qsTile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_disabled));
            MainApp.getSettings().setServiceRunning(false);
        } else {
            Intent i = new Intent(this, EasyEyesService.class);
            if (null != currentProfile)
                i.putExtra("profile", currentProfile);

            qsTile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_enabled));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            } else {
                startService(i);
            }
            MainApp.getSettings().setServiceRunning(true);
        }
        // Icon changes reach the Quick Settings panel only after updateTile.
        qsTile.updateTile();
    }
}
