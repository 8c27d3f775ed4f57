/*
 * Runs a foreground service that lays a tinted, dimmed FilterView over the screen and keeps it in
 * step with start intents, broadcast actions and the light sensor. onCreate registers a receiver
 * for the stop/go, cancel and level-step actions and goes to the foreground. onStartCommand then
 * applies levels passed as extras, reapplies the current profile, or enables the filter.
 * enableFilter and disableFilter add and remove the overlay, set the saved running flag, switch
 * the button backlight and the light sensor, and announce the state by broadcasting stateIntent.
 * The brightness and temperature levels live in fields and reach the view through applyBrightness
 * and applyTemperature.
 */
package com.ralnonix.easyeyes.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;

import timber.log.Timber;

import unnamed.AlarmScheduler;
import unnamed.BrightnessHelper;
import unnamed.FilterView;
import unnamed.NotificationHelper;
import unnamed.Profile;

public class EasyEyesService extends Service implements SensorEventListener {

    private static final String TAG = EasyEyesService.class.getSimpleName();
    /**
     * Bound to the main looper, so the delayed sensor-enabling runnable always runs on the UI
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private int temperatureLevel;
    private int brightnessLevel;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private FilterView filterView = null;
    /**
     * Reused broadcast whose extras "quick_switch" and "brightness_level" report the filter state;
     * extras pile up between sends until onStartCommand clears them.
     */
    private Intent stateIntent;
    private SensorManager sensorManager;
    private boolean sensorEnabled; // set once the sensor start-up delay has passed
    /**
     * Set only when a start intent carries a "profile" extra, and kept across later starts that
     * carry none.
     */
    private Profile profile;
    private BrightnessHelper brightnessHelper;

    public EasyEyesService() {
        temperatureLevel = 0;
        brightnessLevel = 0;
        filterView = null;
        windowManager = null;
        layoutParams = null;
        sensorEnabled = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        brightnessHelper = new BrightnessHelper(getApplicationContext());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        stateIntent = new Intent(MainApp.imageChangeAction);

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(MainApp.stopGoAction);
        actionFilter.addAction(MainApp.cancelServiceAction);
        actionFilter.addAction(MainApp.filterIncreaseAction);
        actionFilter.addAction(MainApp.filterDecreaseAction);
        registerReceiver(actionReceiver, actionFilter);

        showNotification();
    }

