/*
 * Checks MainActivity's rate, share and donate buttons, the rate prompt's schedule, and how the
 * activity answers its location request. The prompt time is kept in seconds in settings. A first
 * launch books it three days ahead, a launch past that time shows the prompt, and the prompt's
 * buttons either put it off again or end it. Location answers are fed straight to
 * onRequestPermissionsResult and checked on the stored profile list, where only the sunrise-sunset
 * profile is expected to change.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.ralnonix.easyeyes.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Profile;

/**
 * Jobs 16 and 18: rate, share and donate, the rate prompt at start, and the answer to the location
 * request.
 */
public class MainScreenTest extends AppTestBase {

    /**
     * Three days in seconds, 259200, matching the seconds stored as the rate time.
     */
    private static final long DAYS_3 = 3 * 24 * 60 * 60;

    /**
     * Clicks the view with the given id and returns the activity that click started.
     */
    private Intent click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rateShareAndDonateOpenTheStoreAndTheShareSheet() {
        MainActivity activity = launchMain();
        assertEquals("market://details?id=com.ralnonix.easyeyes", click(activity, R.id.rate).getDataString());

        Intent chooser = click(activity, R.id.share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the share text carries a Play
        // store link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));

        assertTrue(click(activity, R.id.donate_settings).getDataString().startsWith("market://details?id="));
    }

    @Test
    public void theRatePromptComesThreeDaysAfterTheFirstStartAndLaterPutsItOff() {
        // Kept in seconds, like the stored rate time. Later checks allow 5 s of drift.
        long now = System.currentTimeMillis() / 1000;
        launchMain();
        assertWithin(now + DAYS_3, settings().getRateAppTime(), 5);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A time one second in the past makes the prompt due on the next launch.
        settings().setRateAppTime(now - 1);
        launchMain();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button books the prompt three days ahead of now again.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertWithin(now + DAYS_3, settings().getRateAppTime(), 5);
    }

    @Test
    public void rateInThePromptOpensTheStoreAndEndsThePrompting() {
        // A time of 1 is long past, so the prompt shows at once.
        settings().setRateAppTime(1);
        MainActivity activity = launchMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.ralnonix.easyeyes", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clears the recorded dialogs, so a null on the next launch means no prompt was shown.
        ShadowAlertDialog.reset();
        launchMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private Profile storeSunProfile() {
        settings().setFirstRun(false);
        // Only this profile has the sunrise-sunset flag. It sits at index 1 beside a plain profile
        // with the same window.
        Profile sun = new Profile(app(), "Sun", EVERY_DAY, "1:00", "2:00", 40, 60, false, false, true);
        storeProfiles(profile("Plain", EVERY_DAY, "1:00", "2:00", false), sun);
        return sun;
    }

    @Test
    public void grantedLocationRecomputesSunriseSunsetProfiles() {
        useNewYorkTime();
        storeSunProfile();
        MainActivity activity = launchMain();
        // The permission, an enabled network provider and a last known location are all set before
        // the answer, since the activity is expected to read the location while handling it.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location place = new Location(LocationManager.NETWORK_PROVIDER);
        place.setLatitude(40.75);
        place.setLongitude(-73.99);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, place);

        activity.onRequestPermissionsResult(123321, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertNewYorkSunTimes(settings().getProfiles().get(1));
        // The plain profile keeps its start time of 1:00.
        assertEquals("1:00", settings().getProfiles().get(0).getStartTime());
    }

    @Test
    public void refusedLocationTurnsSunsetModeOff() {
        storeSunProfile();
        MainActivity activity = launchMain();
        activity.onRequestPermissionsResult(123321, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Refusal turns the sun profile's mode off and leaves its stored start time at 1:00.
        assertFalse(settings().getProfiles().get(1).isSunriseSunset());
        assertEquals("1:00", settings().getProfiles().get(1).getStartTime());
    }
}
