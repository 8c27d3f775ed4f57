/*
 * Drives EasyEyesService directly through Robolectric's service controller. start grants overlay
 * permission, creates the service and sends the first command, and later commands reuse the
 * controller with new intents and rising start ids. The overlay is found as the FilterView among
 * the views the shadow window manager holds, and it is sampled by drawing it into a one-pixel
 * bitmap, which needs native graphics mode to produce real pixels. The foreground notification is
 * read for its title, its text and its four actions, whose pending intents are sent to toggle,
 * lower, raise and stop the filter. State broadcasts on MainApp.imageChangeAction are collected in
 * the order sent.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FilterView;
import unnamed.Profile;

/**
 * Job 3: the filter service, from the intents its callers send and its notification's actions.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterServiceTest extends AppTestBase {

    /**
     * Grants overlay permission first, so only the no-permission test builds the service without
     * it. startCommand(0, 1) sends the intent with flags 0 and start id 1.
     */
    private ServiceController<EasyEyesService> start(Intent intent) {
        grantOverlay();
        return Robolectric.buildService(EasyEyesService.class, intent).create().startCommand(0, 1);
    }

    private FilterView overlay(EasyEyesService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first FilterView the window manager holds, or null when none is attached,
        // which is how the tests see the filter removed.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof FilterView) {
                return (FilterView) view;
            }
        }
        return null;
    }

    private int pixel(FilterView view) {
        // A 1 by 1 ARGB_8888 bitmap holds a single pixel, so drawing the whole view into it leaves
        // the overlay's colour at (0, 0).
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    // Compared as the bitmap stores them, premultiplied by alpha
    private void assertColor(int expected, int actual) {
        // Alpha must match within 1. Each channel is then scaled by that alpha: for argb(60, 148,
        // 42, 10), red becomes 148 × 60 / 255 = 34 on both sides, again compared within 1 to
        // absorb rounding.
        int alpha = Color.alpha(expected);
        assertEquals(alpha, Color.alpha(actual), 1);
        for (int shift : new int[]{16, 8, 0}) {
            assertEquals((expected >> shift & 0xff) * alpha / 255, (actual >> shift & 0xff) * alpha / 255, 1);
        }
    }

    private Notification notification(EasyEyesService service) {
        // Before returning the notification, also checks that the service runs in the foreground
        // under notification id 121.
        assertEquals(121, shadowOf(service).getLastForegroundNotificationId());
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The quick_switch of each state broadcast the app has sent so far. */
    private List<String> stateBroadcasts() {
        List<String> states = new ArrayList<>();
        // Broadcasts are kept in the order sent, so a sublist starting from an earlier count holds
        // only the newer ones.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (MainApp.imageChangeAction.equals(intent.getAction())) {
                states.add(intent.getStringExtra("quick_switch"));
            }
        }
        return states;
    }

    private void tapAction(EasyEyesService service, int index) throws Exception {
        // Sends the action's pending intent as a tap would, then idles so the service handles it.
        notification(service).actions[index].actionIntent.send();
        idle();
    }

    @Test
    public void globalLevelsTintTheOverlayAndTheNotificationShowsTheFilterOn() {
        settings().setTemperatureLevel(60);
        settings().setBrightnessLevel(0);
        // Temperature 60 with brightness 0 should give a tint of alpha 60 and no dimming.
        EasyEyesService service = start(new Intent()).get();

        FilterView view = overlay(service);
        assertNotNull(view);
        assertColor(Color.argb(60, 148, 42, 10), pixel(view));
        assertTrue(settings().isServiceRunning());
        Notification notification = notification(service);
        assertEquals(service.getString(R.string.notification_title_on),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // There are four actions: index 0 toggles, 1 lowers, 2 raises and 3 stops, as the tests
        // below use them.
        assertEquals(4, notification.actions.length);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theActiveProfileLevelsDimTheOverlayScaledByTwoAndAQuarter() {
        Profile dim = new Profile(app(), "Dim", EVERY_DAY, "0:00", "0:00", 40, 0, false, true, false);
        EasyEyesService service = start(new Intent().putExtra("profile", dim)).get();

        // Brightness 40 scaled by 2.25 gives black at alpha 90, and temperature 0 adds no tint.
        assertColor(Color.argb(90, 0, 0, 0), pixel(overlay(service)));
        assertTrue(notification(service).extras.getString(Notification.EXTRA_TEXT).startsWith("Dim"));
    }

    @Test
    public void levelDialogExtrasChangeTheOverlay() {
        settings().setTemperatureLevel(0);
        settings().setBrightnessLevel(0);
        ServiceController<EasyEyesService> controller = start(new Intent());

        // A later command carrying only a filter extra retints the running overlay, so 100 gives a
        // tint of alpha 100.
        controller.withIntent(new Intent().putExtra("filter", 100)).startCommand(0, 2);
        assertColor(Color.argb(100, 148, 42, 10), pixel(overlay(controller.get())));

        // Brightness 100 with filter 0 gives black at 100 × 2.25 = 225. The notification text is
        // then expected to contain 0%.
        controller.withIntent(new Intent().putExtra("filter", 0).putExtra("brightness", 100)
                .putExtra("update_notification", "")).startCommand(0, 3);
        assertColor(Color.argb(225, 0, 0, 0), pixel(overlay(controller.get())));
        assertTrue(notification(controller.get()).extras.getString(Notification.EXTRA_TEXT).contains("0%"));
    }

    @Test
    public void profileUpdateSwitchesTheRunningFilterToTheNewProfile() {
        Profile first = new Profile(app(), "First", EVERY_DAY, "0:00", "0:00", 0, 10, false, true, false);
        Profile second = new Profile(app(), "Second", EVERY_DAY, "0:00", "0:00", 0, 70, false, true, false);
        ServiceController<EasyEyesService> controller = start(new Intent().putExtra("profile", first));

        // The profile_update extra carries the new profile's id alongside the profile. The running
        // overlay is expected to switch to that profile's levels: temperature 70 and no dimming.
        controller.withIntent(new Intent().putExtra("profile", second).putExtra("profile_update", second.getId()))
                .startCommand(0, 2);

        assertColor(Color.argb(70, 148, 42, 10), pixel(overlay(controller.get())));
        assertTrue(notification(controller.get()).extras.getString(Notification.EXTRA_TEXT).startsWith("Second"));
    }

    @Test
    public void notificationActionsToggleRaiseLowerAndStop() throws Exception {
        settings().setTemperatureLevel(50);
        settings().setBrightnessLevel(50);
        EasyEyesService service = start(new Intent()).get();

        tapAction(service, 2); // raise
        assertTrue(notification(service).extras.getString(Notification.EXTRA_TEXT).contains("60%"));
        // The expected alpha stacks a layer of alpha 60 with one of 60 × 2.25 = 135 by
        // source-over: 60 + 135 × 195 / 255 ≈ 163, compared within 1.
        assertEquals(Color.alpha(pixel(overlay(service))), 60 + 135 * (255 - 60) / 255, 1);
        tapAction(service, 1); // lower
        assertTrue(notification(service).extras.getString(Notification.EXTRA_TEXT).contains("50%"));

        // Counts the broadcasts sent so far, so only those from the following taps are compared.
        int sent = stateBroadcasts().size();
        tapAction(service, 0); // off
        // Toggling off removes the overlay and clears the flag but keeps the notification, now
        // titled off, and sends exactly one off broadcast. Toggling on again adds the overlay back
        // and sends one on broadcast.
        assertNull(overlay(service));
        assertFalse(settings().isServiceRunning());
        assertEquals(service.getString(R.string.notification_title_off),
                notification(service).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Arrays.asList("off"), stateBroadcasts().subList(sent, stateBroadcasts().size()));
        tapAction(service, 0); // on
        assertNotNull(overlay(service));
        assertEquals(Arrays.asList("on"), stateBroadcasts().subList(sent + 1, stateBroadcasts().size()));

        // Stop removes the overlay and has the service stop itself.
        tapAction(service, 3); // stop
        assertNull(overlay(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void raisingAndLoweringStopAtTheBounds() throws Exception {
        settings().setTemperatureLevel(50);
        settings().setBrightnessLevel(95);
        ServiceController<EasyEyesService> controller = start(new Intent());
        // Starting from 95, two raises stay capped at 100%.
        tapAction(controller.get(), 2);
        tapAction(controller.get(), 2);
        assertTrue(notification(controller.get()).extras.getString(Notification.EXTRA_TEXT).contains("100%"));
        // Destroys the first service, so the second start builds a new one that reads brightness
        // 5.
        controller.destroy();

        settings().setBrightnessLevel(5);
        EasyEyesService service = start(new Intent()).get();
        tapAction(service, 1);
        // Lowering from 5 ends at 0. The leading space keeps 50% or 100% from matching, and the
        // tint stays at alpha 50 with no dimming left.
        assertTrue(notification(service).extras.getString(Notification.EXTRA_TEXT).contains(" 0%"));
        assertColor(Color.argb(50, 148, 42, 10), pixel(overlay(service)));
    }

    @Test
    public void lowestBrightnessAndButtonBacklightAreSetWhileTheFilterRunsAndRestoredAfter() {
        // Stores the values the service is expected to bring back afterwards: screen brightness
        // 200 and a button light of 700.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        Settings.System.putInt(app().getContentResolver(), "button_key_light", 700);
        settings().setLowestSystemBrightness(true);
        settings().setButtonBacklight(true);
        ServiceController<EasyEyesService> controller = start(new Intent());

        // While the filter runs, screen brightness is expected at 1 and the button light at 0.
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0, Settings.System.getInt(app().getContentResolver(), "button_key_light", -1));

        // Destroying the service puts both values back and clears the running flag.
        controller.destroy();
        assertEquals(200, Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(700, Settings.System.getInt(app().getContentResolver(), "button_key_light", -1));
        assertFalse(settings().isServiceRunning());
    }

    @Test
    public void brightLightAfterThirtySecondsAsksAndRevertBringsTheFilterBack() {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        // Light detection is switched on in the app's shared preferences before the start, so the
        // service sees it from its first command.
        app().getSharedPreferences(app().getString(R.string.shared_preferences_location), 0)
                .edit().putBoolean("detect_bright_light", true).apply();
        ServiceController<EasyEyesService> controller = start(new Intent());
        EasyEyesService service = controller.get();

        // A bright reading right after the start leaves the filter in place.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{500}).build());
        assertNotNull(overlay(service));

        // After 30 s of idle time, the same reading removes the overlay, shows the bright-light
        // dialog and stops the service.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{500}).build());
        assertNull(overlay(service));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(service.getString(R.string.bright_light_message), shadowOf(dialog).getMessage().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The stopped service is gone while the dialog stays: Revert starts the filter anew.
        controller.destroy();
        // Clearing started services ensures the next one read is the start sent by Revert, the
        // negative button. A service built from that intent shows a new overlay, while the old
        // service stays without one.
        shadowOf(app()).clearStartedServices();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(overlay(service));
        assertNotNull(overlay(start(nextStartedService()).get()));
    }

    @Test
    public void withoutOverlayPermissionNoFilterIsShown() {
        // Built without start, so overlay permission is never granted: no FilterView is added and
        // the flag stays off.
        EasyEyesService service = Robolectric.buildService(EasyEyesService.class, new Intent()).create().startCommand(0, 1).get();
        assertNull(overlay(service));
        assertFalse(settings().isServiceRunning());
    }
}
