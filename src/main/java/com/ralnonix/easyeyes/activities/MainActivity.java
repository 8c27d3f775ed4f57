/*
 * Runs the app's main screen: it loads the shared profile list from settings, seeds default
 * profiles on first run, and re-arms alarms after an app upgrade. It then wraps the window content
 * in a side drawer with a fixed menu section and a profile section, and toggles the service from
 * the eye icon. The static profiles list is the working copy; each edit writes it back with
 * setProfiles and rebuilds the drawer through buildDrawerMenu. onCreate must install the drawer
 * before it looks up drawerLayout and drawerList. It must also build the menu before onPostCreate,
 * because that creates drawerToggle.
 */
package com.ralnonix.easyeyes.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdView;
import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.services.EasyEyesService;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdRequest;
import unnamed.SectionListAdapter;
import unnamed.StartupHelper;
import unnamed.HardwareKeyChecker;
import unnamed.AlarmScheduler;
import unnamed.SunTimeCalculator;
import unnamed.Profile;

/**
 * Acts as the click listener for the three footer buttons (rate, share, donate/settings), which
 * onCreate wires to this in onClick.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public DrawerLayout drawerLayout;
    public String[] menuTitles;
    public ListView drawerList;
    public DrawerToggle drawerToggle;
    public AdView adView;
    public ImageView eyeIcon;
    /**
     * Static, so other code reaches the same list through getProfiles. A profile's index here is
     * also its row position in the drawer, shifted by the rows above the profile section, so the
     * order must be kept when entries are added or removed.
     */
    public static ArrayList<Profile> profiles;
    public GestureDetector gestureDetector;
    public View.OnTouchListener touchListener;

    public static final String logTag = MainActivity.class.getSimpleName();

    /**
     * Refreshes the eye icon whenever the image-change broadcast arrives; the quick-switch and
     * brightness extras are only logged.
     */
    public BroadcastReceiver imageChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MainApp.imageChangeAction)) {
                String quickSwitch = intent.getStringExtra("quick_switch");

                if ("on".equals(quickSwitch)) {
                    Log.i(logTag, "image change received ON");
                } else if ("off".equals(quickSwitch)) {
                    Log.i(logTag, "image change received OFF");
                }

                // Removing extras only changes this delivered Intent object, not what other
                // receivers of the same broadcast see.
                intent.removeExtra("quick_switch");

                if (intent.hasExtra("brightness_level")) {
                    // The default of 40 is never used in practice, because hasExtra has already
                    // confirmed the value is present.
                    int brightness = intent.getIntExtra("brightness_level", 40);
                    Log.i(logTag, "main brightness" + String.valueOf(brightness));
                    intent.removeExtra("brightness_level");
                }

                updateEyeIcon();
            }
        }
    };

    /**
     * Seeds default profiles and the key-light setting once, guarded by the first-run flag. It
     * appends to the list assigned in onCreate, so it must run after that assignment. Premium
     * users get three profiles and others get one.
     */
    public final void applyFirstRunDefaults() {
        if (MainApp.getSettings().isFirstRun()) {
            if (MainApp.isPremium(this)) {
                // The arguments follow the order the copy dialog uses: title, days, start, end,
                // brightness level, temperature level, lowest-system-brightness, scheduler
                // enabled, sunrise/sunset. Here only the sunrise/sunset flag is on, with
                // brightness 40 and temperature 60.
                profiles.add(new Profile(this, getString(R.string.sunrise_sunset_profile), new int[]{1, 2, 3, 4, 5, 6, 7}, "21:00", "7:00", 40, 60, false, false, true));
                // This profile and the next split the seven day numbers between them with no
                // overlap: {1,2,3,4,7} and {5,6}.
                profiles.add(new Profile(this, getString(R.string.sleep_weekdays_profile), new int[]{1, 2, 3, 4, 7}, "22:30", "7:30", 75, 60, false, false, false));
                profiles.add(new Profile(this, getString(R.string.sleep_weekends_profile), new int[]{5, 6}, "23:00", "8:00", 75, 60, false, false, false));
            } else {
                profiles.add(new Profile(this, getString(R.string.default_schedule), new int[]{1, 2, 3, 4, 5, 6, 7}, "22:30", "7:30", 75, 60, false, false, false));
            }

            MainApp.getSettings().setProfiles(profiles);

            // Exactly one of the two key options is turned on: transparent keys when the hardware
            // check passes, otherwise the button backlight.
            if (HardwareKeyChecker.supportsTransparentKeys(this)) {
                MainApp.getSettings().setTransparentKeys(true);
            } else {
                MainApp.getSettings().setButtonBacklight(true);
            }

            // Clearing the flag last keeps the seeding from running again on later launches.
            MainApp.getSettings().setFirstRun(false);
        }
    }

    /**
     * Compares the installed version code with the one saved on the previous launch and re-arms
     * scheduled alarms after an upgrade. If the package lookup fails, versionCode stays 0, and
     * that 0 is what gets saved.
     */
    public final void handleVersionChange() {
        int versionCode = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
            Log.i(logTag, "Version Code: " + String.valueOf(versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int versionCodePreference = MainApp.getSettings().getVersionCode();

        // Runs only for a real upgrade from a recorded version. For example, a saved 12 with an
        // installed 13 enters the branch. A saved 0, as on a fresh install, skips it and only
        // records 13 below.
        if (versionCodePreference < versionCode && versionCodePreference != 0) {
            // When no list was loaded, this rebuilds the same defaults as applyFirstRunDefaults so
            // that there is something to schedule.
            if (profiles == null) {
                profiles = new ArrayList<Profile>();
                if (MainApp.isPremium(this)) {
                    profiles.add(new Profile(this, getString(R.string.sunrise_sunset_profile), new int[]{1, 2, 3, 4, 5, 6, 7}, "21:00", "7:00", 40, 60, false, false, true));
                    profiles.add(new Profile(this, getString(R.string.sleep_weekdays_profile), new int[]{1, 2, 3, 4, 7}, "22:30", "7:30", 75, 60, false, false, false));
                    profiles.add(new Profile(this, getString(R.string.sleep_weekends_profile), new int[]{5, 6}, "23:00", "8:00", 75, 60, false, false, false));
                } else {
                    profiles.add(new Profile(this, getString(R.string.default_schedule), new int[]{1, 2, 3, 4, 5, 6, 7}, "22:30", "7:30", 75, 60, false, false, false));
                }

                MainApp.getSettings().setProfiles(profiles);
            }

            // start all alarms
            MainApp.getSettings().setServiceRunning(false);
            // Only profiles whose scheduler flag is set get alarms; an empty list schedules
            // nothing.
            if (profiles != null && profiles.size() > 0) {
                for (Profile profile : profiles) {
                    if (profile.isSchedulerEnabled()) {
                        AlarmScheduler.scheduleAlarms(this, profile);
                    }
                }
            }
        }

        // Always saves the current code, so the next launch compares equal and skips the upgrade
        // branch.
        MainApp.getSettings().setVersionCode(versionCode);
    }

    /**
     * Re-parents everything the window was showing into the drawer's container, so the drawer
     * slides over the whole screen. The content must be removed from the decor view before it is
     * added to the container, because a view can have only one parent and addView throws if it
     * already has one. The drawer_layout and drawer views that onCreate looks up only become
     * findable after this runs.
     */
    public final void installDrawerLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the DrawerLayout
        DrawerLayout drawerLayout = (DrawerLayout) inflater.inflate(R.layout.drawer_layout, null);

        // Get the decor view
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();

        // Get the contents
        View child = decor.getChildAt(0);

        // Detach the contents
        decor.removeView(child);

        // Find the container in DrawerLayout
        FrameLayout container = drawerLayout.findViewById(R.id.container);

        // Add the contents to the container view
        container.addView(child);

        // Add the DrawerLayout to the decor view
        decor.addView(drawerLayout);
    }

    /**
     * Rebuilds the whole drawer adapter from the current profile list and marks the active
     * profile. It also installs the item, long-click and toggle listeners. It is called again
     * after any profile edit, so each call replaces the previous adapter and toggle.
     */
    public final void buildDrawerMenu() {
        // Stays empty when no list exists, so the profile section then has no rows.
        String[] profileTitles = {};

        if (profiles != null) {
            profileTitles = new String[profiles.size()];
            for (int i = 0; i < profiles.size(); i++) {
                profileTitles[i] = profiles.get(i).getTitle();
            }
        }

        // Header views are clickable. The "Menu" header closes the drawer, and the "Profiles"
        // header starts creating a new profile or shows the upgrade prompt.
        SectionListAdapter sectionAdapter = new SectionListAdapter() {

            @Override
            @SuppressLint("InflateParams")
            public View getHeaderView(final String title, int sectionIndex, View convertView, ViewGroup parent) {
                TextView result = (TextView) convertView;
                // Reuses a recycled header view when the list supplies one, and inflates a new one
                // only otherwise.
                if (convertView == null) {
                    result = (TextView) getLayoutInflater().inflate(R.layout.drawer_list_header, null);
                }

                // The listener is set on every bind, so a recycled view always acts on the title
                // it currently shows.
                result.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (title.equals(getString(R.string.menu))) {
                            getDrawerLayout(MainActivity.this).closeDrawer(getDrawerList(MainActivity.this));
                        } else if (title.equals(getString(R.string.profiles))) {
                            // Premium users can always add a profile. Other users can add one only
                            // when the list exists and is empty; for example, a non-premium user
                            // with one profile sees the upgrade dialog instead.
                            if (MainApp.isPremium(MainActivity.this) || (profiles != null && profiles.size() == 0)) {
                                final EditText text = new EditText(MainActivity.this);
                                text.setSingleLine();
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.profile_title).setView(text).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        String title = text.getText().toString();
                                        // Only an empty string or a single space is rejected, so a
                                        // title made of two spaces passes.
                                        if (!"".equals(title) && !" ".equals(title) && title != null) {
                                            Intent intent = new Intent(MainActivity.this, ProfilePreferences.class);

                                            // A new profile covers every day from 00:00 to 08:00
                                            // with brightness 60 and temperature 40, and all three
                                            // flags off.
                                            Profile profile = new Profile(MainActivity.this, text.getText().toString(), new int[]{1, 2, 3, 4, 5, 6, 7}, "00:00", "08:00", 60, 40, false, false, false);

                                            if (profiles == null) {
                                                profiles = new ArrayList<Profile>();
                                            }

                                            // The editor receives the new profile and its position
                                            // as the last entry, size() - 1. Request code 1 makes
                                            // onActivityResult rebuild the drawer when the editor
                                            // returns.
                                            profiles.add(profile);
                                            intent.putExtra("profile", profile);
                                            intent.putExtra("profile_index", profiles.size() - 1);
                                            startActivityForResult(intent, 1);
                                        } else {
                                            Toast.makeText(MainActivity.this, R.string.error_naming_profile, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                                Dialog dialog = builder.show();

                                // getIdentifier looks up the platform's title divider and title
                                // ids by name. The null checks skip tinting when the running
                                // platform's dialog layout lacks these views.
                                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                                View divider = dialog.findViewById(dividerId);
                                if (divider != null) {
                                    divider.setBackgroundColor(getResources().getColor(R.color.easy_eyes_dark));
                                }

                                int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                                TextView tv = dialog.findViewById(textViewId);
                                if (tv != null) {
                                    tv.setTextColor(getResources().getColor(R.color.easy_eyes_dark));
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                // Opens the paid listing through the store app's URI first, and
                                // falls back to the web page when no activity can handle that
                                // scheme.
                                builder.setTitle(R.string.scheduler).setMessage(R.string.buy_scheduler).setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (MainApp.isPlayStore(MainActivity.this)) {
                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vendor.easyeyes")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vendor.easyeyes")));
                                            }
                                        } else {
                                            try {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN"));
                                                startActivity(i);
                                            } catch (ActivityNotFoundException anfe) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse("http://www.amazon.com/Vendor-EasyEyes/dp/YOUR_ASIN/"));
                                                startActivity(i);
                                            }
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null);

                                Dialog dialog = builder.show();

                                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                                View divider = dialog.findViewById(dividerId);
                                if (divider != null) {
                                    divider.setBackgroundColor(getResources().getColor(R.color.easy_eyes_dark));
                                }

                                int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                                TextView tv = dialog.findViewById(textViewId);
                                if (tv != null) {
                                    tv.setTextColor(getResources().getColor(R.color.easy_eyes_dark));
                                }
                            }
                        }
                    }
                });
                result.setText(title);
                return result;
            }
        };

        // The menu section comes first, so its header is list position 0 and its items start at
        // position 1.
        sectionAdapter.addSection(getString(R.string.menu), new ArrayAdapter<String>(this, R.layout.drawer_list_item, menuTitles));

        // Finds the active profile by title. If several profiles share a title, the last match
        // wins; -1 leaves no row selected.
        Profile activeProfile = AlarmScheduler.getActiveProfile();

        int selectedProfile = -1;

        if (activeProfile != null) {
            for (int i = 0; i < profileTitles.length; i++) {
                if (activeProfile.getTitle().equals(profileTitles[i])) {
                    selectedProfile = i;
                }
            }
        }

        // The profile section follows the menu header, the menu rows and its own header. With
        // three menu rows its entries start at list position 5, which the offsets in openMenuItem
        // and ProfileLongClickListener assume.
        sectionAdapter.addSelectableSection(getString(R.string.profiles), new ArrayAdapter<String>(this, R.layout.drawer_list_item, profileTitles), selectedProfile);
        drawerList.setAdapter(sectionAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerList.setOnItemLongClickListener(new ProfileLongClickListener());

        // A new toggle is created on each rebuild and replaces the drawer's listener.
        // onPostCreate, onConfigurationChanged and onOptionsItemSelected all use whichever toggle
        // is current.
        drawerToggle = new DrawerToggle(this, drawerLayout);

        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    /**
     * Shows the state from the stored running flag rather than querying the service itself.
     */
    public void updateEyeIcon() {
        if (MainApp.getSettings().isServiceRunning()) {
            eyeIcon.setImageResource(R.drawable.open_eye);
        } else {
            eyeIcon.setImageResource(R.drawable.closed_eye);
        }
    }

    /**
     * Paired with the unregisterReceiver call in onDestroy; registering twice without
     * unregistering would leak a receiver.
     */
    public final void registerImageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainApp.imageChangeAction);
        registerReceiver(imageChangeReceiver, filter);
    }

    /**
     * Flips the service on or off based on the stored running flag, then updates the flag and the
     * icon to match.
     */
    public void toggleService() {
        Profile activeProfile = AlarmScheduler.getActiveProfile();
        if (MainApp.getSettings().isServiceRunning()) {
            if (activeProfile != null) {
                // Before stopping, re-arms the active profile's alarms when its scheduler is
                // enabled, so a manual stop does not cancel later scheduled runs.
                if (activeProfile.isSchedulerEnabled()) {
                    AlarmScheduler.scheduleAlarms(getApplicationContext(), activeProfile);
                }
            }
            stopService(new Intent(this, EasyEyesService.class));
            MainApp.getSettings().setServiceRunning(false);

        } else {
            Intent intent = new Intent(this, EasyEyesService.class);

            if (activeProfile != null) {
                intent.putExtra("profile", activeProfile);
            }

            // From API 26, a service started in the background must be started as a foreground
            // service and must call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            MainApp.getSettings().setServiceRunning(true);
        }

        updateEyeIcon();
    }

    /**
     * Maps a position that already has the menu header subtracted. Values 0 to 2 are the fixed
     * menu items; anything higher is a profile row shifted by 4. For example, list position 5
     * arrives as 4 and opens profile 0.
     */
    public final void openMenuItem(int itemPosition) {
        if (itemPosition == 0) {
            startActivity(new Intent(MainActivity.this, EasyEyesPreferences.class));
        } else if (itemPosition == 1) {
            try {
                // Any failure to start a mail client, not only a missing one, shows the no-email
                // toast.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example?subject= " + getString(R.string.app_name) + " Feedback")));
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
            }
        } else if (itemPosition == 2) {
            startActivity(new Intent(MainActivity.this, AboutPreferences.class));
        } else {
            int selectedProfileIndex = itemPosition - 4;
            Profile profile = profiles.get(selectedProfileIndex);
            Intent intent = new Intent(MainActivity.this, ProfilePreferences.class);
            intent.putExtra("profile", profile);
            intent.putExtra("profile_index", selectedProfileIndex);
            startActivityForResult(intent, 1);
        }
    }


    /**
     * Rebuilds the drawer for request code 1 whatever the result code, so titles and selection
     * reflect edits made in the profile editor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        Log.d(logTag, "onActivityResult");

        if (requestCode == 1) {
            buildDrawerMenu();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rate) {
            // The same package-name resource is used for both store URIs.
            String packageName = getString(R.string.package_name);

            if (MainApp.isPlayStore(this)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    String amazonUrl = getString(R.string.amazon_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(amazonUrl));
                    startActivity(i);
                }
            }
        } else if (v.getId() == R.id.share) {
            // Shares plain text through the system chooser, so the user picks the target app.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "EasyEyes");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Try EasyEyes for Android to help reduce eye strain: https://play.google.com/store/apps/details?id=com.vendor.easyeyesfree");
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        } else if (v.getId() == R.id.donate_settings) {
            // Non-premium users are sent to the paid listing. Premium users, whose button onCreate
            // relabels as settings, open the preferences screen instead.
            if (!MainApp.isPremium(this)) {
                if (MainApp.isPlayStore(this)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.vendor.easyeyes")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.vendor.easyeyes")));
                    }
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN")));
                    } catch (ActivityNotFoundException anfe) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://www.amazon.com/Vendor-EasyEyes/dp/YOUR_ASIN/"));
                        startActivity(i);
                    }
                }
            } else {
                startActivity(new Intent(MainActivity.this, EasyEyesPreferences.class));
            }
        }
    }

    /**
     * Forwards the change to the toggle so the drawer indicator keeps matching the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Assigns the shared static list before the seeding and upgrade steps below, which both
        // read and append to it.
        profiles = (ArrayList<Profile>) MainApp.getSettings().getProfiles();

        applyFirstRunDefaults();

        handleVersionChange();

        // Must come before the drawer_layout and drawer lookups further down, which only succeed
        // once the drawer has been added to the window.
        installDrawerLayout();

        StartupHelper.init(this);

        eyeIcon = findViewById(R.id.eye_header);
        eyeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(logTag, "eye clicked");
                // From API 23, toggling requires both the overlay permission and the
                // write-settings permission; otherwise the permission dialog is shown instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(MainActivity.this) || !Settings.System.canWrite(MainActivity.this)) {
                        MainApp.showPermissionDialog(MainActivity.this);
                    } else {
                        toggleService();
                    }
                } else {
                    toggleService();
                }
            }
        });

        TextView rateButton = findViewById(R.id.rate);
        rateButton.setOnClickListener(this);

        TextView shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(this);

        TextView donateButton = findViewById(R.id.donate_settings);
        donateButton.setOnClickListener(this);

        // For premium users the donate button becomes a settings button, matching the branch in
        // onClick.
        if (MainApp.isPremium(this)) {
            donateButton.setText(R.string.menu_settings);
        }

        registerImageReceiver();

        menuTitles = getResources().getStringArray(R.array.menu);
        // These fields are what buildDrawerMenu and the listeners use, so they must be set before
        // that call.
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.drawer);
        buildDrawerMenu();

        // adView is only assigned on this branch, which is why onPause, onResume and onDestroy
        // repeat the same premium check before touching it.
        if (!MainApp.isPremium(this)) {
            adView = findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
            MainApp.getInstance().loadInterstitialAd();
        }

        // The detector turns swipes on the main layout into drawer open and close; the listener is
        // attached at the end of this method.
        gestureDetector = new GestureDetector(MainActivity.this, new DrawerGestureListener());
        touchListener = new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return getGestureDetector(MainActivity.this).onTouchEvent(event);
            }
        };

        // Requests coarse location when it is missing. Request code 123321 is matched in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (permissionsList.size() > 0) {
                String[] permissions = new String[permissionsList.size()];
                permissions = permissionsList.toArray(permissions);

                requestPermissions(permissions, 123321);
            }
        }

        // Repeats the eye-icon permission check on launch, so the dialog appears before the user
        // tries to toggle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(MainActivity.this) || !Settings.System.canWrite(MainActivity.this)) {
                MainApp.showPermissionDialog(MainActivity.this);
            }
        }

        LinearLayout layout = findViewById(R.id.main_layout);
        layout.setOnTouchListener(touchListener);
    }

    /**
     * Unregisters the receiver registered in onCreate, and destroys the ad view only when one was
     * loaded.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(imageChangeReceiver);
        if (!MainApp.isPremium(this)) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Treats the hardware menu key as an open/close switch for the drawer and consumes the
        // event.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle handle the home/up button first; if it consumes the item, nothing else
        // runs.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (!MainApp.isPremium(this)) {
            adView.pause();
        }

        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after onCreate has built the toggle, so the indicator matches the drawer's state.
        drawerToggle.syncState();
    }

    /**
     * Only coarse location is requested with this code, so only the first result is read. An empty
     * result array, as when the request is cancelled, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123321) {
            if (grantResults.length > 0) {
                if (profiles != null && profiles.size() > 0) {
                    // When location is granted, sunrise/sunset profiles get fresh sun times and
                    // re-armed alarms. When it is denied, those profiles drop the sunrise/sunset
                    // mode. Both branches save the list afterwards.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        for (int i = 0; i < profiles.size(); i++) {
                            if (profiles.get(i).isSunriseSunset()) {
                                Profile profile = SunTimeCalculator.updateSunTimes(this, profiles.get(i));
                                if (profile.isSchedulerEnabled()) {
                                    AlarmScheduler.scheduleAlarms(this, profile);
                                }
                                // updateSunTimes returns a Profile that is stored back at the same
                                // index, so positions, and with them drawer rows, stay aligned.
                                profiles.set(i, profile);
                            }
                        }
                    } else {
                        for (int i = 0; i < profiles.size(); i++) {
                            if (profiles.get(i).isSunriseSunset()) {
                                profiles.get(i).setSunriseSunset(false);
                            }
                        }
                    }

                    MainApp.getSettings().setProfiles(profiles);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service may have started or stopped while the screen was away, so the icon is
        // refreshed from the stored flag.
        updateEyeIcon();
        if (!MainApp.isPremium(this)) {
            adView.resume();
        }
    }

    /**
     * The static accessors let the inner listener classes reach instance fields through an
     * explicit activity argument.
     */
    public static GestureDetector getGestureDetector(MainActivity activity) {
        return activity.gestureDetector;
    }

    public static ListView getDrawerList(MainActivity activity) {
        return activity.drawerList;
    }

    public static DrawerLayout getDrawerLayout(MainActivity activity) {
        return activity.drawerLayout;
    }

    public static void selectMenuItem(MainActivity activity, int position) {
        activity.openMenuItem(position);
    }

    public static void refreshDrawerMenu(MainActivity activity) {
        activity.buildDrawerMenu();
    }

    /**
     * Loads the list from settings on first use, so callers get a list even before any activity
     * has assigned it.
     */
    public static ArrayList<Profile> getProfiles() {
        if (profiles == null) {
            profiles = (ArrayList<Profile>) MainApp.getSettings().getProfiles();
        }

        return profiles;
    }

    /**
     * Closes the drawer and highlights the tapped row at once. The menu action runs 200 ms later,
     * so the close has already begun when the next screen opens. position - 1 removes the menu
     * header before openMenuItem maps the rest.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectMenuItem(MainActivity.this, position - 1);
                }
            }, 200);

            getDrawerLayout(MainActivity.this).closeDrawer(getDrawerList(MainActivity.this));
            MainActivity.getDrawerList(MainActivity.this).setItemChecked(position, true);
        }
    }

    /**
     * Offers copy, rename and delete for profile rows only. With profiles starting at list
     * position 5, position 6 means profile index 1. It returns true for every position, so long
     * presses on other rows are consumed without action.
     */
    public class ProfileLongClickListener implements ListView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                       long id) {
            if (position >= 5) {
                CharSequence[] optionItems = {
                        MainActivity.this.getString(R.string.copy),
                        MainActivity.this.getString(R.string.rename),
                        MainActivity.this.getString(R.string.delete)
                };

                final int profileIndex = position - 5;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(profiles.get(profileIndex).getTitle());
                builder.setItems(optionItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Copy appends a new profile with all fields taken from the source except
                        // the title, then saves and rebuilds the drawer.
                        if (i == 0) {
                            String currentProfileTitle = profiles.get(profileIndex).getTitle();

                            LinearLayout layout = new LinearLayout(MainActivity.this);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            // The 50-pixel margins on the left, top and right keep the text field
                            // off the dialog edges, since it is wrapped in a layout instead of set
                            // directly.
                            params.setMargins(50, 50, 50, 0);

                            final EditText text = new EditText(MainActivity.this);
                            text.setSingleLine();
                            text.setText(currentProfileTitle);
                            layout.addView(text, params);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.profile_title).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String profileTitle = text.getText().toString();
                                    // The same blank check as profile creation, except that a null
                                    // title is not tested here.
                                    if (!"".equals(profileTitle) && !" ".equals(profileTitle)) {
                                        Profile profileToCopy = profiles.get(profileIndex);
                                        Profile profile = new Profile(MainActivity.this, profileTitle, profileToCopy.getDaysOfWeek(), profileToCopy.getStartTime(), profileToCopy.getEndTime(), profileToCopy.getBrightnessLevel(), profileToCopy.getTemperatureLevel(), profileToCopy.isLowestSystemBrightness(), profileToCopy.isSchedulerEnabled(), profileToCopy.isSunriseSunset());
                                        profiles.add(profile);
                                        MainApp.getSettings().setProfiles(profiles);
                                        refreshDrawerMenu(MainActivity.this);
                                    } else {
                                        Toast.makeText(MainActivity.this, R.string.error_naming_profile, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }).show();
                        } else if (i == 1) {
                            String currentProfileTitle = profiles.get(profileIndex).getTitle();

                            LinearLayout layout = new LinearLayout(MainActivity.this);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            params.setMargins(50, 50, 50, 0);

                            final EditText text = new EditText(MainActivity.this);
                            text.setSingleLine();
                            text.setText(currentProfileTitle);
                            layout.addView(text, params);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(R.string.profile_title).setView(layout).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String profileTitle = text.getText().toString();
                                    if (!"".equals(profileTitle) && !" ".equals(profileTitle)) {
                                        // Rename changes the title in place, so the index and
                                        // every other field stay the same.
                                        profiles.get(profileIndex).setTitle(profileTitle);
                                        MainApp.getSettings().setProfiles(profiles);
                                        refreshDrawerMenu(MainActivity.this);
                                    } else {
                                        Toast.makeText(MainActivity.this, R.string.error_naming_profile, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            Dialog renameDialog = builder.show();

                            int dividerId = renameDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                            View divider = renameDialog.findViewById(dividerId);
                            if (divider != null) {
                                divider.setBackgroundColor(getResources().getColor(R.color.easy_eyes_dark));
                            }

                            int textViewId = renameDialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                            TextView tv = renameDialog.findViewById(textViewId);
                            if (tv != null) {
                                tv.setTextColor(getResources().getColor(R.color.easy_eyes_dark));
                            }
                        } else if (i == 2) {
                            // Delete first cancels the profile's sunrise/sunset, start and end
                            // alarms, so none fires after the profile is gone.
                            Profile profile = profiles.get(profileIndex);

                            MainApp.getSunriseSunsetReceiver().cancelAlarm(MainActivity.this, profile);
                            MainApp.getStartAlarmReceiver().cancelAlarm(MainActivity.this, profile);
                            MainApp.getEndAlarmReceiver().cancelAlarm(MainActivity.this, profile);

                            if (MainApp.getSettings().isServiceRunning()) {
                                // While the service runs, it is restarted with a replacement
                                // profile, passing its id as profile_update. When there is no
                                // replacement, the service is stopped and the stored flag cleared.
                                Profile updatedProfile = AlarmScheduler.findReplacementProfile(profile);
                                if (updatedProfile != null) {
                                    Intent intent = new Intent(MainActivity.this, EasyEyesService.class);
                                    intent.putExtra("profile", updatedProfile);
                                    intent.putExtra("profile_update", updatedProfile.getId());
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        startForegroundService(intent);
                                    } else {
                                        startService(intent);
                                    }
                                } else {
                                    stopService(new Intent(MainActivity.this, EasyEyesService.class));
                                    MainApp.getSettings().setServiceRunning(false);
                                }
                            }

                            // Removal comes after the service has been handled, so profileIndex still
                            // points at the deleted profile until this line.
                            profiles.remove(profileIndex);
                            MainApp.getSettings().setProfiles(profiles);
                            refreshDrawerMenu(MainActivity.this);
                        }
                    }
                });

                // Tints the option dialog's title like the other dialogs; the null checks skip
                // views the platform layout lacks.
                Dialog dialog = builder.show();

                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(getResources().getColor(R.color.easy_eyes_dark));
                }

                int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                TextView tv = dialog.findViewById(textViewId);
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color.easy_eyes_dark));
                }
            }

            return true;
        }
    }

    public class DrawerToggle extends ActionBarDrawerToggle {

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
            // The same string serves as both the open and close accessibility description.
            super(activity, drawerLayout, R.string.app, R.string.app);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }
    }

    /**
     * Turns horizontal flings on the main layout into drawer actions; it always returns false, so
     * the fling is never reported as consumed.
     */
    public class DrawerGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Positions are in pixels and velocity in pixels per second. A vertical spread
                // over 250 is treated as not a horizontal swipe.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > 250) {
                    return false;
                }

                // Left swipe
                if (diff > 120 && Math.abs(velocityX) > 200) {
                    getDrawerLayout(MainActivity.this).closeDrawer(Gravity.LEFT);
                } else if (-diff > 120 && Math.abs(velocityX) > 200) {
                    // Right swipe
                    getDrawerLayout(MainActivity.this).openDrawer(Gravity.LEFT);
                }
            } catch (Exception e) {
            }
            // A null or invalid event makes the try block throw; the exception is ignored and the
            // result is still false.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here keeps the detector receiving the rest of the gesture; otherwise
            // the touch listener would return false and no fling would ever be detected.
            return true;
        }
    }
}
