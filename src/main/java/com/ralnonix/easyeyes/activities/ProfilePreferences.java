/*
 * Edits a single profile. The profile and its index in MainActivity.profiles arrive as intent
 * extras and are held in static fields, so the nested fragment and the static time formatters can
 * reach them. ProfileFragment binds each custom preference to one field of that profile. Change
 * listeners and the shared-preferences listener update the static profile, reschedule alarms when
 * its scheduler is on, and copy it back into MainActivity.profiles at profileIndex. The activity's
 * onPause then saves that whole list through Settings. Turning on sunrise/sunset may first ask for
 * coarse location. Times are stored as 24-hour "HH:mm" strings and shown in 12-hour form.
 */
package com.ralnonix.easyeyes.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.preferences.BrightnessPreference;
import com.ralnonix.easyeyes.preferences.ColorPreference;
import com.ralnonix.easyeyes.preferences.DayOfWeekPreference;
import com.ralnonix.easyeyes.preferences.EndTimePreference;
import com.ralnonix.easyeyes.preferences.StartTimePreference;
import com.ralnonix.easyeyes.services.EasyEyesService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import unnamed.AlarmScheduler;
import unnamed.Profile;
import unnamed.SunTimeCalculator;

public class ProfilePreferences extends AppCompatActivity {

    /**
     * The profile being edited. It is set in onCreate from the "profile" extra and replaced
     * through setProfile. Because it is static, it holds only one profile at a time.
     */
    public static Profile profile;
    /**
     * Position of the profile in MainActivity.profiles; 0 when the intent has no "profile_index"
     * extra.
     */
    public static int profileIndex;
    /**
     * Stored times are parsed with timeFormat24 in Locale.ENGLISH, so parsing does not depend on
     * the device locale. timeFormat12 formats them for display in the default locale; for example,
     * "21:30" becomes "09:30 PM", with a localized AM/PM marker.
     */
    public static SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm aa", Locale.getDefault());
    public static SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

    public static class ProfileFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
        public CheckBoxPreference schedulerPreference;
        public CheckBoxPreference lowestBrightnessPreference;
        public CheckBoxPreference sunsetPreference;
        public StartTimePreference startTimePreference;
        public EndTimePreference endTimePreference;
        public ColorPreference profileFilterPreference;
        public BrightnessPreference profileBrightnessPreference;
        public DayOfWeekPreference daysPreference;

