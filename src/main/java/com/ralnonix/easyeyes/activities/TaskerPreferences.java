/*
 * Lets the user pick an on, off or toggle action for a Tasker plugin, and edit filter and
 * brightness levels, then hands the choice back to Tasker. While resumed, the fragment listens to
 * its shared-preferences file and writes the chosen task and its label into two static fields.
 * finish() reads those fields into the result intent, so Tasker receives whatever the fragment
 * stored last. Seekbar changes are copied into the app-wide settings as they are persisted.
 */
package com.ralnonix.easyeyes.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.preferences.BrightnessPreference;
import com.ralnonix.easyeyes.preferences.ColorPreference;

public class TaskerPreferences extends AppCompatActivity {
    //Set the defaults
    public static String taskValue = "toggle";
    /**
     * Static together with taskValue, so the fragment can update them and finish() can read them
     * without holding a reference to each other; they keep the last choice for the whole process,
     * not per launch.
     */
    public static String blurb = "Toggle";

    @Override
    public void finish() {
        //Compile the data into a bundle and prepare it to be returned to Tasker
        Intent resultIntent = new Intent();
        final Bundle resultBundle = new Bundle();
        resultBundle.putString("taskKey", taskValue);
        // The task travels in a nested bundle under the plugin bundle extra, and the blurb goes in
        // a separate extra beside it.
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        //The blurb summarizes the chosen action for Tasker
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);

        setResult(RESULT_OK, resultIntent);

        // The result must be set before super.finish(), because it is delivered when the activity
        // finishes.
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replacing android.R.id.content shows the fragment as the whole screen without a layout
        // file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        public ColorPreference filterLevelPreference;
        public BrightnessPreference brightnessPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must come before addPreferencesFromResource so the preferences read and write this
            // named file, the same file the listener below watches, instead of the default one.
            getPreferenceManager().setSharedPreferencesName(getString(R.string.shared_preferences_location));

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.tasker_preferences);
            // The stored task may come from an earlier session: it is the one returned until changed.
            onSharedPreferenceChanged(getPreferenceManager().getSharedPreferences(), "task_to_perform");

            filterLevelPreference = (ColorPreference) findPreference("filter_level_seekbar");
            // Seeds the dialog from the app-wide level rather than from the persisted preference,
            // so the dialog opens at the level currently in use.
            filterLevelPreference.setFilterLevel(MainApp.getSettings().getTemperatureLevel());

            brightnessPreference = (BrightnessPreference) findPreference("brightness_level_seekbar");
            brightnessPreference.setBrightnessLevel(MainApp.getSettings().getBrightnessLevel());

            findPreference("save_button").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            getActivity().finish();

                            return true;
                        }
            });
        }

        @Override
        public void onPause()
        {
            // Paired with onResume, so the listener is only registered while the fragment is in
            // the foreground.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference pref = findPreference(key);

            // The task key rebuilds the label from the stored value; any value other than off or
            // on, including a missing one, becomes toggle.
            if (key.equals("task_to_perform")) {
                taskValue = sharedPreferences.getString("task_to_perform", "toggle");
                if ("off".equals(taskValue)) {
                    blurb = getString(R.string.off);
                } else if ("on".equals(taskValue)) {
                    blurb = getString(R.string.on);
                } else {
                    blurb = getString(R.string.toggle);
                }

                pref.setSummary(blurb);
            } else if (key.equals("filter_level_seekbar")) {
                // Both seekbar preferences persist -1 when their dialog opens and the final level
                // when it closes, so this also runs on open; it copies the preference object's
                // field, not the persisted value.
                MainApp.getSettings().setTemperatureLevel(filterLevelPreference.getFilterLevel());
            } else if (key.equals("brightness_level_seekbar")) {
                MainApp.getSettings().setBrightnessLevel(brightnessPreference.getBrightnessLevel());
            } else if (key.equals("lowest_system_brightness") || key.equals("button_backlight") || key.equals("transparent_keys")) {
                Toast.makeText(getActivity(), R.string.preference_change, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
