package unnamed;

import android.content.Context;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.activities.MainActivity;

import java.util.Calendar;
import java.util.List;

/**
 * Books and cancels the profiles' start and end alarms and tells which profile's window holds
 * now. A window opens at the start time on each of the profile's days (1 = Monday to 7 = Sunday)
 * and closes at the end time, on the next day when the end is not after the start.
 */
public class AlarmScheduler {

    /**
     * Books the profile's next start after now, and the end of the window it is in or, outside
     * one, of its next window. A profile without days gets no alarms.
     */
    public static void scheduleAlarms(Context context, Profile profile) {
        long now = System.currentTimeMillis();
        long start = nextStart(profile, now);
        if (start < 0) {
            return;
        }
        long openStart = currentWindowStart(profile, now);
        long end = (openStart >= 0 ? openStart : start) + windowLength(profile);
        MainApp.getStartAlarmReceiver().setStartAlarm(context, start, profile);
        MainApp.getEndAlarmReceiver().setEndAlarm(context, end, profile);
    }

    /**
     * Books the alarms of every stored profile whose scheduler is on.
     */
    public static void scheduleAlarms(Context context) {
        for (Profile profile : MainActivity.getProfiles()) {
            if (profile.isSchedulerEnabled()) {
                scheduleAlarms(context, profile);
            }
        }
    }

    public static void cancelAlarms(Context context, Profile profile) {
        MainApp.getStartAlarmReceiver().cancelAlarm(context, profile);
        MainApp.getEndAlarmReceiver().cancelAlarm(context, profile);
    }

    /**
     * The first stored profile whose scheduler is on and whose window holds now, or null.
     */
    public static Profile getActiveProfile() {
        return findActive(null);
    }

    /**
     * The active profile other than the given one, or null.
     */
    public static Profile findReplacementProfile(Profile profile) {
        return findActive(profile);
    }

    private static Profile findActive(Profile excluded) {
        long now = System.currentTimeMillis();
        List<Profile> profiles = MainActivity.getProfiles();
        for (Profile profile : profiles) {
            if (profile.isSchedulerEnabled() && !profile.equals(excluded)
                    && currentWindowStart(profile, now) >= 0) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The start of the window that holds now, from today's or yesterday's start; -1 if none.
     */
    private static long currentWindowStart(Profile profile, long now) {
        for (int daysBack = 0; daysBack <= 1; daysBack++) {
            long start = startOn(profile, now, -daysBack);
            if (hasDay(profile, start) && start <= now && now < start + windowLength(profile)) {
                return start;
            }
        }
        return -1;
    }

    /**
     * The first start after now on one of the profile's days; -1 if it has none.
     */
    private static long nextStart(Profile profile, long now) {
        for (int daysAhead = 0; daysAhead <= 7; daysAhead++) {
            long start = startOn(profile, now, daysAhead);
            if (start > now && hasDay(profile, start)) {
                return start;
            }
        }
        return -1;
    }

    // The start time on the day that lies the given number of days from now's day.
    private static long startOn(Profile profile, long now, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        setTime(calendar, profile.getStartTime());
        return calendar.getTimeInMillis();
    }

    private static long windowLength(Profile profile) {
        long start = minutes(profile.getStartTime());
        long end = minutes(profile.getEndTime());
        return (end > start ? end - start : end - start + 24 * 60) * 60 * 1000L;
    }

    private static boolean hasDay(Profile profile, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar counts Sunday = 1 to Saturday = 7
        int day = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        for (int profileDay : profile.getDaysOfWeek()) {
            if (profileDay == day) {
                return true;
            }
        }
        return false;
    }

    private static void setTime(Calendar calendar, String time) {
        long minutes = minutes(time);
        calendar.set(Calendar.HOUR_OF_DAY, (int) (minutes / 60));
        calendar.set(Calendar.MINUTE, (int) (minutes % 60));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    // "H:mm" as minutes after midnight
    private static long minutes(String time) {
        return Integer.parseInt(time.split(":")[0].trim()) * 60L
                + Integer.parseInt(time.split(":")[1].trim());
    }
}
