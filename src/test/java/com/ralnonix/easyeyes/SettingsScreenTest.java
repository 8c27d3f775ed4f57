/*
 * Tests for the settings screen and the About screen. The settings fragment is taken from the
 * activity's content container, and each preference is clicked or edited through the framework.
 * The tests then check the stored value, the toast shown, the summaries, or the intent started.
 * Several tests pin behaviour of the free build: the premium items are disabled, and a ZIP code
 * recomputes only the sunrise-sunset profiles.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MenuItem;

import com.ralnonix.easyeyes.activities.AboutPreferences;
import com.ralnonix.easyeyes.activities.EasyEyesPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import unnamed.Profile;

/**
 * Jobs 8 and 9: the settings screen and the About screen.
 */
public class SettingsScreenTest extends AppTestBase {

    /**
     * The settings activity places its fragment in the content container, so the fragment is found
     * by that id.
     */
    private EasyEyesPreferences.SettingsFragment openSettings() {
        EasyEyesPreferences activity = Robolectric.buildActivity(EasyEyesPreferences.class).setup().get();
        return (EasyEyesPreferences.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(PreferenceFragment fragment, String key) {
        // The click goes through the preference screen the way a tap would, and idle lets the
        // posted work finish before any checks.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        idle();
    }

    @Test
    public void filterLevelDialogStoresTheGlobalLevel() {
        EasyEyesPreferences.SettingsFragment fragment = openSettings();
        // Opens the filter-level dialog, moves the seek bar to 80 as if by the user, and confirms,
        // which stores 80 as the global level.
        fragment.filterLevelPreference.showDialog(null);
        fragment.filterLevelPreference.onProgressChanged(fragment.filterLevelPreference.seekBar, 80, true);
        ((AlertDialog) fragment.filterLevelPreference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(80, settings().getTemperatureLevel());
    }

    @Test
    public void togglesAreStoredUnderTheKeysSettingsReadsWithTheirToast() {
        EasyEyesPreferences.SettingsFragment fragment = openSettings();
        click(fragment, "transparent_keys");
        // Each toggle shows the change toast, and its checked state matches what Settings reads
        // under the same key.
        assertEquals(fragment.getString(R.string.preference_change), ShadowToast.getTextOfLatestToast());
        assertEquals(((CheckBoxPreference) fragment.findPreference("transparent_keys")).isChecked(), settings().isTransparentKeys());

        click(fragment, "lowest_system_brightness");
        // Lowest system brightness starts off, so a single click turns it on.
        assertTrue(settings().isLowestSystemBrightness());
        click(fragment, "button_backlight");
        assertEquals(((CheckBoxPreference) fragment.findPreference("button_backlight")).isChecked(), settings().shouldDisableButtonBacklight());
    }

    @Test
    public void premiumItemsAreDisabledInTheFreeBuild() {
        EasyEyesPreferences.SettingsFragment fragment = openSettings();
        // Each premium item is disabled, and its summary offers the purchase instead.
        for (String key : new String[]{"animate_filter", "detect_bright_light", "zip_code"}) {
            Preference preference = fragment.findPreference(key);
            assertFalse(preference.isEnabled());
            assertEquals(fragment.getString(R.string.buy), preference.getSummary().toString());
        }
    }

    @Test
    @Config(shadows = ZipGeocoder.class)
    public void aZipCodeRecomputesSunriseSunsetProfiles() {
        useNewYorkTime();
        Profile sunset = new Profile(app(), "Sun", EVERY_DAY, "1:00", "2:00", 40, 60, false, false, true);
        storeProfiles(profile("Plain", EVERY_DAY, "1:00", "2:00", false), sunset);
        EasyEyesPreferences.SettingsFragment fragment = openSettings();

        ((EditTextPreference) fragment.findPreference("zip_code")).setText("10001");

        assertEquals("10001", fragment.zipCodePreference.getSummary().toString());
        assertNewYorkSunTimes(settings().getProfiles().get(1));
        // The plain profile keeps its original start time, because only sunrise-sunset profiles
        // are recomputed.
        assertEquals("1:00", settings().getProfiles().get(0).getStartTime());
    }

    @Test
    public void notificationItemOpensTheAppsSystemSettings() {
        EasyEyesPreferences.SettingsFragment fragment = openSettings();
        click(fragment, "notification");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(fragment.getActivity()).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsNameVersionAndCopyrightWithUp() {
        AboutPreferences activity = Robolectric.buildActivity(AboutPreferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        Preference name = fragment.getPreferenceScreen().getPreference(0);
        assertEquals(activity.getString(R.string.app_name), name.getTitle().toString());
        assertEquals(activity.getString(R.string.version, "1.0"), name.getSummary().toString());
        assertEquals(activity.getString(R.string.copyright), fragment.getPreferenceScreen().getPreference(1).getTitle().toString());

        // The home item stands for the Up button, which must be handled and must finish the
        // activity.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(activity.onOptionsItemSelected(up));
        assertTrue(activity.isFinishing());
    }
}