        /**
         * Returns true only when it started a permission request, in which case saveProfile is
         * left to onRequestPermissionsResult. It returns false below API 23, when a zip code is
         * set (so location is not needed), or when coarse location is already granted.
         */
        public boolean requestLocationPermission() {
            String zipCode = MainApp.getSettings().getZipCode();
            //check runtime permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (zipCode == null || zipCode.isEmpty())) {
                List<String> permissions = new ArrayList<>();
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (permissions.size() > 0) {
                    // The request code must match the one checked in onRequestPermissionsResult.
                    requestPermissions(permissions.toArray(new String[permissions.size()]),123321123);
                    return true;
                }
            }
            return false;
        }

        /**
         * Recomputes sun times, stores the returned profile as the static one, reschedules alarms
         * if the scheduler is on, and then copies the possibly changed start and end times into
         * the time preferences and their summaries. The preferences are refreshed after
         * updateSunTimes so they show the recomputed times.
         */
        public final void saveProfile() {
            ProfilePreferences.setProfile(SunTimeCalculator.updateSunTimes(
                getActivity(), ProfilePreferences.getProfile()));
            if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
            }
            startTimePreference.setValue(ProfilePreferences.getProfile().getStartTime());
            endTimePreference.setValue(ProfilePreferences.getProfile().getEndTime());
            refreshSummaries();
        }

        /**
         * When the request is denied or interrupted (no results), sunrise/sunset is turned off again
         * in the checkbox and in the profile.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == 123321123) {
                // Only the first result is checked, since requestLocationPermission asks for just
                // one permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveProfile();
                } else {
                    ProfilePreferences.getProfile().setSunriseSunset(false);
                    sunsetPreference.setChecked(false);
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager pm = getPreferenceManager();
            pm.setSharedPreferencesName(getString(R.string.shared_preferences_location));

            addPreferencesFromResource(R.xml.profile_preferences);

            // The activity's onCreate commits the fragment transaction, which runs after that
            // method returns, so profile has already been read from the intent here. A null
            // profile, meaning no "profile" extra, finishes the activity instead.
            if (ProfilePreferences.getProfile() != null) {
                profileFilterPreference = (ColorPreference) findPreference("profile_filter_level_seekbar");
                profileFilterPreference.setFilterLevel(ProfilePreferences.getProfile().getTemperatureLevel());
                profileFilterPreference.setProfileId(ProfilePreferences.getProfile().getId());
                profileBrightnessPreference = (BrightnessPreference) findPreference("profile_brightness_level_seekbar");
                profileBrightnessPreference.setBrightnessLevel(ProfilePreferences.getProfile().getBrightnessLevel());
                profileBrightnessPreference.setProfileId(ProfilePreferences.getProfile().getId());
                lowestBrightnessPreference = (CheckBoxPreference) findPreference("profile_lowest_system_brightness");
                lowestBrightnessPreference.setChecked(ProfilePreferences.getProfile().isLowestSystemBrightness());
                schedulerPreference = (CheckBoxPreference) findPreference("profile_scheduler_enabled");
                schedulerPreference.setChecked(ProfilePreferences.getProfile().isSchedulerEnabled());
                sunsetPreference = (CheckBoxPreference) findPreference("profile_sunrise_sunset");
                sunsetPreference.setChecked(ProfilePreferences.getProfile().isSunriseSunset());
                startTimePreference = (StartTimePreference) findPreference("profile_start_time");
                startTimePreference.setValue(ProfilePreferences.getProfile().getStartTime());
                endTimePreference = (EndTimePreference) findPreference("profile_end_time");
                endTimePreference.setValue(ProfilePreferences.getProfile().getEndTime());
                daysPreference = (DayOfWeekPreference) findPreference("profile_days_of_week");
                daysPreference.setDays(ProfilePreferences.getProfile().getDaysOfWeek());
                Preference saveButtonPreference = findPreference("save_button");
                // The save button only finishes the activity. The listeners have already changed
                // the profile, and the activity's onPause saves the list.
                saveButtonPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        getActivity().finish();
                        return true;
                    }
                });
                // Returning true lets the checkbox keep its new value.
                lowestBrightnessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean boolValue = (Boolean) newValue;
                        ProfilePreferences.getProfile().setLowestSystemBrightness(boolValue);
                        return true;
                    }
                });
                // Enabling schedules the alarms. Disabling cancels both the start and end alarms,
                // and if the service is running it either restarts it with the profile
                // findReplacementProfile returns or stops it when none is found.
                schedulerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean boolValue = (Boolean) newValue;
                        ProfilePreferences.getProfile().setSchedulerEnabled(boolValue);
                        if (boolValue) {
                            AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                        } else {
                            MainApp.getStartAlarmReceiver().cancelAlarm(getActivity(),
                                ProfilePreferences.getProfile());
                            MainApp.getEndAlarmReceiver().cancelAlarm(getActivity(),
                                ProfilePreferences.getProfile());
                            if (MainApp.getSettings().isServiceRunning()) {
                                Profile runningProfile = AlarmScheduler.findReplacementProfile(ProfilePreferences.getProfile());
                                if (runningProfile != null) {
                                    Intent intent = new Intent(getActivity(), EasyEyesService.class);
                                    // "profile_update" carries the id of the replacement profile,
                                    // next to the profile itself.
                                    intent.putExtra("profile", runningProfile);
                                    intent.putExtra("profile_update",runningProfile.getId());
                                    // From API 26 (O) the service is started as a foreground
                                    // service; earlier versions use startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        getActivity().startForegroundService(intent);
                                    } else {
                                        getActivity().startService(intent);
                                    }
                                } else {
                                    getActivity().stopService(new Intent(getActivity(),
                                        EasyEyesService.class));
                                }
                            }
                        }
                        return true;
                    }
                });
                sunsetPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean boolValue = (Boolean) newValue;
                        ProfilePreferences.getProfile().setSunriseSunset(boolValue);
                        if (boolValue) {
                            // If a permission request was started, saveProfile waits for its
                            // result; otherwise it runs now. Turning the option off cancels only
                            // the sunrise/sunset alarm, and the start and end alarms stay as last
                            // scheduled.
                            if (!requestLocationPermission()) {
                                saveProfile();
                            }
                        } else {
                            MainApp.getSunriseSunsetReceiver().cancelAlarm(getActivity(),
                                ProfilePreferences.getProfile());
                        }
                        return true;
                    }
                });
                // Sets the first summaries: the times in 12-hour form and the day list from
                // daysPreference.
                refreshSummaries();
                daysPreference.updateSummary();
                daysPreference.setSummary(daysPreference.getDaysSummary());
            } else {
                getActivity().finish();
            }

            // Same 50% ad chance as the settings screen; it also runs when the profile is null and
            // the activity is finishing.
            Random rand = new Random();
            if (!MainApp.isPremium(getActivity()) && rand.nextBoolean()) {
                MainApp.getInstance().showInterstitialAd(getActivity());
            }
        }

        /**
         * Needs startTimePreference and endTimePreference to be bound, which happens only when
         * onCreate had a non-null profile.
         */
        public final void refreshSummaries() {
            startTimePreference.setSummary(getStartTimeString());
            endTimePreference.setSummary(getEndTimeString());
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // pref is used only by the start-time and end-time branches, to update the summary of
            // the changed preference.
            Preference pref = findPreference(key);
            // Each branch copies the value from the preference object into the profile and
            // reschedules alarms when the scheduler is on, so the alarms carry the new settings.
            if (key.equals("profile_filter_level_seekbar")) {
                ProfilePreferences.getProfile().setTemperatureLevel(profileFilterPreference.getFilterLevel());
                if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                }
            } else if (key.equals("profile_brightness_level_seekbar")) {
                ProfilePreferences.getProfile().setBrightnessLevel(profileBrightnessPreference.getBrightnessLevel());
                if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                }
            } else if (key.equals("profile_start_time")) {
                ProfilePreferences.getProfile().setStartTime(startTimePreference.getValue());
                pref.setSummary(getStartTimeString());
                if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                }
            } else if (key.equals("profile_end_time")) {
                ProfilePreferences.getProfile().setEndTime(endTimePreference.getValue());
                pref.setSummary(getEndTimeString());
                if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                }
            } else if (key.equals("profile_days_of_week")) {
                ProfilePreferences.getProfile().setDaysOfWeek(daysPreference.getDays());
                daysPreference.setSummary(daysPreference.getDaysSummary());
                if (ProfilePreferences.getProfile().isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getActivity(), ProfilePreferences.getProfile());
                }
            }
            // Runs for every key, including ones no branch handles, and writes the edited profile
            // back into MainActivity.profiles at profileIndex.
            MainActivity.profiles.set(getProfileIndex(), getProfile());
        }
    }

    public static Profile getProfile() {
        return profile;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    public static Profile setProfile(Profile profile) {
        ProfilePreferences.profile = profile;
        return profile;
    }

    public static String getStartTimeString() {
        return formatStartTime();
    }

    public static String getEndTimeString() {
        return formatEndTime();
    }

    public static int getProfileIndex() {
        return profileIndex;
    }

    /**
     * Parses the stored "HH:mm" end time and reformats it in 12-hour form; for example, "07:05"
     * becomes "07:05 AM". Parsing sets the date to the epoch day, but only time fields are
     * formatted. On a ParseException the calendar keeps the current date and time, so the current
     * time of day is shown.
     */
    public static String formatEndTime() {
        GregorianCalendar calendar = new GregorianCalendar();
        try {
            Date date = timeFormat24.parse(profile.getEndTime());
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeFormat12.format(calendar.getTime());
    }

    /**
     * Same steps as formatEndTime, applied to the profile's start time.
     */
    public static String formatStartTime() {
        // HH:mm format
        GregorianCalendar calendar = new GregorianCalendar();
        try {
            Date date = timeFormat24.parse(profile.getStartTime());
            calendar.setTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeFormat12.format(calendar.getTime());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, new ProfileFragment()).commit();

        Intent intent = getIntent();
        // Profile comes in as a Serializable extra. If it is missing, profile is null; getTitle
        // then throws, and the catch below leaves the default title.
        profile = (Profile) intent.getSerializableExtra("profile");
        profileIndex = intent.getIntExtra("profile_index", 0);

        // Setup action bar
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(profile.getTitle());
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home is treated as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves MainActivity.profiles, which the fragment updates on preference changes, every
        // time the activity pauses, including when the save button finishes it.
        MainApp.getSettings().setProfiles(MainActivity.profiles);
        super.onPause();
    }
}
