/*
 * Keeps process-wide state in static fields once the application is created: the Settings object,
 * three receiver instances, and intent action strings built from the package_name resource.
 * onCreate fills all of these first, so getInstance and getSettings throw IllegalStateException if
 * they are called before it has run. It also holds at most one preloaded interstitial ad.
 * loadInterstitialAd replaces that ad when its asynchronous callback arrives, and
 * showInterstitialAd uses the ad up and starts the next load. showPermissionDialog, isPlayStore
 * and isPremium are static helpers that work only on the Context they are given.
 */
package com.ralnonix.easyeyes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralnonix.easyeyes.receivers.EndAlarmManagerBroadcastReceiver;
import com.ralnonix.easyeyes.receivers.StartAlarmManagerBroadcastReceiver;
import com.ralnonix.easyeyes.receivers.SunriseSunsetBroadcastReceiver;
import com.ralnonix.easyeyes.utilities.Settings;
import com.ralnonix.easyeyes.utilities.Tracker;

import timber.log.Timber;

public class MainApp extends Application {

    /**
     * Tag for log messages from this class; it is the simple class name, "MainApp".
     */
    public static final String logTag = MainApp.class.getSimpleName();

    /**
     * Null until onCreate runs, which sets it once; read it through getSettings so a call made too
     * early fails with a clear exception instead of a null.
     */
    public static Settings settings = null;
    public static MainApp instance = null;
    /**
     * The receiver getters below return these fields without a null check, so they are null before
     * onCreate.
     */
    public static StartAlarmManagerBroadcastReceiver startAlarmReceiver;
    public static EndAlarmManagerBroadcastReceiver endAlarmReceiver;
    public static SunriseSunsetBroadcastReceiver sunriseSunsetReceiver;
    /**
     * Each action is the package_name string followed by a fixed suffix, for example
     * "<package_name>.IMAGE_CHANGE". All of them stay null until onCreate has run.
     */
    public static String imageChangeAction;
    public static String stopGoAction;
    public static String cancelServiceAction;
    public static String filterIncreaseAction;
    public static String filterDecreaseAction;

    /**
     * Null while no ad has loaded, after a failed load, and right after an ad is shown; the load
     * callbacks write it asynchronously.
     */
    public InterstitialAd interstitialAd;

    /**
     * Throws when onCreate has not yet stored the application object in this process.
     */
    public static void ensureInstance() {
        if (instance == null) {
            throw new IllegalStateException("Application not created yet!");
        }
    }

    public static MainApp getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * Opens a dialog whose OK button sends the user to the overlay and system-write-settings
     * permission screens for this package. The passed context is used both to build the dialog and
     * to start activities, so it has to be one that can show a dialog.
     */
    public static void showPermissionDialog(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Setting Dialog Title
        alertDialog.setTitle(R.string.activate_permission_prompt_title);
        // Setting Dialog Message
        alertDialog.setMessage(R.string.activate_permission_prompt);
        // Positive button opens the overlay and write-settings permission screens
        alertDialog.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both permission checks and screens exist only from API 23 (M); below that OK
                // does nothing. If both permissions are missing, both screens are started in turn,
                // and the second one ends up on top.
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                if(currentapiVersion >= Build.VERSION_CODES.M){
                    if(!android.provider.Settings.canDrawOverlays(context)){
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }
                if(currentapiVersion >= Build.VERSION_CODES.M){
                    if(!android.provider.Settings.System.canWrite(context)){
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }
                }
            }
        });
        // Cancel has no listener, so it only dismisses the dialog.
        alertDialog.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = alertDialog.show();

        // The divider and title views are looked up by their platform id names. getIdentifier
        // returns 0 for an unknown name, and findViewById then returns null, which is why both
        // are checked.
        int dividerId = dialog.getContext().getResources()
            .getIdentifier("android:id/titleDivider", null, null);
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(context.getResources().getColor(R.color.easy_eyes_dark));
        }

        int textViewId = dialog.getContext().getResources()
            .getIdentifier("android:id/alertTitle", null, null);
        TextView tv = dialog.findViewById(textViewId);
        if (tv != null) {
            tv.setTextColor(context.getResources().getColor(R.color.easy_eyes_dark));
        }
    }

    /**
     * Same guard as ensureInstance, applied to the settings field.
     */
    public static void ensureSettings() {
        if (settings == null) {
            throw new IllegalStateException("Settings not created yet!");
        }
    }

    public static Settings getSettings() {
        ensureSettings();
        return settings;
    }

    public static StartAlarmManagerBroadcastReceiver getStartAlarmReceiver() {
        return startAlarmReceiver;
    }

    public static EndAlarmManagerBroadcastReceiver getEndAlarmReceiver() {
        return endAlarmReceiver;
    }

    public static SunriseSunsetBroadcastReceiver getSunriseSunsetReceiver() {
        return sunriseSunsetReceiver;
    }

    /**
     * Both flags come from boolean resources, so they are fixed by the app's resources and do not
     * change while it runs.
     */
    public static boolean isPlayStore(Context mContext) {
        return mContext.getResources().getBoolean(R.bool.isPlayStore);
    }

    public static boolean isPremium(Context mContext) {
        return mContext.getResources().getBoolean(R.bool.isPremium);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and settings are set first so that the calls below, and anything started
        // afterwards, can reach them through getInstance and getSettings.
        instance = this;
        settings = Settings.getInstance(getBaseContext());
        startAlarmReceiver = new StartAlarmManagerBroadcastReceiver();
        endAlarmReceiver = new EndAlarmManagerBroadcastReceiver();
        sunriseSunsetReceiver = new SunriseSunsetBroadcastReceiver();
        imageChangeAction = getString(R.string.package_name) + ".IMAGE_CHANGE";
        stopGoAction = getString(R.string.package_name) + ".STOP_GO_SERVICE";
        cancelServiceAction = getString(R.string.package_name) + ".CANCEL_SERVICE";
        filterIncreaseAction = getString(R.string.package_name) + ".FILTER_INCREASE_SERVICE";
        filterDecreaseAction = getString(R.string.package_name) + ".FILTER_DECREASE_SERVICE";

        // Starts the first ad load early so an ad may already be cached when a screen first asks
        // to show one.
        loadInterstitialAd();
        // Tracker.init has to come before Tracker.getInstance on the next line.
        Tracker.init(this);
        Tracker.getInstance().setSource(Tracker.Source.APP);

        init();
    }

    /**
     * Application section initialized from onCreate
     */
    public final void init() {
        // Nothing to initialize
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is logged; every other level is simply passed to the
        // superclass.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.d(logTag, "Application is critical memory");
                break;
        }
    }

    public void loadInterstitialAd() {
        // load returns at once, and one of the two callbacks later sets interstitialAd. A second
        // call made while a load is still pending starts another load, and whichever callback runs
        // last decides the cached ad.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
            this, "ca-app-pub-0000000000000000/0000000000",
            adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Clearing the cache on failure makes the next showInterstitialAd call start a
                    // fresh load instead of showing a stale ad.
                    Timber.d(logTag, adError.getMessage());
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    Timber.d(logTag, "onAdLoaded");
                }
            });
    }

    /**
     * Shows the cached ad if one has loaded; an ad shows only once, so it is then dropped and the
     * next one loaded. Otherwise it starts a load and shows nothing this time.
     */
    public void showInterstitialAd(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.show(activity);
            interstitialAd = null;
            loadInterstitialAd();
        } else {
            loadInterstitialAd();
        }
    }

}
