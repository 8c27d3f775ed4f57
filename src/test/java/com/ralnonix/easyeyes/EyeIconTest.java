/*
 * Checks the eye icon on MainActivity. Without overlay permission, a click shows a prompt that
 * leads to the overlay-permission settings screen. With permission, a click starts EasyEyesService
 * with the active profile or stops it, flipping both the service-running setting and the icon. The
 * icon's image is identified by the drawable resource it was created from, and a broadcast on
 * MainApp.imageChangeAction also redraws it from the setting.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Profile;

/**
 * Job 2: the main screen's eye icon.
 */
public class EyeIconTest extends AppTestBase {

    /**
     * Returns the resource id the icon's current drawable was created from, so images compare as
     * R.drawable ids.
     */
    private int eyeImage(MainActivity activity) {
        return shadowOf(activity.eyeIcon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void withoutOverlayPermissionTheEyeAsksForItAndStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops activities started during launch, so the next read returns only the one the dialog
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.eyeIcon.performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.activate_permission_prompt),
                shadowOf(dialog).getMessage().toString());
        // The positive button is expected to open the overlay-permission screen, while no service
        // starts and the running flag stays off.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(nextStartedService());
        assertFalse(settings().isServiceRunning());
    }

    @Test
    public void theEyeStartsTheServiceWithTheActiveProfileThenStopsIt() {
        grantOverlay();
        // storeProfiles returns the stored list. Its only entry has the scheduler flag on and a
        // 0:00 to 0:00 window, and the service is expected to receive that same profile.
        Profile always = storeProfiles(profile("Always", EVERY_DAY, "0:00", "0:00", true)).get(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.closed_eye, eyeImage(activity));

        activity.eyeIcon.performClick();
        Intent started = nextStartedService();
        assertEquals(EasyEyesService.class.getName(), started.getComponent().getClassName());
        assertEquals(always, started.getSerializableExtra("profile"));
        assertTrue(settings().isServiceRunning());
        assertEquals(R.drawable.open_eye, eyeImage(activity));

        // The second click reverses the first: the service is stopped, the flag is cleared and the
        // closed eye is shown.
        activity.eyeIcon.performClick();
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(settings().isServiceRunning());
        assertEquals(R.drawable.closed_eye, eyeImage(activity));
    }

    @Test
    public void theIconFollowsTheServiceStateBroadcast() {
        grantOverlay();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The flag is set before each broadcast because the icon is expected to match the setting
        // once the broadcast is handled. Idling lets the receiver run.
        settings().setServiceRunning(true);
        app().sendBroadcast(new Intent(MainApp.imageChangeAction).putExtra("quick_switch", "on"));
        idle();
        assertEquals(R.drawable.open_eye, eyeImage(activity));

        settings().setServiceRunning(false);
        app().sendBroadcast(new Intent(MainApp.imageChangeAction).putExtra("quick_switch", "off"));
        idle();
        assertEquals(R.drawable.closed_eye, eyeImage(activity));
    }
}
