/*
 * Stores the app's settings in one private SharedPreferences file, named by a string resource,
 * behind a lazily created singleton. Each public getter or setter maps one key constant to a typed
 * private helper; reads supply a default when the key is absent, and writes go through apply().
 * Profile lists and the temporary profile are kept as Gson JSON strings rather than typed values.
 * getInstance must run before anything else, since only it assigns the preferences, and every
 * instance method except getTempProfile is synchronized on the single instance.
 */
package com.ralnonix.easyeyes.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnonix.easyeyes.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import unnamed.Profile;

@SuppressWarnings({"UnusedReturnValue", "unchecked"})
public class Settings {
	// The only public key, so other classes can refer to this key name directly.
	public static final String ANIMATE_FILTER = "animate_filter";
	private static final String BRIGHTNESS_LEVEL = "brightness_level";
	private static final String BUTTON_BACKLIGHT = "button_backlight";
	private static final String BUTTON_BACKLIGHT_VALUE = "button_backlight_value";
	private static final String DETECT_BRIGHT_LIGHT = "detect_bright_light";
	private static final String END_HOUR = "end_hour";
	private static final String END_MIN = "end_min";
	private static final String FIRST_RUN = "first_run";
	// The stored key is spelled with a capital L and backs the temperature level getter and
	// setter; changing the text would leave values saved under the old key unread.
	private static final String FILTER_LEVEL = "filter_Level";
	private static final String LOWEST_SYSTEM_BRIGHTNESS = "lowest_system_brightness";
	private static final String PROFILES = "profiles";
	private static final String PROFILES_LIST = "profiles_list";
	private static final String RATE_APP_TIME = "rate_app_time";
	private static final String SCHEDULER_DISABLED_TIME = "scheduler_disabled_time";
	private static final String SCHEDULER_ENABLED = "scheduler_enabled";
	private static final String SCHEDULER_ENABLED_TIME = "scheduler_enabled_time";
	private static final String SERVICE_RUNNING = "service_running";
	private static final String START_HOUR = "start_hour";
	private static final String START_MIN = "start_min";
	private static final String SUNRISE_SUNSET = "sunrise_sunset";
	private static final String TEMP_PROFILES = "temp_profiles";
	private static final String TRANSPARENT_KEYS = "transparent_keys";
	private static final String VERSION_CODE = "version_code";
	private static final String ZIP_CODE = "zip_code";
	// Stays null until the first getInstance call creates it.
	private static Settings mSettingsInstance = null;
	private SharedPreferences mSharedPreferences = null;
	
	// Only the first caller's context is used to open the preferences; later calls ignore their
	// argument and return the same instance. The static lock keeps two threads from both creating
	// one.
	public static synchronized Settings getInstance(final Context context) {
		if (mSettingsInstance == null) {
			mSettingsInstance = new Settings();
			mSettingsInstance.mSharedPreferences = context.getSharedPreferences(context.getString(R.string.
					shared_preferences_location), Context.MODE_PRIVATE);
		}
		
		return mSettingsInstance;
	}
	
	private synchronized Boolean getBooleanSetting(final String key, final Boolean value) {
		return mSharedPreferences.getBoolean(key, value);
	}
	
	private synchronized int getIntSetting(final String key, final int value) {
		return mSharedPreferences.getInt(key, value);
	}
	
	// The default arrives as an int and is widened to long, so getRateAppTime's 0 becomes 0L.
	private synchronized long getLongSetting(final String key, final int value) {
		return mSharedPreferences.getLong(key, value);
	}
	
	// Uses an empty string as the default, so getZipCode returns "" when no zip code was saved.
	private synchronized String getStringSetting(final String key) {
		return getStringSetting(key, "");
	}
	
	private synchronized String getStringSetting(final String key, final String value) {
		return mSharedPreferences.getString(key, value);
	}
	
	// The Boolean is unboxed by putBoolean, so a null argument from any Boolean setter throws
	// NullPointerException.
	private synchronized void setBooleanSetting(final String key, final Boolean value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(key, value);
		// apply updates the in-memory values at once and writes to disk in the background,
		// returning no success result.
		editor.apply();
	}
	
