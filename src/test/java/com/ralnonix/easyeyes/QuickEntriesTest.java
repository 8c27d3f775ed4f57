/*
 * Tests for the two ways to reach the filter from outside the main screen: the quick-settings tile
 * and the launcher shortcuts. The tile service is built by Robolectric, and each click flips the
 * filter service, the tile icon and the stored running flag together. Each of the four
 * shortcut-picker screens is set up and must finish with a result that describes a shortcut to
 * ShortcutResult. ShortcutResult in turn starts or stops the service, depending on the stored
 * running flag.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.service.quicksettings.Tile;

import com.ralnonix.easyeyes.activities.shortcuts.ShortcutResult;
import com.ralnonix.easyeyes.activities.shortcuts.ShortcutRoundClosedActivity;
import com.ralnonix.easyeyes.activities.shortcuts.ShortcutRoundOpenActivity;
import com.ralnonix.easyeyes.activities.shortcuts.ShortcutSquareClosedActivity;
import com.ralnonix.easyeyes.activities.shortcuts.ShortcutSquareOpenActivity;
import com.ralnonix.easyeyes.services.EasyEyesService;
import com.ralnonix.easyeyes.services.EasyEyesTileService;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.Profile;

/**
 * Jobs 13 and 14: the quick-settings tile and the launcher shortcuts.
 */
public class QuickEntriesTest extends AppTestBase {

    @Test
    public void theTileTogglesTheFilterAndItsIcon() {
        // The 0:00 to 0:00 window on every day keeps this profile active at any clock time, so the
        // tile has a profile to start with.
        Profile always = storeProfiles(profile("Always", EVERY_DAY, "0:00", "0:00", true)).get(0);
        EasyEyesTileService tileService = Robolectric.buildService(EasyEyesTileService.class).create().get();
        Tile tile = tileService.getQsTile();

        // The first click starts the service with the active profile, shows the enabled icon and
        // records that the service is running.
        tileService.onClick();
        Intent started = nextStartedService();
        assertEquals(EasyEyesService.class.getName(), started.getComponent().getClassName());
        assertEquals(always, started.getSerializableExtra("profile"));
        assertEquals(R.drawable.ic_tile_enabled, tile.getIcon().getResId());
        assertTrue(settings().isServiceRunning());

        // The second click reverses each of those three effects.
        tileService.onClick();
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_tile_disabled, tile.getIcon().getResId());
        assertFalse(settings().isServiceRunning());
    }

    @Test
    public void eachShortcutScreenReturnsAShortcutToShortcutResultWithItsIcon() {
        // Screens and icons are paired by index, so the two arrays must stay in the same order.
        Class<?>[] screens = {ShortcutRoundOpenActivity.class, ShortcutRoundClosedActivity.class,
                ShortcutSquareOpenActivity.class, ShortcutSquareClosedActivity.class};
        String[] icons = {"circle_eye_open", "circle_eye_closed", "square_icon", "closed_icon"};
        for (int i = 0; i < screens.length; i++) {
            // The cast is needed because buildActivity takes a Class bound to Activity, while the
            // array holds Class<?>.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i]).setup().get();
            // Each screen finishes during setup with an OK result carrying the shortcut's target,
            // its name and its icon resource.
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            Intent result = shadowOf(screen).getResultIntent();
            Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            assertEquals(ShortcutResult.class.getName(), shortcut.getComponent().getClassName());
            assertEquals(screen.getString(R.string.app), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            assertTrue(icon.resourceName.endsWith("drawable/" + icons[i]));
        }
    }

    @Test
    public void theShortcutTogglesTheFilter() {
        // With the running flag unset, opening the shortcut starts the service.
        Robolectric.buildActivity(ShortcutResult.class).setup();
        assertEquals(EasyEyesService.class.getName(), nextStartedService().getComponent().getClassName());

        // Once the flag says the service is running, the same shortcut stops it instead.
        settings().setServiceRunning(true);
        Robolectric.buildActivity(ShortcutResult.class).setup();
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
