/*
 * Dialog preference that edits a set of weekdays held as an int array, where 1 is Monday and 7 is
 * Sunday. When MainApp.isPremium is true the dialog shows one checkbox per day; otherwise it shows
 * a purchase message. Callers supply the array through setDays. The dialog view ticks the matching
 * boxes when it is built, and a positive close rebuilds the array from the boxes. updateSummary
 * turns the array into a readable label, and that label, not the numbers, is what gets persisted.
 * For non-premium users the positive button opens a store listing instead.
 */
package com.ralnonix.easyeyes.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnonix.easyeyes.MainApp;
import com.ralnonix.easyeyes.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DayCheckBox;

public class DayOfWeekPreference extends DialogPreference {

    /**
     * Kept from the constructor and used for string lookups, the premium checks, building views
     * and starting the store activity.
     */
    public Context context;

    public TextView buyMessage;

    public DayCheckBox mondayBox;
    public DayCheckBox tuesdayBox;
    public DayCheckBox wednesdayBox;
    public DayCheckBox thursdayBox;
    public DayCheckBox fridayBox;
    public DayCheckBox saturdayBox;
    public DayCheckBox sundayBox;

    /**
     * Written only by updateSummary, so it stays null until that method has run at least once.
     */
    public String summary;
    /**
     * Must be non-null before a premium dialog is built, because onCreateDialogView loops over it.
     * The fixed patterns in updateSummary only match when the values are in ascending order.
     */
    public int[] days;

