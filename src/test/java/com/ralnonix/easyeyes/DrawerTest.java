/*
 * Checks the main screen's navigation drawer through MainActivity's drawerList and drawerLayout,
 * using AppTestBase helpers to store profiles and launch the activity. Rows are read by position:
 * 0 is the menu header, 1 to 3 are the menu rows, 4 is the profiles header, and each position from
 * 5 on is a stored profile. After each click the main looper is idled and Robolectric's next
 * started activity is read. Drawer motion is advanced by settle, which must run after each open,
 * close or swipe before isDrawerOpen is checked.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ralnonix.easyeyes.activities.AboutPreferences;
import com.ralnonix.easyeyes.activities.EasyEyesPreferences;
import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.activities.ProfilePreferences;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import unnamed.Profile;

/**
 * Job 4: the drawer's menu and profiles sections, its headers, the menu key and swipes.
 */
public class DrawerTest extends AppTestBase {

    /**
     * Runs before each test, so every launch starts with the first-run flag off.
     */
    @Before
    public void pastFirstRun() {
        settings().setFirstRun(false);
    }

    /**
     * Builds a fresh row view from the adapter at the given position, so it reflects the adapter's
     * current data rather than whatever the list shows on screen.
     */
    private View row(MainActivity activity, int position) {
        ListView list = activity.drawerList;
        return list.getAdapter().getView(position, null, list);
    }

    private Intent clickRow(MainActivity activity, int position) {
        ListView list = activity.drawerList;
        // Passes the position as both position and id, so the click handler sees the same number
        // either way.
        list.performItemClick(row(activity, position), position, position);
        // Idles 300 ms so that work the click posts, delayed or not, runs before the started
        // activity is read. getNextStartedActivity consumes the entry, so each call returns what
        // this click started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(activity).getNextStartedActivity();
    }

    // Nothing draws here, so the drawer's slide is stepped by hand, frame by frame.
    private void settle(MainActivity activity) {
        // Sixty frames of 16 ms cover about 960 ms. Calling computeScroll after each idle moves
        // the drawer's scroller one step, which nothing else does here.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.drawerLayout.computeScroll();
        }
    }

    @Test
    public void menuRowsOpenSettingsEmailAndAboutAndProfileRowsTheEditor() {
        storeProfiles(profile("A", EVERY_DAY, "1:00", "2:00", false), profile("B", EVERY_DAY, "1:00", "2:00", false));
        MainActivity activity = launchMain();
        // Two headers, three menu rows and one row per stored profile give 2 + 3 + 2 = 7 rows.
        assertEquals(2 + 3 + 2, activity.drawerList.getAdapter().getCount());

        assertEquals(EasyEyesPreferences.class.getName(), clickRow(activity, 1).getComponent().getClassName());
        assertEquals(Intent.ACTION_SENDTO, clickRow(activity, 2).getAction());
        assertEquals(AboutPreferences.class.getName(), clickRow(activity, 3).getComponent().getClassName());

        // Position 6 is the second profile row, so the editor gets index 1 (6 − 5) and profile B.
        Intent editor = clickRow(activity, 6);
        assertEquals(ProfilePreferences.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("profile_index", -1));
        assertEquals("B", ((Profile) editor.getSerializableExtra("profile")).getTitle());
    }

    @Test
    public void theActiveProfileIsHighlighted() {
        // Only the second profile has its scheduler flag set, with equal start and end times, and
        // the test expects that row to be highlighted.
        storeProfiles(profile("Idle", EVERY_DAY, "1:00", "1:00", false), profile("Always", EVERY_DAY, "3:00", "3:00", true));
        MainActivity activity = launchMain();

        int highlight = activity.getResources().getColor(R.color.easy_eyes_light);
        assertEquals(highlight, ((ColorDrawable) row(activity, 6).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(activity, 5).getBackground()).getColor());
        // Position 4 is the profiles header, a plain TextView showing the profiles string.
        assertEquals(activity.getString(R.string.profiles), ((android.widget.TextView) row(activity, 4)).getText().toString());
    }

    @Test
    public void menuKeyOpensAndClosesTheDrawerAndTheMenuHeaderClosesIt() {
        MainActivity activity = launchMain();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));

        // The drawer is opened directly here, so the header click alone accounts for the closing.
        activity.drawerLayout.openDrawer(Gravity.LEFT);
        settle(activity);
        row(activity, 0).performClick();
        settle(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }

    private void swipe(MainActivity activity, float fromX, float toX) {
        View content = activity.findViewById(R.id.main_layout);
        long time = SystemClock.uptimeMillis();
        // Every event keeps y at 300 and the same down time, so they form one gesture on the main
        // layout.
        content.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int step = 1; step <= 4; step++) {
            // The move splits into four even steps. From 20 to 300 the moves land at 90, 160, 230
            // and 300, each 10 ms apart, and the up comes at 50 ms.
            float x = fromX + (toX - fromX) * step / 4;
            content.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        content.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, 300, 0));
        settle(activity);
    }

    @Test
    public void swipingRightOpensTheDrawerAndLeftClosesIt() {
        MainActivity activity = launchMain();
        swipe(activity, 20, 300);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
        swipe(activity, 300, 20);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.LEFT));
    }
}
