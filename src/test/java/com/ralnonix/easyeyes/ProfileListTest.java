/*
 * Tests for the profile list in the main drawer: adding a profile from the profiles header, and
 * copying, renaming and deleting one through a long press on its row. Each test stores profiles
 * through the shared settings, launches the main activity, and drives the drawer's list and the
 * dialogs it opens. The tests then check the stored profile list, the activity or service intents
 * that were started, and the alarm manager. The first-run flag is cleared before each test, so a
 * launch does not add the default profile and the list holds only what a test stores.
 */
package com.ralnonix.easyeyes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnonix.easyeyes.activities.MainActivity;
import com.ralnonix.easyeyes.activities.ProfilePreferences;
import com.ralnonix.easyeyes.services.EasyEyesService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AlarmScheduler;
import unnamed.Profile;

/**
 * Jobs 5 and 6: adding a profile from the profiles header, and copy, rename and delete on a long
 * press of a profile row.
 */
public class ProfileListTest extends AppTestBase {

    /**
     * Runs before every test so that launching the main activity skips the first-run setup, which
     * would otherwise store a default profile and shift every stored index by one.
     */
    @Before
    public void pastFirstRun() {
        settings().setFirstRun(false);
    }

    /**
     * Clicks the drawer row at adapter position 4, the profiles header, and returns the dialog
     * that the click opened. The profile rows start at position 5, after the five fixed rows that
     * the count check in copyAndRenameAreStored relies on.
     */
    private AlertDialog clickProfilesHeader(MainActivity activity) {
        ListView list = activity.drawerList;
        list.getAdapter().getView(4, null, list).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void answer(AlertDialog dialog, String title) {
        // The dialog's custom view is either the EditText itself or a container whose first child
        // is the EditText, so both layouts are handled.
        android.view.View view = shadowOf(dialog).getView();
        EditText text = (EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(0));
        text.setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the test checks stored values or
        // started activities.
        idle();
    }

    private void longPress(MainActivity activity, int position, int option) {
        ListView list = activity.drawerList;
        // Calls the long-click listener directly with a null view and with the id equal to the
        // position. Option 0 copies the profile, 1 renames it and 2 deletes it, which is how the
        // tests below use them.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        idle();
    }

    @Test
    public void addingAProfileOpensTheEditorAndAnEmptyTitleIsRefused() {
        MainActivity activity = launchMain();

        // An empty title is refused with the error toast, and no editor is started.
        answer(clickProfilesHeader(activity), "");
        assertEquals(activity.getString(R.string.error_naming_profile), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        answer(clickProfilesHeader(activity), "Reading");
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfilePreferences.class.getName(), editor.getComponent().getClassName());
        // The list is empty, so the new profile is handed to the editor at index 0.
        assertEquals(0, editor.getIntExtra("profile_index", -1));
        assertEquals("Reading", ((Profile) editor.getSerializableExtra("profile")).getTitle());
    }

    @Test
    public void theFreeBuildWithAProfileGetsTheBuyDialog() {
        // With one profile already stored, the header shows the buy message instead of the naming
        // dialog.
        storeProfiles(profile("Only", EVERY_DAY, "1:00", "2:00", false));
        MainActivity activity = launchMain();

        AlertDialog dialog = clickProfilesHeader(activity);
        assertEquals(activity.getString(R.string.buy_scheduler), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://"));
    }

    @Test
    public void copyAndRenameAreStored() {
        storeProfiles(profile("Night", new int[]{1, 2}, "22:00", "6:00", false));
        MainActivity activity = launchMain();

        // Row 5 is the only profile. The copy is appended at index 1, keeps the original's times,
        // gets its own id, and adds one row to the drawer, making 2 + 5 rows.
        longPress(activity, 5, 0);
        answer(ShadowAlertDialog.getLatestAlertDialog(), "Night copy");
        Profile original = settings().getProfiles().get(0);
        Profile copy = settings().getProfiles().get(1);
        assertEquals("Night copy", copy.getTitle());
        assertEquals("22:00", copy.getStartTime());
        assertNotEquals(original.getId(), copy.getId());
        assertEquals(2 + 5, activity.drawerList.getAdapter().getCount());

        // Row 6 is the copy made above, and renaming it changes only its title.
        longPress(activity, 6, 1);
        answer(ShadowAlertDialog.getLatestAlertDialog(), "Late");
        assertEquals("Late", settings().getProfiles().get(1).getTitle());
    }

    @Test
    public void deletingTheRunningProfileSwitchesToTheReplacementThenStops() {
        // A start and end of 0:00 on every day gives a window that never closes, so both profiles
        // are active at any clock time.
        Profile first = profile("First", EVERY_DAY, "0:00", "0:00", true);
        Profile second = profile("Second", EVERY_DAY, "0:00", "0:00", true);
        storeProfiles(first, second);
        MainActivity activity = launchMain();
        AlarmScheduler.scheduleAlarms(activity, first);
        settings().setServiceRunning(true);

        // Deleting the running first profile sends its replacement's id to the service as a
        // profile update and cancels the alarms booked for the deleted profile.
        longPress(activity, 5, 2);
        Intent update = nextStartedService();
        assertEquals(EasyEyesService.class.getName(), update.getComponent().getClassName());
        assertEquals(second.getId(), update.getIntExtra("profile_update", -1));
        assertEquals(1, settings().getProfiles().size());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Row 5 now holds the second profile. With no replacement left, the delete stops the
        // service and empties the list.
        longPress(activity, 5, 2);
        assertEquals(EasyEyesService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings().getProfiles().isEmpty());
    }
}
