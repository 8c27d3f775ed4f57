/*
 * Shows a dialog with a seekbar that sets a brightness level, previews each dragged step by
 * sending it to the filter service, and persists the final value as an int. onCreateDialogView
 * builds the dialog, onBindDialogView fills it, and onDialogClosed settles it. In between, the
 * touch callbacks send brightness, filter and notification intents. When the level being edited is
 * not the live one, closing sends the live values back, so the preview is replaced.
 */
package com.ralnonix.easyeyes.preferences;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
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

public class BrightnessPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
    {
        public SeekBar seekBar;
        public TextView levelText;
        public int savedBrightness = 0;
        /**
         * -1 until set; this is the level the seekbar edits and the one persisted on OK.
         */
        public int brightnessLevel = -1;
        public int maxProgress;
        /**
         * Brightness and temperature in effect before editing, which are sent back to the service
         * when the dialog closes; -1 means the edited level itself should stay applied.
         */
        public int liveBrightness = -1;
        /**
         * -1 stands for the app-wide setting; otherwise it is the id of the profile being edited,
         * which onBindDialogView compares with the active profile.
         */
        public int profileId = -1;
        public int liveTemperature = -1;
        /**
         * Filter temperature sent when a drag starts if liveTemperature is -1.
         */
        public int fallbackTemperature = -1;
        public Context context;

        public BrightnessPreference(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.context = context;

            maxProgress = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        }

        public int getBrightnessLevel(){
            return brightnessLevel;
        }

        public void setProfileId(int id) {
            profileId = id;
        }

        public void setBrightnessLevel(int level) {
            brightnessLevel = level;

            // May be called before the dialog exists, when there is no seekbar yet;
            // onBindDialogView applies the level then.
            if (seekBar != null)
                seekBar.setProgress(level);
        }

        public void applyBrightness(int brightness) {
            sendBrightnessUpdate(brightness, true, -1);
        }

        /**
         * A temperature of -1 leaves out the filter extra, and updateNotification adds the
         * update_notification key; brightness is always sent. On Android O and later the service
         * is started as a foreground service.
         */
        public void sendBrightnessUpdate(int brightness, boolean updateNotification, int temperature) {
            Intent i = new Intent(context, EasyEyesService.class);
            if (updateNotification)
                i.putExtra("update_notification", "");

            if (temperature != -1)
                i.putExtra("filter", temperature);

            i.putExtra("brightness", brightness);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        @Override
        public void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // Max goes first: a new SeekBar's max is 100 and setProgress clips to it, so setting
            // progress first would turn a level of 150 into 100.
            seekBar.setMax(maxProgress);
            seekBar.setProgress(brightnessLevel);

            //Save the start value so we can restore it if the user cancels the dialog
            savedBrightness = brightnessLevel;

            liveBrightness = -1;
            liveTemperature = -1;

            // Four cases. With no active profile, editing a profile keeps the app-wide values
            // live, while editing the app-wide level keeps only its temperature as fallback. With
            // an active profile, a different edited profile keeps the active one's values live,
            // while editing the active profile keeps its temperature as fallback.
            Profile selectedProfile = AlarmScheduler.getActiveProfile();

            if (selectedProfile == null) {
                if (profileId != -1) {
                    liveBrightness = MainApp.getSettings().getBrightnessLevel();
                    liveTemperature = MainApp.getSettings().getTemperatureLevel();
                } else {
                    fallbackTemperature = MainApp.getSettings().getTemperatureLevel();
                }
            } else if (profileId != selectedProfile.getId()) {
                liveBrightness = selectedProfile.getBrightnessLevel();
                liveTemperature = selectedProfile.getTemperatureLevel();
            } else {
                fallbackTemperature = selectedProfile.getTemperatureLevel();
            }
        }

        @Override
        public View onCreateDialogView() {
            LinearLayout.LayoutParams params;
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(6,6,6,6);

            layout.addView(new TextView(context));

            levelText = new TextView(context);
            levelText.setGravity(Gravity.CENTER_HORIZONTAL);
            levelText.setTextSize(32);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(levelText, params);

            seekBar = new SeekBar(context);
            seekBar.setOnSeekBarChangeListener(this);
            layout.addView(seekBar, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            // A new SeekBar already has progress 0, so setProgress(0) in onBindDialogView fires no
            // change callback; the 0% label is set here instead.
            if (brightnessLevel == 0) {
                levelText.setText(String.valueOf(brightnessLevel) + "%");
            }

            // Writing -1 makes the later persistInt on OK differ from the stored value, so change
            // listeners fire even for an unchanged level. Cancel writes the saved level back.
            persistInt(-1);

            return layout;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            super.onDialogClosed(positiveResult);

            // Both branches rewrite the persisted value, replacing the -1 written on open.
            if (positiveResult) {
                persistInt(brightnessLevel);

                // If other values were live, for example because a different profile is active,
                // the service goes back to them; otherwise the edited level is applied.
                if (liveBrightness != -1) {
                    sendBrightnessUpdate(liveBrightness, true, liveTemperature);
                } else {
                    applyBrightness(brightnessLevel);
                }
            } else {
                brightnessLevel = savedBrightness;
                persistInt(brightnessLevel);

                if (liveBrightness != -1) {
                    sendBrightnessUpdate(liveBrightness, true, liveTemperature);
                } else {
                    applyBrightness(brightnessLevel);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
            // A drag stores the level and sends it without a notification update, which
            // onStopTrackingTouch sends once at the end. A programmatic setProgress only refreshes
            // the label, using brightnessLevel rather than the callback value.
            if (fromTouch) {
                brightnessLevel = value;

                levelText.setText(String.valueOf(brightnessLevel) + "%");
                sendBrightnessUpdate(brightnessLevel, false, -1);
            } else {
                Log.i("onProgressChanged", String.valueOf(brightnessLevel));

                levelText.setText(String.valueOf(brightnessLevel) + "%");
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {
            // Before brightness steps arrive, sends the filter temperature to use during the
            // preview: the live one if kept, otherwise the fallback.
            Intent i = new Intent(context, EasyEyesService.class);
            if (liveTemperature != -1) {
                i.putExtra("filter", liveTemperature);
            } else {
                i.putExtra("filter", fallbackTemperature);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {
            Intent i = new Intent(context, EasyEyesService.class);

            // Sent once when the drag ends, because each step was sent without a notification
            // update.
            i.putExtra("update_notification", "");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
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