	private synchronized void setIntSetting(final String key, final int value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	private synchronized void setLongSetting(final String key, final long value) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	private synchronized void setStringSetting(final String key, final String value) {
		setStringSetting(key, value, "");
	}
	
	// A null value is replaced by defaultValue, or by "" if that is null too, so the stored string
	// is never null; setZipCode(null) stores "".
	private synchronized void setStringSetting(final String key, final String value, final String defaultValue) {
		String setting = value;
		
		if (setting == null) {
			setting = (defaultValue != null) ? defaultValue : "";
		}
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(key, setting);
		editor.apply();
	}
	
	public synchronized int getBrightnessLevel() {
		// Default 40 when no brightness has been saved.
		return getIntSetting(BRIGHTNESS_LEVEL, 40);
	}
	
	public synchronized int getButtonBacklightValue() {
		return getIntSetting(BUTTON_BACKLIGHT_VALUE, 1500);
	}
	
	// With nothing saved, start 0:00 and end 8:00 give the default window.
	public synchronized int getEndHour() {
		return getIntSetting(END_HOUR, 8);
	}
	
	public synchronized int getEndMin() {
		return getIntSetting(END_MIN, 0);
	}
	
	// Returns a new empty ArrayList when the key is absent; if the stored text is the JSON literal
	// null, Gson returns null and so does this method.
	public synchronized List<Profile> getProfiles() {
		List<Profile> profileList = new ArrayList<>();
		Gson gson = new Gson();
		String json = mSharedPreferences.getString(PROFILES_LIST, null);
		
		if (json != null) {
			// Rewrites every occurrence of the characters }","{ into },{ before parsing, so that
			// adjacent elements saved as quoted strings are joined as object text.
			json = json.replaceAll("\\}\",\"\\{", "\\},\\{");
			// Logs the whole profile JSON at info level on each read.
			Log.i("json", json);
			Type type = new TypeToken<List<Profile>>() {
			}.getType();
			profileList = gson.fromJson(json, type);
		}
		
		return profileList;
	}
	
	// Returns 0 when no time was saved.
	public synchronized long getRateAppTime() {
		return getLongSetting(RATE_APP_TIME, 0);
	}
	
	// Kept as a string, default "30"; the setter's parameter is named minutes.
	public synchronized String getSchedulerDisabledTime() {
		return getStringSetting(SCHEDULER_DISABLED_TIME, "30");
	}
	
	// Kept as a string, default "0".
	public synchronized String getSchedulerEnabledTime() {
		return getStringSetting(SCHEDULER_ENABLED_TIME, "0");
	}
	
	public synchronized int getStartHour() {
		return getIntSetting(START_HOUR, 0);
	}
	
	public synchronized int getStartMin() {
		return getIntSetting(START_MIN, 0);
	}
	
	// Not synchronized, unlike the other accessors. Gson returns null for a missing key, and a
	// parse failure is caught and printed, so both cases fall through to creating a default
	// profile.
	public Profile getTempProfile() {
		Gson gson = new Gson();
		Profile profile = null;
		
		try {
			String json = mSharedPreferences.getString(TEMP_PROFILES, null);
			profile = gson.fromJson(json, Profile.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (profile == null) {
			profile = new Profile("enableTempProfile");
			// Saving the new profile means later calls read it back instead of building another.
			mSharedPreferences.edit().putString(TEMP_PROFILES, gson.toJson(profile)).apply();
		}
		return profile;
	}
	
	// Reads the filter level key with default 60.
	public synchronized int getTemperatureLevel() {
		return getIntSetting(FILTER_LEVEL, 60);
	}
	
	public synchronized int getVersionCode() {
		return getIntSetting(VERSION_CODE, 0);
	}
	
	public synchronized String getZipCode() {
		return getStringSetting(ZIP_CODE);
	}
	
	public synchronized boolean isAnimateFilter() {
		return getBooleanSetting(ANIMATE_FILTER, true);
	}
	
	public synchronized boolean isDetectBrightLightEnabled() {
		return getBooleanSetting(DETECT_BRIGHT_LIGHT, false);
	}
	
	// Defaults to true, so a fresh install reports a first run until setFirstRun(false) is stored.
	public synchronized boolean isFirstRun() {
		return getBooleanSetting(FIRST_RUN, true);
	}
	
	public synchronized boolean isLowestSystemBrightness() {
		return getBooleanSetting(LOWEST_SYSTEM_BRIGHTNESS, false);
	}
	
	public synchronized boolean isSchedulerEnabled() {
		return getBooleanSetting(SCHEDULER_ENABLED, false);
	}
	
	public synchronized boolean isServiceRunning() {
		return getBooleanSetting(SERVICE_RUNNING, false);
	}
	
	public synchronized boolean isSunriseSunsetChecked() {
		return getBooleanSetting(SUNRISE_SUNSET, false);
	}
	
	public synchronized boolean isTransparentKeys() {
		return getBooleanSetting(TRANSPARENT_KEYS, false);
	}
	
	public synchronized void setAnimateFilter(final boolean animateFilter) {
		setBooleanSetting(ANIMATE_FILTER, animateFilter);
	}
	
	public synchronized void setBrightnessLevel(final int brightnessLevel) {
		setIntSetting(BRIGHTNESS_LEVEL, brightnessLevel);
	}
	
	// Writes the key that shouldDisableButtonBacklight reads.
	public synchronized void setButtonBacklight(final Boolean screenAsBacklight) {
		setBooleanSetting(BUTTON_BACKLIGHT, screenAsBacklight);
	}
	
	public synchronized void setButtonBacklightValue(final int brightnessLevel) {
		setIntSetting(BUTTON_BACKLIGHT_VALUE, brightnessLevel);
	}
	
	public synchronized void setEndHour(final int endHour) {
		setIntSetting(END_HOUR, endHour);
	}
	
	public synchronized void setEndMin(final int endMin) {
		setIntSetting(END_MIN, endMin);
	}
	
	public synchronized void setFirstRun(final Boolean firstRun) {
		setBooleanSetting(FIRST_RUN, firstRun);
	}
	
	public synchronized void setLowestSystemBrightness(final Boolean lowestSystemBrightness) {
		setBooleanSetting(LOWEST_SYSTEM_BRIGHTNESS, lowestSystemBrightness);
	}
	
	// Serializes the whole list as one JSON array under the profiles list key, replacing what was
	// there.
	public synchronized void setProfiles(final ArrayList<Profile> profileList) {
		Gson gson = new Gson();
		String json = null;
		try {
			// If serialization throws, the stack trace is printed and json stays null.
			json = gson.toJson(profileList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Putting a null string removes the key in SharedPreferences, so after a failed
		// serialization getProfiles returns an empty list.
		mSharedPreferences.edit().putString(PROFILES_LIST, json).apply();
	}
	
	public synchronized void setRateAppTime(final long seconds) {
		setLongSetting(RATE_APP_TIME, seconds);
	}
	
	public synchronized void setSchedulerDisabledTime(final String minutes) {
		setStringSetting(SCHEDULER_DISABLED_TIME, minutes);
	}
	
	public synchronized void setSchedulerEnabled(final Boolean schedulerEnabled) {
		setBooleanSetting(SCHEDULER_ENABLED, schedulerEnabled);
	}
	
	public synchronized void setSchedulerEnabledTime(final String minutes) {
		setStringSetting(SCHEDULER_ENABLED_TIME, minutes);
	}
	
	public synchronized void setServiceRunning(final Boolean enableService) {
		setBooleanSetting(SERVICE_RUNNING, enableService);
	}
	
	public synchronized void setStartHour(final int startHour) {
		setIntSetting(START_HOUR, startHour);
	}
	
	public synchronized void setStartMin(final int startMin) {
		setIntSetting(START_MIN, startMin);
	}
	
	public synchronized void setSunriseSunsetChecked(final Boolean sunriseSunsetChecked) {
		setBooleanSetting(SUNRISE_SUNSET, sunriseSunsetChecked);
	}
	
	public synchronized void setTemperatureLevel(final int temperatureLevel) {
		setIntSetting(FILTER_LEVEL, temperatureLevel);
	}
	
	public synchronized void setTransparentKeys(final Boolean transparentKeys) {
		setBooleanSetting(TRANSPARENT_KEYS, transparentKeys);
	}
	
	public synchronized void setVersionCode(final int versionCode) {
		setIntSetting(VERSION_CODE, versionCode);
	}
	
	public synchronized void setZipCode(final String zipCode) {
		setStringSetting(ZIP_CODE, zipCode);
	}
	
	// Reads the same key setButtonBacklight writes, defaulting to false when never set.
	public synchronized boolean shouldDisableButtonBacklight() {
		return getBooleanSetting(BUTTON_BACKLIGHT, false);
	}
}
