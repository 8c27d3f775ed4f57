/*
 * Shows a dialog with a seekbar for a color filter level, displays the level as a kelvin value and
 * a light-source name, and sends every dragged step to the filter service as a preview.
 * onCreateDialogView builds the dialog, onBindDialogView fills it, and onDialogClosed persists the
 * chosen level. When the edited level is not the live one, closing sends the live temperature back
 * instead of the edited one.
 */
package com.ralnonix.easyeyes.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;
import com.ralnonix.easyeyes.services.EasyEyesService;

import unnamed.AlarmScheduler;
import unnamed.Profile;

    public class ColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
    {
        public SeekBar seekBar;
        public TextView kelvinText;
        public TextView labelText;
        public int savedFilterLevel = 0;
        /**
         * -1 until set; this is the level the seekbar edits and the one persisted on OK.
         */
        public int filterLevel = -1;
        /**
         * Temperature in effect before editing, sent back on close; -1 means the edited level
         * should stay applied.
         */
        public int liveTemperature = -1;
        /**
         * -1 for the app-wide setting; otherwise the id of the profile being edited.
         */
        public int profileId = -1;
        public Context context;
        public int maxProgress;

        public ColorPreference(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.context = context;

            maxProgress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        }

        // Names the light source whose color temperature is near the given level, or null
        public final String describeTemperature(int value) {
            String spec = null;

            // Ranges are exclusive: below 5 gives daylight, 38 to 42 sunlight, 58 to 62
            // fluorescent, 78 to 82 halogen, and 96 and up incandescent. Other values, such as 50,
            // return null. For 40 the result is the sunlight string in parentheses.
            if (value < 5){
                spec = "(" + context.getString(R.string.daylight);
            } else if (value > 37 && value < 43) {
                spec = "(" + context.getString(R.string.sunlight);
            } else if (value > 57 && value < 63) {
                spec = "(" + context.getString(R.string.fluorescent);
            } else if (value > 77 && value < 83) {
                spec = "(" + context.getString(R.string.halogen);
            } else if (value > 95) {
                spec = "(" + context.getString(R.string.incandescent);
            }

            // The closing parenthesis is added only when a name was found, so the null case stays
            // null.
            if (spec != null) spec += ")";

            return spec;
        }

        public int getFilterLevel(){
            return filterLevel;
        }

        public void setProfileId(int id) {
            profileId = id;
        }

        public void setFilterLevel(int level) {
            filterLevel = level;

            // Null before the dialog is first created; onBindDialogView applies the level then.
            if (seekBar != null)
                seekBar.setProgress(level);
        }

        /**
         * Sends only the filter extra; on Android O and later the service starts in the
         * foreground.
         */
        public final void sendFilterUpdate(int filter) {
            Intent i = new Intent(context, EasyEyesService.class);
            i.putExtra("filter", filter);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        @Override
        public void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // Max goes first because a new SeekBar's max is 100 and setProgress clips to it.
            seekBar.setMax(maxProgress);
            seekBar.setProgress(filterLevel);

            //Save the start value so we can restore it if the user cancels the dialog
            savedFilterLevel = filterLevel;

            liveTemperature = -1;

            // With no active profile, editing a profile keeps the app-wide temperature live. With
            // an active profile other than the edited one, that profile's temperature is kept
            // live. Otherwise liveTemperature stays -1, and the edited level is what is sent on
            // close.
            Profile selectedProfile = AlarmScheduler.getActiveProfile();

            if (selectedProfile == null) {
                if (profileId != -1) {
                    liveTemperature = MainApp.getSettings().getTemperatureLevel();
                }
            } else if (profileId != selectedProfile.getId()) {
                liveTemperature = selectedProfile.getTemperatureLevel();
            }
        }

        @Override
        public View onCreateDialogView() {
            LinearLayout.LayoutParams params;
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(6,6,6,6);

            layout.addView(new TextView(context));

            labelText = new TextView(context);
            labelText.setGravity(Gravity.CENTER_HORIZONTAL);
            labelText.setTextSize(32);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(labelText, params);

            kelvinText = new TextView(context);
            kelvinText.setGravity(Gravity.CENTER_HORIZONTAL);
            kelvinText.setTextSize(32);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(kelvinText, params);

            seekBar = new SeekBar(context);
            seekBar.setOnSeekBarChangeListener(this);
            layout.addView(seekBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // A new SeekBar's progress is already 0, so setProgress(0) in onBindDialogView fires
            // no callback; the labels for level 0 are set here, and 6500K matches the formula at
            // 0.
            if (filterLevel == 0) {
                labelText.setText("(Daylight)");
                kelvinText.setText("6500" + "K");
            }

            // Writing -1 makes the later persistInt on OK differ from the stored value, so change
            // listeners fire even for an unchanged level. Cancel writes the saved level back.
            persistInt(-1);

            return layout;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            super.onDialogClosed(positiveResult);

            // Both branches rewrite the persisted value, replacing the -1 written on open; cancel
            // first restores the level the dialog opened with.
            if (positiveResult) {
                persistInt(filterLevel);

                // Sends the live temperature back if one was kept; otherwise it sends the edited
                // or restored level.
                if (liveTemperature != -1) {
                    sendFilterUpdate(liveTemperature);
                } else {
                    sendFilterUpdate(filterLevel);
                }
            } else {
                filterLevel = savedFilterLevel;
                persistInt(filterLevel);

                if (liveTemperature != -1) {
                    sendFilterUpdate(liveTemperature);
                } else {
                    sendFilterUpdate(filterLevel);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
            // A drag stores, shows and sends the level, while a programmatic setProgress only
            // refreshes the labels from filterLevel. The kelvin value uses integer division, which
            // drops to whole hundreds: level 0 gives 6500K, 50 gives 4600K, 33 gives
            // (67*38+2700)/100 = 52 and so 5200K, and 100 gives 2700K.
            if (fromTouch) {
                filterLevel = value;

                // Maps the filter level (0-100) to a color temperature in kelvin
                kelvinText.setText(String.valueOf(Math.round(((100 - value) * 38 + 2700) / 100) * 100) + "K");

                String temperatureType = describeTemperature(filterLevel);

                // A null from describeTemperature leaves the label empty for levels between the
                // named ranges.
                labelText.setText(temperatureType);

                sendFilterUpdate(filterLevel);
            } else {
                kelvinText.setText(String.valueOf(Math.round(((100 - filterLevel) * 38 + 2700) / 100) * 100) + "K");

                String temperatureType = describeTemperature(filterLevel);

                labelText.setText(temperatureType);
            }
        }

        /**
         * Left empty; each dragged step already sends the filter in onProgressChanged.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seek) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {

        }

        @Override
        public void onSetInitialValue(boolean restore, Object defaultValue) {
            super.onSetInitialValue(restore, defaultValue);
        }

        @Override
        public void showDialog(Bundle state) {
            super.showDialog(state);

            // getIdentifier returns 0 when the platform has no such view, and findViewById then
            // returns null, hence the checks.
            int dividerID = getDialog().getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

            View divider = getDialog().findViewById(dividerID);

            if (divider != null) {
                divider.setBackgroundColor(context.getResources().getColor(R.color.easy_eyes_dark));
            }

            int textViewId = getDialog().getContext().getResources().getIdentifier("android:id/alertTitle", null, null);

            TextView tv = getDialog().findViewById(textViewId);

            if (tv != null) {
                tv.setTextColor(context.getResources().getColor(R.color.easy_eyes_dark));
            }
        }
    }