    public DayOfWeekPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // The button label is fixed here, at construction. The dialog body and the close action
        // check premium status again each time they run.
        if (MainApp.isPremium(context)) {
            setPositiveButtonText(this.context.getString(R.string.set));
        } else {
            setPositiveButtonText(R.string.learn_more);
        }
        setNegativeButtonText(android.R.string.cancel);
    }

    public String getDaysSummary() {
        return summary;
    }

    public int[] getDays() {
        return days;
    }

    /**
     * Whole-array patterns are tried first, and Arrays.equals is order-sensitive, so {1,2,3,4,5}
     * gives the weekdays label but {5,4,3,2,1} falls through to the per-day list. Both {6,7} and
     * {5,6} map to the weekends label, and an empty array maps to the never label.
     */
    public void updateSummary() {
        summary = "";
        if (Arrays.equals(days, new int[]{1, 2, 3, 4, 5}))
            summary = context.getString(R.string.weekdays);
        else if (Arrays.equals(days, new int[]{1, 2, 3, 4, 7}))
            summary = context.getString(R.string.weeknights);
        else if (Arrays.equals(days, new int[]{6, 7}) || Arrays.equals(days, new int[]{5, 6}))
            summary = context.getString(R.string.weekends);
        else if (Arrays.equals(days, new int[]{1, 2, 3, 4, 5, 6, 7}))
            summary = context.getString(R.string.everyday);
        else if (Arrays.equals(days, new int[]{}))
            summary = context.getString(R.string.never);
        else {
            // Each recognised day adds ", " and its name, and values outside 1..7 add nothing. For
            // {1,3} this builds ", <monday>, <wednesday>", and removing the first two characters
            // leaves "<monday>, <wednesday>".
            for (int i : days) {
                if (i == 1)
                    summary += ", " + context.getString(R.string.monday);
                else if (i == 2)
                    summary += ", " + context.getString(R.string.tuesday);
                else if (i == 3)
                    summary += ", " + context.getString(R.string.wednesday);
                else if (i == 4)
                    summary += ", " + context.getString(R.string.thursday);
                else if (i == 5)
                    summary += ", " + context.getString(R.string.friday);
                else if (i == 6)
                    summary += ", " + context.getString(R.string.saturday);
                else if (i == 7)
                    summary += ", " + context.getString(R.string.sunday);
            }

            // Drop the leading ", "
            summary = summary.substring(2, summary.length());
        }
    }

    /**
     * Stores the array reference as given and does not rebuild summary; call updateSummary
     * afterwards for the label to match.
     */
    public void setDays(int[] days) {
        this.days = days;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    public View onCreateDialogView() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the same numbers look smaller on denser screens; newer
        // releases get the wider padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            layout.setPadding(60, 60, 60, 60);
        } else {
            layout.setPadding(20, 20, 20, 20);
        }

        // The day boxes exist only on this branch. In the other branch they stay null or keep
        // whatever a previous dialog built.
        if (MainApp.isPremium(context)) {
            mondayBox = new DayCheckBox(getContext());
            tuesdayBox = new DayCheckBox(getContext());
            wednesdayBox = new DayCheckBox(getContext());
            thursdayBox = new DayCheckBox(getContext());
            fridayBox = new DayCheckBox(getContext());
            saturdayBox = new DayCheckBox(getContext());
            sundayBox = new DayCheckBox(getContext());
            mondayBox.setText(R.string.monday);
            tuesdayBox.setText(R.string.tuesday);
            wednesdayBox.setText(R.string.wednesday);
            thursdayBox.setText(R.string.thursday);
            fridayBox.setText(R.string.friday);
            saturdayBox.setText(R.string.saturday);
            sundayBox.setText(R.string.sunday);
            mondayBox.setTextSize(16.0f);
            tuesdayBox.setTextSize(16.0f);
            wednesdayBox.setTextSize(16.0f);
            thursdayBox.setTextSize(16.0f);
            fridayBox.setTextSize(16.0f);
            saturdayBox.setTextSize(16.0f);
            sundayBox.setTextSize(16.0f);

            layout.addView(mondayBox, params);
            layout.addView(tuesdayBox, params);
            layout.addView(wednesdayBox, params);
            layout.addView(thursdayBox, params);
            layout.addView(fridayBox, params);
            layout.addView(saturdayBox, params);
            layout.addView(sundayBox, params);

            // Ticks the box for each number in days. A repeated number just ticks the same box
            // again, and numbers outside 1..7 match no case.
            for (int i : days) {
                switch (i) {
                    case 1:
                        mondayBox.setChecked(true);
                        break;
                    case 2:
                        tuesdayBox.setChecked(true);
                        break;
                    case 3:
                        wednesdayBox.setChecked(true);
                        break;
                    case 4:
                        thursdayBox.setChecked(true);
                        break;
                    case 5:
                        fridayBox.setChecked(true);
                        break;
                    case 6:
                        saturdayBox.setChecked(true);
                        break;
                    case 7:
                        sundayBox.setChecked(true);
                        break;
                }
            }
        } else {
            // Non-premium dialogs show only this message, so there is nothing to read back when
            // the dialog closes.
            buyMessage = new TextView(context);
            buyMessage.setText(R.string.buy_daysOfWeek);
            buyMessage.setTextSize(16.0f);
            layout.addView(buyMessage, params);
        }

        return layout;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // A cancel or dismiss leaves days and the stored value untouched.
        if (positiveResult) {
            if (MainApp.isPremium(context)) {
                // Boxes are read in a fixed Monday-to-Sunday order, so the array comes out
                // ascending, the order updateSummary's patterns need. With Tuesday and Saturday
                // ticked, days becomes {2,6}.
                List<Integer> list = new ArrayList<>();

                if (mondayBox.isChecked())
                    list.add(1);
                if (tuesdayBox.isChecked())
                    list.add(2);
                if (wednesdayBox.isChecked())
                    list.add(3);
                if (thursdayBox.isChecked())
                    list.add(4);
                if (fridayBox.isChecked())
                    list.add(5);
                if (saturdayBox.isChecked())
                    list.add(6);
                if (sundayBox.isChecked())
                    list.add(7);

                // Unboxes the list into a fresh int array of exactly the ticked count. If nothing
                // is ticked the array is empty, which updateSummary labels as never.
                days = new int[list.size()];
                int i = 0;
                for (Integer integer : list) {
                    days[i] = integer;
                    i++;
                }

                updateSummary();

                // The persisted value is the localized summary label, so it reads back as display
                // text rather than day numbers.
                if (shouldPersist())
                    persistString(summary);
            } else {
                // MainApp.isPlayStore chooses which store to open. Each branch first tries the
                // store app's URI and falls back to a web page when no activity can handle it.
                if (MainApp.isPlayStore(context)) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.easyeyes")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.easyeyes")));
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=YOUR_ASIN"));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.amazon.com/ExampleDev-EasyEyes/dp/YOUR_ASIN/"));
                        context.startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as a plain string, matching the string that gets persisted.
        return a.getString(index);
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    @Override
    public void showDialog(Bundle state) {
        // super must run first so that getDialog returns the dialog that was just shown.
        super.showDialog(state);

        // Tint the dialog's title divider and title text
        int titleDividerId = getDialog().getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = getDialog().findViewById(titleDividerId);
        // The divider and title are looked up by name and may not exist in the current dialog
        // theme, so a missing view is skipped.
        if (titleDivider != null)
            titleDivider.setBackgroundColor(context.getResources().getColor(R.color.easy_eyes_dark));

        // getIdentifier accepts the full package:type/name form with a null type and package, and
        // returns 0 when no resource has that name.
        int textViewId = getDialog().getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        TextView tv = getDialog().findViewById(textViewId);
        if (tv != null)
            tv.setTextColor(context.getResources().getColor(R.color.easy_eyes_dark));
    }
}