    @Override
    public void onDestroy() {
        // The listener is dropped before disableFilter, because disableFilter unregisters it only
        // when bright-light detection is enabled.
        sensorManager.unregisterListener(this);
        // If disableFilter's permission check fails, "none" stays on stateIntent; otherwise
        // disableFilter replaces it with "off".
        stateIntent.putExtra("quick_switch", "none");
        disableFilter();
        unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        if (null != filterView)
            windowManager.removeView(filterView);

        MainApp.getSettings().setServiceRunning(false);
        return super.stopService(name);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For TYPE_LIGHT, values[0] is the ambient light in lux, so this fires when it exceeds 200
        // while the overlay is shown, detection is on and the 30 s start-up delay has passed.
        if ((Sensor.TYPE_LIGHT == sensorEvent.sensor.getType()) &&
                sensorEvent.values[0] > 200 &&
                null != filterView &&
                MainApp.getSettings().isDetectBrightLightEnabled() &&
                sensorEnabled) {
            Log.i("Sensor Changed", "onSensor Change :" + sensorEvent.values[0]);
            // OK leaves the filter off. Revert unregisters the listener, then starts the service
            // with the profile again, as it may have stopped itself meanwhile; its enableFilter
            // registers the listener again with a fresh 30 s delay.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.bright_light_title)
                    .setMessage(R.string.bright_light_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .setNegativeButton(R.string.revert, (dialog, which) -> {
                        sensorManager.unregisterListener(this);
                        Intent revertIntent = new Intent(getApplicationContext(), EasyEyesService.class)
                                .putExtra("profile", profile);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(revertIntent);
                        } else {
                            startService(revertIntent);
                        }
                    })
                    .create();

            int LAYOUT_FLAG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }
            // The service has no activity window, so the dialog needs an overlay window type to
            // appear at all.
            alertDialog.getWindow().setType(LAYOUT_FLAG);

            alertDialog.show();

            // Manually set the title colors
            int titleDividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            // getIdentifier returns 0 when the id does not exist, which is why the divider and the
            // title are null-checked.
            View titleDivider = alertDialog.findViewById(titleDividerId);
            if (titleDivider != null)
                titleDivider.setBackgroundColor(getResources().getColor(R.color.easy_eyes_dark));
            int alertTitleId = alertDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView alertTitle = alertDialog.findViewById(alertTitleId);
            if (alertTitle != null)
                alertTitle.setTextColor(getResources().getColor(R.color.easy_eyes_dark));

            // The filter is removed whatever the user picks; if a scheduled profile is active,
            // only its alarms are cancelled and the service keeps running, otherwise it stops
            // itself.
            disableFilter();
            showNotification();
            if (null != profile && profile.isSchedulerEnabled()) {
                AlarmScheduler.cancelAlarms(getApplicationContext(), profile);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        if (Sensor.TYPE_LIGHT == sensor.getType()) {
            Log.i("Sensor Changed", "Accuracy :" + i);
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each step is wrapped in the try so that an exception from one action is printed
                // and does not escape onReceive.
                String action = intent.getAction();
                if (MainApp.stopGoAction.equals(action)) {
                    toggleFilter();
                } else if (MainApp.cancelServiceAction.equals(action)) {
                    disableFilter();
                    stopSelf();
                } else if (MainApp.filterIncreaseAction.equals(action)) {
                    increaseBrightness();
                } else if (MainApp.filterDecreaseAction.equals(action)) {
                    decreaseBrightness();
                } else {
                    Log.i(TAG, "Action not recognized: " + action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Clearing these extras makes each start broadcast only the state it sets itself.
        stateIntent.removeExtra("quick_switch");
        stateIntent.removeExtra("brightness_level");

        if (null != intent) {
            if (intent.hasExtra("profile")) {
                profile = (Profile) intent.getSerializableExtra("profile");
            }
        }

        // Three branches: level extras adjust the live view, "profile_update" reapplies the stored
        // profile, and any other start, including the null intent START_STICKY brings after a
        // restart, enables the filter.
        if (null != intent && (intent.hasExtra("brightness") || intent.hasExtra("filter") || intent.hasExtra("update_notification"))) {
            if (intent.hasExtra("brightness")) {
                brightnessLevel = (Integer) intent.getSerializableExtra("brightness");
                applyBrightness(brightnessLevel);
            }
            if (intent.hasExtra("filter")) {
                temperatureLevel = (Integer) intent.getSerializableExtra("filter");
                applyTemperature(temperatureLevel);
            }
            if (intent.hasExtra("update_notification"))
                showNotification();
        } else if (null != intent && intent.hasExtra("profile_update")) {
            // Reads the profile field, so the profile must come with this intent or an earlier
            // one. Levels use the same 0..100 to 0..225 scale as applyBrightness, e.g. 40 gives
            // 90.
            int brightnessInt = (int) (profile.getBrightnessLevel() * 2.25);
            if (filterView != null) {
                filterView.setPaintDim(brightnessInt);
                filterView.setPaintTint(profile.getTemperatureLevel());
                filterView.postInvalidate();
            }
            loadLevels();
            showNotification();
            sendBroadcast(stateIntent);
        } else {
            enableFilter();
            showNotification();
        }

        // START_STICKY asks the system to recreate the service after it is killed; it is then
        // started with a null intent and takes the enableFilter branch.
        return START_STICKY;
    }

    private void showNotification() {
        Notification notification = NotificationHelper.build(getApplicationContext(), profile, brightnessLevel);
        // Using the same id each time replaces the notification in place; calling this from
        // onCreate meets the startForegroundService requirement of going to the foreground
        // promptly.
        startForeground(121, notification);
    }

    /**
     * Load the temp and brightness levels
     */
    private void loadLevels() {
        // A profile overrides the global settings for both levels and for the
        // lowest-system-brightness option.
        if (null != profile) {
            temperatureLevel = profile.getTemperatureLevel();
            brightnessLevel = profile.getBrightnessLevel();
            if (profile.isLowestSystemBrightness()) {
                brightnessHelper.applyMinimumBrightness();
            }
        } else {
            temperatureLevel = MainApp.getSettings().getTemperatureLevel();
            brightnessLevel = MainApp.getSettings().getBrightnessLevel();
            if (MainApp.getSettings().isLowestSystemBrightness()) {
                brightnessHelper.applyMinimumBrightness();
            }
        }
    }

    /**
     * Create the layout parameters
     */
    private void createLayoutParams() {
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        // With transparent keys the overlay is a square larger than the screen and
        // FLAG_LAYOUT_NO_LIMITS lets it run past the screen edges; otherwise it matches the parent
        // window.
        if (MainApp.getSettings().isTransparentKeys()) {
            int baseScreenSize = getOverlaySize();
            Timber.d("modifiedScreenSize: " + baseScreenSize);
            this.layoutParams = new WindowManager.LayoutParams(
                    baseScreenSize, baseScreenSize,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            this.layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,

                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
        }
        // Android 12 blocks touches that pass through overlays more opaque than 0.8, so the window
        // alpha is kept just below that.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            this.layoutParams.alpha = 0.79f;
        }

        if (MainApp.getSettings().isAnimateFilter()) {
            this.layoutParams.windowAnimations = android.R.style.Animation_Toast;
        }
    }

    private int getOverlaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // For example, a 1080x2400 display gives 2400, and 2400 * 1.3 = 3120 pixels per side.
        int largestSide = width > height ? width : height;
        // Oversize the overlay beyond the largest screen side
        double immersiveRateFix = 1.3;
        return (int) (largestSide * immersiveRateFix);
    }

    /**
     * Enable the Filter View
     */
    private void enableFilter() {
        // Without overlay and write-settings permission on Android 6 and later, nothing happens
        // and the service stays in the foreground with no filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Settings.canDrawOverlays(this) && Settings.System.canWrite(this))) {
            MainApp.getSettings().setServiceRunning(true);
            loadLevels();
            // Layout params must exist before addView and before disableButtonBacklight, which
            // changes them and updates the view's layout.
            createLayoutParams();
            stateIntent.putExtra("quick_switch", "on");
            sendBroadcast(stateIntent);
            // The view is created only once; repeated calls keep the existing overlay but
            // re-register the sensor and restart the 30 s delay.
            if (null == filterView) {
                filterView = new FilterView(this, temperatureLevel, brightnessLevel);
                windowManager.addView(filterView, layoutParams);
                filterView.invalidate();
                disableButtonBacklight();
            }
            if (MainApp.getSettings().isDetectBrightLightEnabled()) {
                // Ignore the sensor for the first 30 seconds
                sensorEnabled = false;
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
                // Runs enableSensorRunnable on the main handler after 30000 ms; disableFilter
                // removes it again so the flag cannot be set after the filter is gone.
                mainHandler.postDelayed(enableSensorRunnable, 30000);
            }
            AlarmScheduler.scheduleAlarms(getApplicationContext());
        }
    }

    private Runnable enableSensorRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "enableSensorRunnable");
            sensorEnabled = true;
        }
    };

    /**
     * Disable the Filter View
     */
    private void disableFilter() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Settings.canDrawOverlays(this) && Settings.System.canWrite(this))) {
            MainApp.getSettings().setServiceRunning(false);
            stateIntent.putExtra("quick_switch", "off");
            sendBroadcast(stateIntent);

            // Brightness changes made by BrightnessHelper are undone only if it reports them
            // active.
            if (brightnessHelper.isActive()) {
                brightnessHelper.deactivate();
            }

            restoreButtonBacklight();

            // Removing the view is skipped when no overlay exists, so repeated calls are harmless;
            // the field is then cleared so enableFilter builds a fresh view.
            if (null != filterView)
                windowManager.removeView(filterView);

            filterView = null;

            if (MainApp.getSettings().isDetectBrightLightEnabled()) {
                sensorEnabled = false;
                sensorManager.unregisterListener(this);
                mainHandler.removeCallbacks(enableSensorRunnable);
            }
        }
    }

    private void disableButtonBacklight() {
        //no issues here in older version where all granted at install, but x23 checks on running
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)
                        && Settings.System.canWrite(this))) {
            if (MainApp.getSettings().shouldDisableButtonBacklight()) {
                try {
                    // The current system value is saved before it is forced to 0, so
                    // restoreButtonBacklight can write it back; any failure is printed and the
                    // backlight is left as it was.
                    int lastValue = Settings.System.getInt(this.getContentResolver(), "button_key_light", 0);
                    MainApp.getSettings().setButtonBacklightValue(lastValue);
                    Settings.System.putInt(getApplicationContext().getContentResolver(),
                            "button_key_light", 0);
                    // A buttonBrightness of 0 turns the keys' backlight off while this window is
                    // shown; updateViewLayout applies the change to the overlay already added.
                    this.layoutParams.buttonBrightness = 0.0F;
                    windowManager.updateViewLayout(filterView, layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void restoreButtonBacklight() {
        //no issues here in older version where all granted at install, but x23 checks on running
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)
                        && Settings.System.canWrite(this))) {
            if (MainApp.getSettings().shouldDisableButtonBacklight()) {
                try {
                    int value = MainApp.getSettings().getButtonBacklightValue();
                    Settings.System.putInt(getApplicationContext().getContentResolver(),
                            "button_key_light", value);
                    // -1 means no override; the layout is not pushed to the view here because
                    // disableFilter removes the view right after.
                    this.layoutParams.buttonBrightness = -1.0F;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Increase the brightness level
     */
    private void increaseBrightness() {
        // Each step adds 10 and clamps at 100; temperature moves along only when no clamping
        // happened, e.g. 95 becomes 100 with temperature unchanged, while 40 becomes 50 and
        // temperature rises by 10.
        brightnessLevel += 10;
        if (brightnessLevel > 100) {
            brightnessLevel = 100;
        } else {
            temperatureLevel += 10;
            applyTemperature(temperatureLevel);
        }
        applyBrightness(brightnessLevel);
        showNotification();
        stateIntent.putExtra("brightness_level", brightnessLevel);
        Log.i(TAG, "Filter Level: " + temperatureLevel);
        // With an overlay the apply methods have already broadcast stateIntent, so it is sent here
        // only when no view exists.
        if (null == filterView)
            sendBroadcast(stateIntent);
    }

    /**
     * Decrease the brightness level
     */
    private void decreaseBrightness() {
        // Mirrors increaseBrightness: -10 clamped at 0, e.g. 5 becomes 0 with temperature
        // unchanged, while 50 becomes 40 and temperature falls by 10.
        brightnessLevel -= 10;
        if (brightnessLevel < 0) {
            brightnessLevel = 0;
        } else {
            temperatureLevel -= 10;
            applyTemperature(temperatureLevel);

        }
        applyBrightness(brightnessLevel);
        showNotification();
        stateIntent.putExtra("brightness_level", brightnessLevel);
        Log.i(TAG, "Filter Level: " + temperatureLevel);
        if (null == filterView)
            sendBroadcast(stateIntent);
    }

    /**
     * Toggle the filter view
     */
    private void toggleFilter() {
        if (null == filterView) {
            enableFilter();
        } else {
            // Scheduled alarms are cancelled before turning off, so a scheduled profile does not
            // bring the filter back.
            if (null != profile && profile.isSchedulerEnabled()) {
                AlarmScheduler.cancelAlarms(getApplicationContext(), profile);
            }
            disableFilter();
        }
        showNotification();
    }

    /**
     * Apply the brightness level
     *
     * @param brightness the brightness level
     */
    private void applyBrightness(int brightness) {
        if (null != filterView) {
            // Levels 0..100 map to a dim value of 0..225, e.g. 100 gives 225 and 40 gives 90.
            filterView.setPaintDim((int) (brightness * 2.25));
            filterView.postInvalidate();
            sendBroadcast(stateIntent);
        }
    }

    /**
     * Apply the filter level as tint
     *
     * @param filterIntensity the level of the Filter
     */
    public void applyTemperature(int filterIntensity) {
        // The 0..100 check reads the temperatureLevel field rather than the argument; every caller
        // in this file passes that field.
        if (temperatureLevel >= 0 && temperatureLevel <= 100) {
            if (null != filterView) {
                filterView.setPaintTint(filterIntensity);
                filterView.postInvalidate();
                sendBroadcast(stateIntent);
            }
        }
    }

}
