/*
 * Answers a launcher's request to create a shortcut and shows nothing. Its result intent carries
 * an inner intent that opens ShortcutResult, the app name as label and the square_icon drawable as
 * icon.
 */
package com.ralnonix.easyeyes.activities.shortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnonix.easyeyes.R;

public class ShortcutSquareOpenActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = new Intent(this, ShortcutResult.class);

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.square_icon);

        Intent intent = new Intent();
        // The launcher keeps this inner intent and fires it each time the shortcut is tapped.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        setResult(RESULT_OK, intent);

        finish();
    }

}
