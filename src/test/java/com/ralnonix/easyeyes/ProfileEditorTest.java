/*
 * Opens ProfilePreferences on a stored profile and drives its ProfileFragment's preferences,
 * dialogs and permission answers. open stores two profiles and passes the second with index 1. The
 * tests then click preferences by key, press dialog buttons, and read results from the editor's
 * current profile, the shared preferences, the alarm manager and the services the app starts or
 * stops. Each click and press idles the main looper so dialogs appear and their handlers run
 * before anything is checked.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.ActionBar;

import com.ralnonix.easyeyes.activities.ProfilePreferences;
import com.ralnonix.easyeyes.preferences.BrightnessPreference;
import com.ralnonix.easyeyes.preferences.ColorPreference;
import com.ralnonix.easyeyes.preferences.DayOfWeekPreference;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.Profile;

/**
 * Job 7: the profile editor, with the rules of its dialogs.
 */
public class ProfileEditorTest extends AppTestBase {

    /**
     * The profile passed to the editor by the last open call.
     */
    private Profile edited;

    private ActivityController<ProfilePreferences> open(boolean scheduled) {
        // The scheduled argument sets the profile's scheduler flag, and the 21:00 to 7:00 window
        // crosses midnight.
        edited = profile("Evening", EVERY_DAY, "21:00", "7:00", scheduled);
        storeProfiles(profile("Other", EVERY_DAY, "1:00", "2:00", false), edited);
        Intent intent = new Intent(app(), ProfilePreferences.class)
                .putExtra("profile", edited).putExtra("profile_index", 1);
        // setup takes the activity through create, start and resume, so the fragment exists on
        // return.
        return Robolectric.buildActivity(ProfilePreferences.class, intent).setup();
    }

