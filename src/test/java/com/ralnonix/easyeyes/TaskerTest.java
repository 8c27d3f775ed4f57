/*
 * Drives the Tasker plug-in through Robolectric, first by saving on its edit screen and reading
 * the result intent, then by sending the fire broadcast and checking which service is started or
 * stopped. TaskerPreferences keeps the chosen task and blurb in static fields that outlive each
 * activity, so they are reset after every test.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;

import com.ralnonix.easyeyes.activities.TaskerPreferences;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 15: the Tasker plug-in's edit screen and its fire broadcast.
 */
public class TaskerTest extends AppTestBase {

    /**
     * Extra key under which both the edit screen's result and the fire broadcast carry the bundle
     * holding taskKey.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    /**
     * Restores the static defaults so one test's saved choice cannot leak into the next test's
     * edit screen.
     */
    @After
    public void resetTask() {
        TaskerPreferences.taskValue = "toggle";
        TaskerPreferences.blurb = "Toggle";
    }

    private TaskerPreferences.SettingsFragment fragment(TaskerPreferences activity) {
        // The settings fragment is looked up by the content view's id.
        return (TaskerPreferences.SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void theEditScreenReturnsTheChosenTaskAndItsBlurb() {
        String[][] choices = {{"on", "On"}, {"off", "Off"}, {"toggle", "Toggle"}};
        // A fresh activity is built for each choice, so each check starts from a newly created
        // screen and not from the last loop's result.
        for (String[] choice : choices) {
            TaskerPreferences activity = Robolectric.buildActivity(TaskerPreferences.class).setup().get();
            TaskerPreferences.SettingsFragment fragment = fragment(activity);
            ((ListPreference) fragment.findPreference("task_to_perform")).setValue(choice[0]);
            fragment.findPreference("save_button").performClick(fragment.getPreferenceScreen());

            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(choice[0], result.getBundleExtra(BUNDLE).getString("taskKey"));
            assertEquals(choice[1], result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
        }
    }

    @Test
    public void aTaskStoredEarlierIsReturnedWhenSavedUnchanged() {
        // With "off" already stored and nothing picked on screen, saving must return the stored
        // task and its "Off" blurb.
        app().getSharedPreferences(app().getString(R.string.shared_preferences_location), 0)
                .edit().putString("task_to_perform", "off").apply();
        TaskerPreferences activity = Robolectric.buildActivity(TaskerPreferences.class).setup().get();
        fragment(activity).findPreference("save_button").performClick(fragment(activity).getPreferenceScreen());

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("off", result.getBundleExtra(BUNDLE).getString("taskKey"));
        assertEquals("Off", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
    }

    private void fire(String task) {
        Bundle bundle = new Bundle();
        bundle.putString("taskKey", task);
        app().sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(app().getPackageName()).putExtra(BUNDLE, bundle));
        // Idling after the send lets the queued broadcast reach its receiver before the caller
        // asserts.
        idle();
    }

    @Test
    public void theFireBroadcastTurnsTheFilterOnOffOrToggles() {
        fire("on");
        assertEquals(EasyEyesService.class.getName(), nextStartedService().getComponent().getClassName());
        fire("off");
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // With the service not marked as running, toggle starts it.
        fire("toggle");
        assertEquals(EasyEyesService.class.getName(), nextStartedService().getComponent().getClassName());
        // The running flag is set by hand, so the next toggle has to stop the service and start
        // nothing.
        settings().setServiceRunning(true);
        fire("toggle");
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(nextStartedService());
    }
}
