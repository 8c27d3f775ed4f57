/*
 * Tests for app start-up and the main activity's first launch. They cover the app's statics and
 * receivers, the drawer layout, the defaults written on the first run, the interstitial shown at
 * most once, and re-arming alarms after a version change. The first test also renders the main
 * screen to a PNG file. The key settings written on the first run depend on whether the device
 * reports a permanent menu key, which one test turns off.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.utilities.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The first test's pixels are real only in native graphics mode, which draws views into the
 * bitmap.
 */
public class StartTest extends AppTestBase {

    /**
     * The launcher's start. Also writes the picture of the main screen to target/main-screen.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherStartShowsMainScreenInDrawerAndStoresFirstRunDefaults() throws Exception {
        grantOverlay();
        // The app object and its alarm receivers are set up before any activity starts.
        assertSame(app(), MainApp.getInstance());
        assertNotNull(MainApp.getStartAlarmReceiver());
        assertNotNull(MainApp.getEndAlarmReceiver());
        assertNotNull(MainApp.getSunriseSunsetReceiver());
        assertEquals("com.ralnonix.easyeyes.STOP_GO_SERVICE", MainApp.stopGoAction);
        assertNotNull(Tracker.getInstance());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The drawer layout is the last child added to the decor view, and it holds the main
        // layout.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof DrawerLayout);
        assertNotNull(activity.drawerLayout.findViewById(R.id.main_layout));
        assertTrue(activity.getSupportActionBar().isShowing());
        // The first run stores exactly one default profile and then clears the first-run flag.
        assertEquals(1, settings().getProfiles().size());
        assertEquals(activity.getString(R.string.default_schedule), settings().getProfiles().get(0).getTitle());
        assertFalse(settings().isFirstRun());
        // Robolectric's device has a menu key, so the screen may not reach over the keys.
        assertTrue(settings().shouldDisableButtonBacklight());
        assertFalse(settings().isTransparentKeys());
        // The ad stand-in answers the preload with a failure.
        assertNull(MainApp.getInstance().interstitialAd);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The quality of 100 has no effect on PNG output, which is lossless. The file is written
        // into the target directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "main-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void aShownInterstitialIsSpentAndNotShownAgain() {
        MainActivity activity = launchMain();
        // A one-element array is used so that the anonymous class can count calls through a
        // captured final reference.
        int[] shown = {0};
        MainApp.getInstance().interstitialAd = new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shown[0]++;
            }
        };
        // Calling show twice checks that a shown ad is spent and is not shown a second time.
        MainApp.getInstance().showInterstitialAd(activity);
        MainApp.getInstance().showInterstitialAd(activity);
        assertEquals(1, shown[0]);
    }

    @Test
    public void firstRunDefaultsAreWrittenOnlyOnceAndOnScreenKeysGetTransparentKeys() {
        // Without a menu key, the first run chooses transparent keys and leaves the button
        // backlight on.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(settings().isTransparentKeys());
        assertFalse(settings().shouldDisableButtonBacklight());

        // A second launch after the first run does not add another default profile.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, settings().getProfiles().size());
    }

    @Test
    public void versionChangeRearmsScheduledProfilesAndClearsRunningFlag() {
        settings().setFirstRun(false);
        settings().setVersionCode(1);
        settings().setServiceRunning(true);
        storeProfiles(profile("Night", EVERY_DAY, "22:00", "6:00", true));
        // Raising the package's version code above the stored 1 makes the launch treat this as an
        // upgrade.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;

        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(settings().isServiceRunning());
        assertEquals(2, settings().getVersionCode());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The upgrade clears the running flag, stores the new version and books the start and end
        // alarms for the one scheduled profile.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }
}
