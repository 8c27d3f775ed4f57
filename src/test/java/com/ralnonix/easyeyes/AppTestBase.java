package com.ralnonix.easyeyes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.activities.ProfilePreferences;
import com.ralnonix.easyeyes.utilities.Settings;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

import unnamed.Profile;

/**
 * Robolectric creates MainApp before each test. The app keeps its state in static fields, which
 * outlive a test, so each test clears them for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private final TimeZone timeZone = TimeZone.getDefault();

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected Settings settings() {
        return MainApp.getSettings();
    }

    /** The overlay permission; Robolectric grants write-settings already. */
    protected void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the given profiles as the app's list, as the main screen does. */
    protected ArrayList<Profile> storeProfiles(Profile... profiles) {
        MainActivity.profiles = new ArrayList<>(Arrays.asList(profiles));
        settings().setProfiles(MainActivity.profiles);
        return MainActivity.profiles;
    }

    protected Profile profile(String title, int[] days, String start, String end, boolean scheduled) {
        return new Profile(app(), title, days, start, end, 50, 30, false, scheduled, false);
    }

    protected static final int[] EVERY_DAY = {1, 2, 3, 4, 5, 6, 7};

    /** Launches the main screen with the overlay permission, past its start-up screens. */
    protected MainActivity launchMain() {
        grantOverlay();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** Sun times are checked at New York's place (see ZipGeocoder) in its time zone. */
    protected void useNewYorkTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    protected void assertNewYorkSunTimes(Profile profile) {
        int sunset = Integer.parseInt(profile.getStartTime().split(":")[0]);
        int sunrise = Integer.parseInt(profile.getEndTime().split(":")[0]);
        assertTrue(profile.getStartTime(), sunset >= 16 && sunset <= 20);
        assertTrue(profile.getEndTime(), sunrise >= 5 && sunrise <= 7);
    }

    /** Times compared exactly, as longs: JUnit's delta overloads would round them to float. */
    protected static void assertWithin(long expected, long actual, long delta) {
        assertTrue(expected + " and " + actual + " lie more than " + delta + " apart", Math.abs(expected - actual) <= delta);
    }

    protected Intent nextStartedService() {
        return shadowOf(app()).getNextStartedService();
    }

    @After
    public void clearStatics() throws Exception {
        TimeZone.setDefault(timeZone);
        Field instance = Settings.class.getDeclaredField("mSettingsInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.profiles = null;
        ProfilePreferences.profile = null;
    }
}
