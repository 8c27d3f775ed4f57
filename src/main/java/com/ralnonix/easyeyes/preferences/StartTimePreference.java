/*
 * Dialog preference that holds an hour and minute, starting at 0:00, and stores them as an "H:M"
 * string. setValue fills the fields from such a string. A TimePicker is built by
 * onCreateDialogView and preset from the fields in onBindDialogView. When the user confirms, its
 * values replace the fields and are persisted.
 */
package com.ralnonix.easyeyes.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.ralnonix.easyeyes.R;

public class StartTimePreference extends DialogPreference {

    public int hour = 0;
    public int minute = 0;

    public TimePicker timePicker = null;

    public StartTimePreference(Context context) {
        this(context, null);
    }

    public StartTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPositiveButtonText(context.getString(R.string.set));
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * The hour is the text before the first colon, so "6:45" yields 6. Non-numeric text throws
     * NumberFormatException.
     */
    public static int parseHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    /**
     * The minute is the text after the first colon. A value with no colon throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int parseMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * Produces the same unpadded form that onDialogClosed persists, so 0:00 is "0:0".
     */
    public String getValue() {
        return String.valueOf(hour) + ":" + String.valueOf(minute);
    }

    public void setValue(String value) {
        hour = parseHour(value);
        minute = parseMinute(value);
    }

    @Override
    public void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // timePicker is non-null here only because the dialog framework calls onCreateDialogView
        // before onBindDialogView.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    public View onCreateDialogView() {
        timePicker = new TimePicker(getContext());
        return (timePicker);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Hours come back on the 0 to 23 scale even when the picker shows AM/PM.
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();

            String value = String.valueOf(hour) + ":" + String.valueOf(minute);

            if (shouldPersist()) {
                persistString(value);
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }
}
