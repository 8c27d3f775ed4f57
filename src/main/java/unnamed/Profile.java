/*
 * Holds one profile's filter levels, flags and schedule, and is Serializable so it can travel as
 * an intent extra. Each profile made with the full constructor draws a fresh id from a counter in
 * the app's shared preferences. Equality and hash code use only that id, so a changed copy still
 * matches the stored one.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnonix.easyeyes.R;

import java.io.Serializable;

/**
 * A named set of filter levels with an optional schedule. Days are coded 1 = Monday through
 * 7 = Sunday and times are "H:mm". The id is the alarms' request code and the profile's identity.
 */
public class Profile implements Serializable {

    /**
     * Preferences key of the counter that holds the next id to hand out.
     */
    private static final String NEXT_ID = "next_profile_id";

    private int id;
    private String title;
    private int[] daysOfWeek;
    private String startTime;
    private String endTime;
    private int brightnessLevel;
    private int temperatureLevel;
    private boolean lowestSystemBrightness;
    private boolean schedulerEnabled;
    private boolean sunriseSunset;
    private boolean tempDisable;

    public Profile(Context context, String title, int[] daysOfWeek, String startTime, String endTime,
                   int brightnessLevel, int temperatureLevel, boolean lowestSystemBrightness,
                   boolean schedulerEnabled, boolean sunriseSunset) {
        // Each construction advances the stored counter, even for a profile that is never saved.
        this.id = nextId(context);
        this.title = title;
        this.daysOfWeek = daysOfWeek;
        this.startTime = startTime;
        this.endTime = endTime;
        this.brightnessLevel = brightnessLevel;
        this.temperatureLevel = temperatureLevel;
        this.lowestSystemBrightness = lowestSystemBrightness;
        this.schedulerEnabled = schedulerEnabled;
        this.sunriseSunset = sunriseSunset;
    }

    /**
     * A profile without days or times, as Settings keeps for its temp profile.
     */
    public Profile(String title) {
        // The id stays 0 and the times stay null, so every profile built this way equals every
        // other one. Its empty day array gives it no alarms in AlarmScheduler.
        this.title = title;
        this.daysOfWeek = new int[]{};
    }

    // Ids count up from 1 in the app's preferences file, so no two profiles share one.
    private static synchronized int nextId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_location), Context.MODE_PRIVATE);
        // Reads 1 when no id has been stored yet; the lock on the class keeps two threads in this
        // process from reading the same value.
        int id = preferences.getInt(NEXT_ID, 1);
        // apply writes to disk asynchronously, but the in-memory preferences already hold id + 1
        // for the next read.
        preferences.edit().putInt(NEXT_ID, id + 1).apply();
        return id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the array itself, so changes made to it change the profile.
     */
    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(int[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getBrightnessLevel() {
        return brightnessLevel;
    }

    public void setBrightnessLevel(int brightnessLevel) {
        this.brightnessLevel = brightnessLevel;
    }

    public int getTemperatureLevel() {
        return temperatureLevel;
    }

    public void setTemperatureLevel(int temperatureLevel) {
        this.temperatureLevel = temperatureLevel;
    }

    public boolean isLowestSystemBrightness() {
        return lowestSystemBrightness;
    }

    public void setLowestSystemBrightness(boolean lowestSystemBrightness) {
        this.lowestSystemBrightness = lowestSystemBrightness;
    }

    public boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    public void setSchedulerEnabled(boolean schedulerEnabled) {
        this.schedulerEnabled = schedulerEnabled;
    }

    public boolean isSunriseSunset() {
        return sunriseSunset;
    }

    public void setSunriseSunset(boolean sunriseSunset) {
        this.sunriseSunset = sunriseSunset;
    }

    public void setTempDisable(boolean tempDisable) {
        this.tempDisable = tempDisable;
    }

    @Override
    public boolean equals(Object other) {
        // Only the id counts, so a copy read back from an intent or from settings with edited
        // fields still equals the original.
        return other instanceof Profile && ((Profile) other).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
