/*
 * Tests for the scheduler: which profile is active, where the start and end alarms are booked,
 * what their receivers do when they fire, the sunrise-sunset refresh, and the boot broadcast. Each
 * window is built as H:mm strings from the real clock, so the alarm times are compared within a
 * tolerance rather than exactly. Scheduled alarms are found in Robolectric's alarm manager by the
 * receiver class in their pending intent, and firing one runs that receiver and then drains the
 * main looper.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.ralnonix.easyeyes.receivers.EndAlarmManagerBroadcastReceiver;
import com.ralnonix.easyeyes.receivers.StartAlarmManagerBroadcastReceiver;
import com.ralnonix.easyeyes.receivers.SunriseSunsetBroadcastReceiver;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import unnamed.AlarmScheduler;
import unnamed.Profile;

/**
 * Jobs 10, 11 and 12: the alarms that start and end profiles, the sunrise-sunset refresh and boot,
 * with the rules of a profile's window. Windows are set relative to the real clock.
 */
public class ScheduleTest extends AppTestBase {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * The current time is cut down to a whole minute so that formatting it as H:mm loses nothing.
     * For example, 10:37:42 becomes 10:37:00, which formats as 10:37.
     */
    private final long now = System.currentTimeMillis() / MINUTE * MINUTE;

    /**
     * Formats in the default time zone, the zone the windows are compared in.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("H:mm", Locale.ENGLISH).format(new Date(millis));
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets the given receiver class, or
     * null when none is booked.
     */
    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(Class<?> receiver) {
        shadowOf(alarmManager()).fireAlarm(alarm(receiver));
        idle();
    }

    /**
     * Builds a profile with the scheduler enabled whose window runs from start to end, both given
     * as clock times.
     */
    private Profile window(String title, int[] days, long start, long end) {
        return profile(title, days, time(start), time(end), true);
    }

    @Test
    public void daysRunFromMondayToSundayAsCalendarDaysMap() {
        // LocalDate numbers days from Monday as 1 to Sunday as 7, the same numbering the profile's
        // day list uses. The modulo wraps Sunday (7) to Monday (1) as tomorrow.
        int today = LocalDate.now().getDayOfWeek().getValue();
        int tomorrow = today % 7 + 1;
        Profile todayOnly = window("Today", new int[]{today}, now, now + 2 * HOUR);
        storeProfiles(todayOnly);
        assertEquals(todayOnly, AlarmScheduler.getActiveProfile());

        Profile tomorrowOnly = window("Tomorrow", new int[]{tomorrow}, now, now + 2 * HOUR);
        storeProfiles(tomorrowOnly);
        assertNull(AlarmScheduler.getActiveProfile());
        AlarmScheduler.scheduleAlarms(app(), tomorrowOnly);
        // A window on tomorrow only gets its start alarm about a day ahead, with an hour allowed
        // for slack.
        assertWithin(now + 24 * HOUR, alarm(StartAlarmManagerBroadcastReceiver.class).triggerAtTime, HOUR);
    }

    @Test
    public void aWindowWhoseEndIsNotAfterItsStartClosesTheNextDay() {
        // Opened a minute ago and ends a minute before that time tomorrow
        Profile overnight = window("Overnight", EVERY_DAY, now - MINUTE, now - 2 * MINUTE);
        storeProfiles(overnight);
        assertEquals(overnight, AlarmScheduler.getActiveProfile());

        AlarmScheduler.scheduleAlarms(app(), overnight);
        // Both alarms are for tomorrow: the end alarm a day after now minus two minutes, and the
        // start alarm a day after now minus one minute, since today's start has already passed.
        assertWithin(now - 2 * MINUTE + 24 * HOUR, alarm(EndAlarmManagerBroadcastReceiver.class).triggerAtTime, HOUR);
        assertWithin(now - MINUTE + 24 * HOUR, alarm(StartAlarmManagerBroadcastReceiver.class).triggerAtTime, HOUR);
    }

    @Test
    public void beforeAWindowBothAlarmsBelongToTheNextWindow() {
        Profile later = window("Later", EVERY_DAY, now + 2 * HOUR, now + 3 * HOUR);
        storeProfiles(later);
        assertNull(AlarmScheduler.getActiveProfile());

        AlarmScheduler.scheduleAlarms(app(), later);
        long start = alarm(StartAlarmManagerBroadcastReceiver.class).triggerAtTime;
        assertWithin(now + 2 * HOUR, start, HOUR);
        // Both alarms belong to the same upcoming window, so the end alarm falls exactly one hour
        // after the start alarm.
        assertEquals(start + HOUR, alarm(EndAlarmManagerBroadcastReceiver.class).triggerAtTime);
    }

    @Test
    public void aProfileWithoutDaysGetsNoAlarmsAndIsNeverActive() {
        // The empty day list means the window can never open, even though it spans now.
        Profile never = window("Never", new int[]{}, now - HOUR, now + HOUR);
        storeProfiles(never);
        AlarmScheduler.scheduleAlarms(app(), never);
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertNull(AlarmScheduler.getActiveProfile());
    }

