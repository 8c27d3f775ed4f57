package com.ralnonix.easyeyes.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnonix.easyeyes.R;

/**
 * The About screen: the app's name and version, and the copyright line.
 */
public class AboutPreferences extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework fragment manager is used because PreferenceFragment is a platform
        // fragment, not an AndroidX one; replace puts it into the content area.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutFragment()).commit();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class AboutFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());

            // This stays empty if the package lookup fails, so the summary then shows the version
            // string with an empty version.
            String version = "";
            try {
                version = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Preference name = new Preference(getActivity());
            name.setTitle(R.string.app_name);
            name.setSummary(getString(R.string.version, version));
            screen.addPreference(name);

            Preference copyright = new Preference(getActivity());
            copyright.setTitle(R.string.copyright);
            screen.addPreference(copyright);

            setPreferenceScreen(screen);
        }
    }
}