    private ProfilePreferences.ProfileFragment fragment(ActivityController<ProfilePreferences> controller) {
        // The fragment is looked up in the framework fragment manager under android.R.id.content.
        return (ProfilePreferences.ProfileFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(ProfilePreferences.ProfileFragment fragment, String key) {
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    private void press(android.app.Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    private int stored(String key) {
        // Reads an int from the app's shared preferences, returning 0 when the key is absent.
        return app().getSharedPreferences(app().getString(R.string.shared_preferences_location), 0).getInt(key, 0);
    }

    private int scheduledAlarms() {
        // Counts only the alarms still booked in the shadow alarm manager, so cancelled alarms are
        // not counted.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void editorShowsTheProfileAndSaveStoresTheEditedList() {
        ActivityController<ProfilePreferences> controller = open(false);
        ProfilePreferences.ProfileFragment fragment = fragment(controller);
        assertEquals("Evening", controller.get().getSupportActionBar().getTitle().toString());
        int options = controller.get().getSupportActionBar().getDisplayOptions();
        // Checks the home-as-up bit in the action bar's display options.
        assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(fragment.getString(R.string.everyday), fragment.daysPreference.getSummary().toString());
        // The stored 21:00 shows as 09:00 PM.
        assertEquals("09:00 PM", fragment.startTimePreference.getSummary().toString());

        click(fragment, "profile_lowest_system_brightness");
        click(fragment, "save_button");
        assertTrue(controller.get().isFinishing());
        // The stored list is read only after pause, when the edited lowest-brightness flag is
        // expected on the profile at index 1.
        controller.pause();
        assertTrue(settings().getProfiles().get(1).isLowestSystemBrightness());
    }

    @Test
    public void timeDialogsSetTheWindow() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        click(fragment, "profile_end_time");
        // The picker is set directly, then OK writes it back. The profile keeps 6:45 unpadded,
        // while the summary shows 06:45 AM.
        fragment.endTimePreference.timePicker.setHour(6);
        fragment.endTimePreference.timePicker.setMinute(45);
        press(fragment.endTimePreference.getDialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("6:45", ProfilePreferences.getProfile().getEndTime());
        assertEquals("06:45 AM", fragment.endTimePreference.getSummary().toString());
    }

    @Test
    public void schedulerOnBooksAlarmsAndOffCancelsThemAndStopsTheRunningFilter() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        click(fragment, "profile_scheduler_enabled");
        assertTrue(ProfilePreferences.getProfile().isSchedulerEnabled());
        // Turning the scheduler on books two alarms.
        assertEquals(2, scheduledAlarms());

        // With the running flag set, turning the scheduler off cancels both alarms and also stops
        // EasyEyesService.
        settings().setServiceRunning(true);
        click(fragment, "profile_scheduler_enabled");
        assertFalse(ProfilePreferences.getProfile().isSchedulerEnabled());
        assertEquals(0, scheduledAlarms());
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sunriseSunsetAsksForLocationThenComputesOrIsUncheckedWhenRefused() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        click(fragment, "profile_sunrise_sunset");
        assertTrue(ProfilePreferences.getProfile().isSunriseSunset());
        // The permission request shows up as a started activity carrying
        // ACTION_REQUEST_PERMISSIONS and the requested permission names.
        Intent request = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        // Granted: the sun times are worked out and their refresh is booked.
        fragment.onRequestPermissionsResult(123321123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, scheduledAlarms());

        // A refusal unchecks the preference and clears the profile's flag.
        fragment.onRequestPermissionsResult(123321123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(fragment.sunsetPreference.isChecked());
        assertFalse(ProfilePreferences.getProfile().isSunriseSunset());

        // An interrupted request answers with no results: refused as well.
        click(fragment, "profile_sunrise_sunset");
        // Empty name and result arrays are handled the same way as a refusal.
        fragment.onRequestPermissionsResult(123321123, new String[0], new int[0]);
        assertFalse(fragment.sunsetPreference.isChecked());
        assertFalse(ProfilePreferences.getProfile().isSunriseSunset());
    }

    @Test
    public void daysOfWeekInTheFreeBuildLeadsToTheStore() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        click(fragment, "profile_days_of_week");
        press(fragment.daysPreference.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(app()).getNextStartedActivity().getDataString().startsWith("market://"));
    }

    @Test
    public void daySummariesNameTheKnownSetsAndListTheRest() {
        DayOfWeekPreference days = fragment(open(false)).daysPreference;
        String[][] cases = {
                {"1,2,3,4,5", "Weekdays"}, {"1,2,3,4,7", "Weeknights"}, {"6,7", "Weekends"}, {"5,6", "Weekends"},
                {"1,2,3,4,5,6,7", "Every day"}, {"", "Never"}, {"1,3,6", "Monday, Wednesday, Saturday"}};
        for (String[] check : cases) {
            // An empty string is mapped to an empty array, because splitting it would give one
            // empty part that fails to parse.
            String[] parts = check[0].isEmpty() ? new String[0] : check[0].split(",");
            int[] set = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                set[i] = Integer.parseInt(parts[i]);
            }
            // Each case sets the days and refreshes the summary before reading it.
            days.setDays(set);
            days.updateSummary();
            assertEquals(check[1], days.getDaysSummary());
        }
    }

    @Test
    public void filterDialogShowsKelvinPreviewsAndCancelRestores() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        ColorPreference filter = fragment.profileFilterPreference;
        click(fragment, "profile_filter_level_seekbar");
        // Opening shows the stored level 30 as 5300K, and moving to 33 shows 5200K.
        assertEquals("5300K", filter.kelvinText.getText().toString());
        filter.onProgressChanged(filter.seekBar, 33, true);
        assertEquals("5200K", filter.kelvinText.getText().toString());
        // Clearing started services first makes the next read return the preview sent for level
        // 40, which is also labelled (Sunlight).
        shadowOf(app()).clearStartedServices();
        filter.onProgressChanged(filter.seekBar, 40, true);
        assertEquals("(Sunlight)", filter.labelText.getText().toString());
        assertEquals(40, shadowOf(app()).getNextStartedService().getIntExtra("filter", -1));

        shadowOf(app()).clearStartedServices();
        // Cancel puts the level back to 30 in both the preference and the shared preferences.
        press(filter.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(30, filter.getFilterLevel());
        assertEquals(30, stored("profile_filter_level_seekbar"));
        // No profile is active, so the global level is put back on screen.
        assertEquals(settings().getTemperatureLevel(), shadowOf(app()).getNextStartedService().getIntExtra("filter", -1));
    }

    @Test
    public void brightnessDialogOkKeepsTheLevelInTheProfileAndRestoresTheLiveOne() {
        ProfilePreferences.ProfileFragment fragment = fragment(open(false));
        BrightnessPreference brightness = fragment.profileBrightnessPreference;
        click(fragment, "profile_brightness_level_seekbar");
        // Each move sends a live brightness preview to the service.
        brightness.onProgressChanged(brightness.seekBar, 70, true);
        assertEquals(70, shadowOf(app()).getNextStartedService().getIntExtra("brightness", -1));

        shadowOf(app()).clearStartedServices();
        // OK keeps 70 in the profile and sends the global brightness level back to the service.
        press(brightness.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(70, ProfilePreferences.getProfile().getBrightnessLevel());
        assertEquals(settings().getBrightnessLevel(), shadowOf(app()).getNextStartedService().getIntExtra("brightness", -1));

        // Reopening the dialog, moving to 20 and cancelling leaves 70 in both the profile and the
        // shared preferences.
        click(fragment, "profile_brightness_level_seekbar");
        brightness.onProgressChanged(brightness.seekBar, 20, true);
        press(brightness.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(70, ProfilePreferences.getProfile().getBrightnessLevel());
        assertEquals(70, stored("profile_brightness_level_seekbar"));
    }
}
