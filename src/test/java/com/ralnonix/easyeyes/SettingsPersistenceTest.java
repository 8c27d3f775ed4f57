/*
 * Tests that settings values and the profile list come back unchanged after a simulated process
 * restart. The shared state is written through the settings singleton, the static state is
 * cleared, and a fresh instance is read back. A second test checks that the temporary profile has
 * no start time, has its scheduler off, and keeps its title across a restart.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnonix.easyeyes.utilities.Settings;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Profile;

/**
 * Job 17: values and the profile list read back after the process starts again.
 */
public class SettingsPersistenceTest extends AppTestBase {

    /**
     * Clearing the statics drops the cached singleton, so getInstance builds a new one from the
     * stored values.
     */
    private Settings restart() throws Exception {
        clearStatics();
        return Settings.getInstance(app());
    }

    @Test
    public void valuesAndTheProfileListSurviveARestart() throws Exception {
        // The quotes in the title check that stored text survives quoting. The arguments after the
        // times are brightness 75, temperature 55, lowest system brightness, scheduler and
        // sunrise-sunset.
        Profile night = new Profile(app(), "Night \"late\"", new int[]{1, 3}, "22:30", "6:15", 75, 55, true, true, false);
        Profile sun = new Profile(app(), "Sun", new int[]{6, 7}, "19:02", "5:40", 40, 60, false, false, true);
        settings().setProfiles(new ArrayList<>(Arrays.asList(night, sun)));
        settings().setTemperatureLevel(33);
        settings().setZipCode("10001");
        settings().setServiceRunning(true);

        Settings restarted = restart();
        assertEquals(33, restarted.getTemperatureLevel());
        assertEquals("10001", restarted.getZipCode());
        assertTrue(restarted.isServiceRunning());
        List<Profile> profiles = restarted.getProfiles();
        // The read-back list must equal the stored one in both content and order.
        assertEquals(Arrays.asList(night, sun), profiles);
        Profile read = profiles.get(0);
        assertEquals("Night \"late\"", read.getTitle());
        assertArrayEquals(new int[]{1, 3}, read.getDaysOfWeek());
        assertEquals("6:15", read.getEndTime());
        assertEquals(75, read.getBrightnessLevel());
        assertEquals(55, read.getTemperatureLevel());
        assertTrue(read.isLowestSystemBrightness() && read.isSchedulerEnabled());
        assertTrue(profiles.get(1).isSunriseSunset());
    }

    @Test
    public void theTempProfileIsCreatedOnceWithoutAStartTime() throws Exception {
        Profile temp = settings().getTempProfile();
        assertNull(temp.getStartTime());
        assertFalse(temp.isSchedulerEnabled());
        // A restart must hand back the same temporary profile under its fixed title.
        assertEquals("enableTempProfile", restart().getTempProfile().getTitle());
    }
}
