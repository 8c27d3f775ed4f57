/*
 * Shows and edits the app-wide settings kept in the shared preferences file named by
 * shared_preferences_location. When the fragment is created, it copies the filter and brightness
 * levels from Settings into custom seekbar preferences. While resumed, it writes seekbar changes
 * back to Settings. When zip_code changes, it recomputes sun times for the sunrise/sunset profiles
 * and reschedules their alarms. In non-premium builds it disables the premium options and shows an
 * interstitial ad on about half of fragment creations.
 */
package com.ralnonix.easyeyes.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.preferences.BrightnessPreference;
import com.ralnonix.easyeyes.preferences.ColorPreference;

import java.util.List;
import java.util.Random;

import unnamed.AlarmScheduler;
import unnamed.Profile;
import unnamed.SunTimeCalculator;

public class EasyEyesPreferences extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the activity's root content view, so the activity needs no layout of
        // its own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home is treated as Back, so it returns to the previous screen instead of opening a
        // new copy of the parent.
        switch (item.getItemId()) {
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            onBackPressed();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

        public EditTextPreference zipCodePreference;
        public ColorPreference filterLevelPreference;
        public BrightnessPreference brightnessPreference;
        public CheckBoxPreference animatePreference;
        public CheckBoxPreference detectBrightLightPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The file name must be set before addPreferencesFromResource, so the preferences from
            // the XML read and write that file rather than the default shared preferences.
            PreferenceManager pm = getPreferenceManager();
            pm.setSharedPreferencesName(getString(R.string.shared_preferences_location));
            addPreferencesFromResource(R.xml.preferences);

            // These keys must match the ones in R.xml.preferences; for an unknown key
            // findPreference returns null, and the call on the next line would throw.
            filterLevelPreference = (ColorPreference) findPreference("filter_level_seekbar");
            filterLevelPreference.setFilterLevel(MainApp.getSettings().getTemperatureLevel());

            brightnessPreference = (BrightnessPreference) findPreference("brightness_level_seekbar");
            brightnessPreference.setBrightnessLevel(MainApp.getSettings().getBrightnessLevel());

            zipCodePreference = (EditTextPreference) findPreference("zip_code");
            // Premium features
            if (!MainApp.isPremium(getActivity())) {
                animatePreference = (CheckBoxPreference) findPreference("animate_filter");
                animatePreference.setEnabled(false);
                animatePreference.setSummary(R.string.buy);

                detectBrightLightPreference = (CheckBoxPreference) findPreference("detect_bright_light");
                detectBrightLightPreference.setEnabled(false);
                detectBrightLightPreference.setSummary(R.string.buy);

                zipCodePreference.setEnabled(false);
                zipCodePreference.setSummary(R.string.buy);

            } else {
                updateZipCodeSummary();
            }

            // Any exception here, such as a missing "notification" preference, is printed and
            // onCreate goes on. A click opens the system app-details screen for the package named
            // by package_name.
            try {
                Preference myPref = findPreference("notification");
                myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {

                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getString(R.string
                                .package_name)));
                        startActivity(intent);
                        return true;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // nextBoolean gives a 50% chance. isPremium is checked first, so premium builds never
            // show the ad. showInterstitialAd may show nothing if no ad is cached, but it still
            // starts a load.
            Random rand = new Random();
            if (!MainApp.isPremium(getActivity()) && rand.nextBoolean()) {
                MainApp.getInstance().showInterstitialAd(getActivity());
            }
        }

        @Override
        public void onPause() {
            // The listener is only registered between onResume and onPause, so changes written
            // while the fragment is paused are not handled here.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The new values are read from the seekbar preference objects, not from the
            // sharedPreferences argument.
            if (key.equals("filter_level_seekbar")) {
                MainApp.getSettings().setTemperatureLevel(filterLevelPreference.getFilterLevel());
            } else if (key.equals("brightness_level_seekbar")) {
                MainApp.getSettings().setBrightnessLevel(brightnessPreference.getBrightnessLevel());
            } else if (key.equals("button_backlight") || key.equals("lowest_system_brightness")) {
                Toast.makeText(getActivity(), R.string.preference_change, Toast.LENGTH_SHORT).show();
            } else if (key.equals("transparent_keys") || key.equals("detect_bright_light")) {
                Toast.makeText(getActivity(), R.string.preference_change, Toast.LENGTH_SHORT).show();
            } else if (key.equals("zip_code")) {
                updateZipCodeSummary();

                // Update all sunrise sunset profiles
                List<Profile> profiles = MainApp.getSettings().getProfiles();
                for (int i = 0; i < profiles.size(); i++) {
                    Profile profile = profiles.get(i);
                    if (profile.isSunriseSunset()) {
                        profile = SunTimeCalculator.updateSunTimes(getActivity(), profile);
                        if (profile.isSchedulerEnabled()) {
                            AlarmScheduler.scheduleAlarms(getActivity(), profile);
                        }
                        MainActivity.profiles.set(i, profile);
                        MainApp.getSettings().setProfiles(MainActivity.profiles);
                    }
                }
            }
        }

        /**
         * Shows the stored zip code as the summary; a null or empty zip code shows the default
         * zip_code_sum text instead.
         */
        public final void updateZipCodeSummary() {
            String zipCode = MainApp.getSettings().getZipCode();
            if (zipCode != null && !zipCode.equals("")) {
                zipCodePreference.setSummary(MainApp.getSettings().getZipCode());
            } else {
                zipCodePreference.setSummary(R.string.zip_code_sum);
            }
        }
    }
}