    @Test
    public void theReplacementIsAnotherActiveProfile() {
        Profile first = window("First", EVERY_DAY, now - HOUR, now + HOUR);
        Profile second = window("Second", EVERY_DAY, now - HOUR, now + HOUR);
        // The last argument turns the scheduler off, so this profile is skipped even though its
        // window spans now.
        Profile unscheduled = profile("Off", EVERY_DAY, time(now - HOUR), time(now + HOUR), false);
        storeProfiles(unscheduled, first, second);

        // The active profile is the first scheduled one in list order, and the replacement for a
        // profile is another active one.
        assertEquals(first, AlarmScheduler.getActiveProfile());
        assertEquals(second, AlarmScheduler.findReplacementProfile(first));
        assertEquals(first, AlarmScheduler.findReplacementProfile(second));
        storeProfiles(unscheduled, first);
        // With no other active profile left, there is no replacement.
        assertNull(AlarmScheduler.findReplacementProfile(first));
    }

    @Test
    public void startAlarmStartsOrSwitchesTheServiceAndEndAlarmStopsIt() {
        Profile evening = window("Evening", EVERY_DAY, now + HOUR, now + 2 * HOUR);
        storeProfiles(evening);
        AlarmScheduler.scheduleAlarms(app(), evening);

        // When the service is not running, the start alarm starts it with the profile and no
        // update id, and books the next start alarm.
        fire(StartAlarmManagerBroadcastReceiver.class);
        Intent start = nextStartedService();
        assertEquals(EasyEyesService.class.getName(), start.getComponent().getClassName());
        assertEquals(evening, start.getSerializableExtra("profile"));
        assertFalse(start.hasExtra("profile_update"));
        assertNotNull(alarm(StartAlarmManagerBroadcastReceiver.class));

        settings().setServiceRunning(true);
        // When the service is already running, the same alarm switches it by sending the profile's
        // id as an update.
        fire(StartAlarmManagerBroadcastReceiver.class);
        assertEquals(evening.getId(), nextStartedService().getIntExtra("profile_update", -1));

        // The end alarm stops the service and books the next end alarm.
        fire(EndAlarmManagerBroadcastReceiver.class);
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNotNull(alarm(EndAlarmManagerBroadcastReceiver.class));
    }

    @Test
    public void endAlarmHandsOverToAnotherActiveProfile() {
        Profile ending = window("Ending", EVERY_DAY, now + HOUR, now + 2 * HOUR);
        Profile active = window("Active", EVERY_DAY, now - HOUR, now + HOUR);
        storeProfiles(ending, active);
        settings().setServiceRunning(true);
        AlarmScheduler.scheduleAlarms(app(), ending);

        // When another profile's window is open, the end alarm hands over to that profile instead
        // of stopping the service.
        fire(EndAlarmManagerBroadcastReceiver.class);
        Intent handOver = nextStartedService();
        assertEquals(active, handOver.getSerializableExtra("profile"));
        assertEquals(active.getId(), handOver.getIntExtra("profile_update", -1));
    }

    @Test
    @Config(shadows = ZipGeocoder.class)
    public void sunriseSunsetRefreshStoresNewTimesAndRebooksTheAlarms() {
        useNewYorkTime();
        settings().setZipCode("10001");
        // The flags after the two levels set lowest brightness off, the scheduler on and
        // sunrise-sunset on.
        Profile sun = new Profile(app(), "Sun", EVERY_DAY, "1:00", "2:00", 40, 60, false, true, true);
        storeProfiles(sun);
        // Books the refresh alarm for an hour from now so that the test can fire it.
        MainApp.getSunriseSunsetReceiver().setSunriseSunsetAlarm(app(), now + HOUR, sun);

        fire(SunriseSunsetBroadcastReceiver.class);

        assertNewYorkSunTimes(settings().getProfiles().get(0));
        // After firing, the refresh stores the computed sun times, books its next run within a
        // minute of 48 hours from now, and books the start and end alarms.
        assertWithin(now + 48 * HOUR, alarm(SunriseSunsetBroadcastReceiver.class).triggerAtTime, MINUTE);
        assertNotNull(alarm(StartAlarmManagerBroadcastReceiver.class));
        assertNotNull(alarm(EndAlarmManagerBroadcastReceiver.class));
    }

    @Test
    public void bootClearsTheRunningFlagAndRearmsSchedulesAndRefreshes() {
        settings().setServiceRunning(true);
        Profile scheduled = window("Scheduled", EVERY_DAY, now + HOUR, now + 2 * HOUR);
        // This profile has its scheduler off and only sunrise-sunset on, so it gets a refresh
        // alarm but no start or end alarms.
        Profile sun = new Profile(app(), "Sun", EVERY_DAY, "1:00", "2:00", 40, 60, false, false, true);
        settings().setProfiles(new ArrayList<>(Arrays.asList(scheduled, sun)));

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertFalse(settings().isServiceRunning());
        // Three alarms are expected: a start and an end alarm for the scheduled profile, plus the
        // sun profile's refresh.
        assertEquals(3, shadowOf(alarmManager()).getScheduledAlarms().size());
        assertWithin(now + 48 * HOUR, alarm(SunriseSunsetBroadcastReceiver.class).triggerAtTime, MINUTE);
    }
}
