/*
 * Lets the user choose a daily start and end time with four number pickers, in 24-hour form or in
 * 12-hour form with two am/pm pickers, and saves them in shared preferences. The hours are stored
 * as 24-hour values under n1 and n12 and the minutes under n2 and n22; the boolean swHour selects
 * the mode. When a picker changes, its listener calls one of two helpers. Each helper re-reads all
 * the pickers, writes the forward length from start to end into the difference text, and returns
 * the changed picker as a two-digit string. The listener keeps that string for the summary text
 * and saves it to preferences. onCreate sets the picker ranges and listeners first; onResume or
 * loadSavedTimes then fill in the values and the four strings.
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class Program extends Activity {

    /**
     * Read once from swHour in onCreate. The mode switch writes preferences directly and does not
     * update this field.
     */
    public boolean is24Hour;
    SharedPreferences prefs = null;
    NumberPicker hourStartPicker;
    NumberPicker minuteStartPicker;
    NumberPicker hourEndPicker;
    NumberPicker minuteEndPicker;
    NumberPicker endAmPmPicker;
    NumberPicker startAmPmPicker;
    TextView totalTextView;
    TextView differenceTextView;
    Typeface typeface;
    /**
     * These hold the four picker values as last returned by the helpers, as two-digit strings.
     * They build the summary text and are parsed back with Integer.valueOf for saving. They are
     * null until onResume or loadSavedTimes fills them.
     */
    private String startHour;
    String startMinute;
    String endHour;
    String endMinute;
    /**
     * Hold the picker values as 24-hour numbers, rewritten on every helper call. In 12-hour mode
     * the hours get 12 added for pm.
     */
    int startHour24;
    int endHour24;
    int startMinute24;
    int endMinute24;
    /**
     * Length of the range, measured forward from start to end and wrapping past midnight. Both
     * helpers set these.
     */
    int differenceHours;
    int differenceMinutes;
    /**
     * Hold the "am"/"pm" labels shown in the 12-hour summary text.
     */
    private String startAmPm;
    private String endAmPm;
    private Switch hourSwitch;

    /**
     * Containers for the am/pm pickers, hidden in 24-hour mode and shown in 12-hour mode.
     */
    private RelativeLayout startAmPmLayout;
    private RelativeLayout startAmPmExtraLayout;
    private RelativeLayout endAmPmLayout;
    private RelativeLayout endAmPmExtraLayout;

    /**
     * Returns the given picker's value padded to two digits (7 becomes "07"). As a side effect it
     * reads all four pickers as 24-hour values and updates differenceTextView. The picker argument
     * only decides the returned string; the difference always comes from all four pickers.
     */
    private String formatAndShowDifference(NumberPicker picker) {
        String pickerValString;
        if (picker.getValue() < 10) {
            pickerValString = "0" + picker.getValue();
        } else {
            pickerValString = String.valueOf(picker.getValue());
        }
        //Format and show differences
        startHour24 = hourStartPicker.getValue();
        endHour24 = hourEndPicker.getValue();
        startMinute24 = minuteStartPicker.getValue();
        endMinute24 = minuteEndPicker.getValue();

        // Compares the hours first and then the minutes. It borrows an hour when the end minute is
        // smaller, and adds 24 when the end falls on the next day. Example: 22:30 to 06:15 takes
        // the start-later branch with a larger start minute, giving 6-22+24-1 = 7 hours and
        // 15-30+60 = 45 minutes.
        if (startHour24 < endHour24) {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 - 1);
                differenceMinutes = (endMinute24 + 60 - startMinute24);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        } else if (startHour24 > endHour24) {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24 - 1);
                differenceMinutes = (endMinute24 - startMinute24 + 60);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        } else {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            // Same hour with an earlier end minute means almost a full day. For example, 08:30 to
            // 08:10 gives 8-8+24-1 = 23 hours and 10-30+60 = 40 minutes. Equal start and end times
            // give 0 hours and 0 minutes.
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24 - 1);
                differenceMinutes = (endMinute24 - startMinute24 + 60);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        }

        // Joins the two numbers with the localized "hours" and "minutes" strings.
        String differenceString = String.valueOf(differenceHours) + " "
                + getResources().getString(R.string.hours) + " " + String.valueOf
                (differenceMinutes) + " " + getResources().getString(R.string.minutes);
        differenceTextView.setText(differenceString);
        return pickerValString;
    }

    /**
     * The 12-hour counterpart of formatAndShowDifference, with the same two-digit return for the
     * given picker. The hour pickers hold 0 to 11 here, so an am/pm value of 1 adds 12 before the
     * same cases run. It also sets startAmPm and endAmPm from the two am/pm values passed in, so
     * callers pass the current am/pm picker values.
     */
    private String formatAmPmPicker(NumberPicker picker,
                                    int startAmPmPickerValue, int endAmPmPickerValue) {
        String pickerValString;
        if (picker.getValue() < 10) {
            pickerValString = "0" + picker.getValue();
        } else {
            pickerValString = String.valueOf(picker.getValue());
        }

        // Example: hour picker 7 with pm (1) gives startHour24 = 19, and hour 0 with pm gives 12.
        if (startAmPmPickerValue == 0) {
            startHour24 = hourStartPicker.getValue();
            startAmPm = "am";
        } else {
            startHour24 = hourStartPicker.getValue() + 12;
            startAmPm = "pm";

        }
        if (endAmPmPickerValue == 0) {
            endHour24 = hourEndPicker.getValue();
            endAmPm = "am";
        } else {
            endHour24 = hourEndPicker.getValue() + 12;
            endAmPm = "pm";
        }
        startMinute24 = minuteStartPicker.getValue();
        endMinute24 = minuteEndPicker.getValue();

        // The same nine-case difference as in formatAndShowDifference, applied to the adjusted
        // 24-hour hours.
        if (startHour24 < endHour24) {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 - 1);
                differenceMinutes = (endMinute24 + 60 - startMinute24);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        } else if (startHour24 > endHour24) {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24 - 1);
                differenceMinutes = (endMinute24 - startMinute24 + 60);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        } else {
            if (startMinute24 < endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
            if (startMinute24 > endMinute24) {
                differenceHours = (endHour24 - startHour24 + 24 - 1);
                differenceMinutes = (endMinute24 - startMinute24 + 60);
            }
            if (startMinute24 == endMinute24) {
                differenceHours = (endHour24 - startHour24);
                differenceMinutes = (endMinute24 - startMinute24);
            }
        }

        String differenceString = String.valueOf(differenceHours) + " "
                + getResources().getString(R.string.hours) + " " + String.valueOf
                (differenceMinutes) + " " + getResources().getString(R.string.minutes);
        differenceTextView.setText(differenceString);
        return pickerValString;
    }

    /**
     * Sets the hour pickers to 0–11 and the minute pickers to 0–59, then replaces the listeners on
     * all six pickers. The ranges must be in place before setValue is called, because NumberPicker
     * does not keep a value outside its range.
     */
    private void setup12HourPickers() {

        hourStartPicker.setMaxValue(11);
        hourStartPicker.setMinValue(0);
        // Displays every value with two digits in the default locale, matching the padded strings
        // the helpers return.
        hourStartPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        hourEndPicker.setMaxValue(11);
        hourEndPicker.setMinValue(0);
        hourEndPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        minuteStartPicker.setMaxValue(59);
        minuteStartPicker.setMinValue(0);
        minuteStartPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        minuteEndPicker.setMaxValue(59);
        minuteEndPicker.setMinValue(0);
        minuteEndPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        hourStartPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        //Display the newly selected number from picker

                        startHour = formatAmPmPicker(hourStartPicker, startAmPmPicker
                                .getValue(), endAmPmPicker.getValue());
                        // Saves the start hour as a 24-hour value: the shown 12-hour string plus
                        // 12 for pm. For example, "07" with pm saves 19 under n1.
                        if (startAmPmPicker.getValue() == 0) {
                            prefs.edit().putInt("n1", Integer.valueOf(startHour)).apply();
                        } else {
                            prefs.edit().putInt("n1", Integer.valueOf(startHour) + 12).apply();
                        }
                        // Produces text like "07:00 pm - 11:00 pm". It uses all four stored
                        // strings, so it relies on onResume or loadSavedTimes having filled them
                        // first.
                        String totalString = startHour + ":" + startMinute +
                                " " + startAmPm + " - " + endHour + ":" + endMinute + " "
                                + endAmPm;
                        totalTextView.setText(totalString);
                    }
                });

        minuteStartPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        //Display the newly selected number from picker
                        startMinute = formatAmPmPicker(minuteStartPicker, startAmPmPicker
                                .getValue(), endAmPmPicker.getValue());
                        // Minutes are the same in both modes, so they are saved without
                        // conversion.
                        prefs.edit().putInt("n2", Integer.valueOf(startMinute)).apply();
                        String totalString = startHour + ":" + startMinute +
                                " " + startAmPm + " - " + endHour + ":" + endMinute + " "
                                + endAmPm;
                        totalTextView.setText(totalString);
                    }
                });
        hourEndPicker.setOnValueChangedListener(new NumberPicker
                .OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //Display the newly selected number from picker
                endHour = formatAmPmPicker(hourEndPicker, startAmPmPicker
                        .getValue(), endAmPmPicker.getValue());
                // The same conversion as for the start hour, applied to the end hour and n12: add
                // 12 when the end picker shows pm.
                if (endAmPmPicker.getValue() == 0) {
                    prefs.edit().putInt("n12", Integer.valueOf(endHour)).apply();
                } else {
                    prefs.edit().putInt("n12", Integer.valueOf(endHour) + 12).apply();
                }
                String totalString = startHour + ":" + startMinute + " " +
                        startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
                totalTextView.setText(totalString);
            }
        });

        minuteEndPicker.setOnValueChangedListener(new NumberPicker
                .OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //Display the newly selected number from picker
                endMinute = formatAmPmPicker(minuteEndPicker, startAmPmPicker
                        .getValue(), endAmPmPicker.getValue());
                prefs.edit().putInt("n22", Integer.valueOf(endMinute)).apply();
                String totalString = startHour + ":" + startMinute + " " +
                        startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
                totalTextView.setText(totalString);
            }
        });

        startAmPmPicker.setOnValueChangedListener(new NumberPicker
                .OnValueChangeListener() {
            // Only am/pm changed, so the start hour is re-saved from the current startHour string,
            // with 12 added for pm. For example, "09" switched to pm saves 21 under n1.
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newVal) {
                //Display the newly selected number from picker
                if (newVal == 0) {
                    startAmPm = "am";
                    prefs.edit().putInt("n1", Integer.valueOf(startHour)).apply();
                } else {
                    startAmPm = "pm";
                    prefs.edit().putInt("n1", Integer.valueOf(startHour) + 12).apply();
                }
                // Called only for its side effects: it refreshes startAmPm, endAmPm, the 24-hour
                // fields and the difference text. The returned string is dropped.
                formatAmPmPicker(hourStartPicker, startAmPmPicker
                        .getValue(), endAmPmPicker.getValue());
                String totalString = startHour + ":" + startMinute + " " +
                        startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
                totalTextView.setText(totalString);
            }
        });

        endAmPmPicker.setOnValueChangedListener(new NumberPicker
                .OnValueChangeListener() {
            // Mirrors the start am/pm listener, using endHour and n12.
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newVal) {
                //Display the newly selected number from picker
                if (newVal == 0) {
                    endAmPm = "am";
                    prefs.edit().putInt("n12", Integer.valueOf(endHour)).apply();
                } else {
                    endAmPm = "pm";
                    prefs.edit().putInt("n12", Integer.valueOf(endHour) + 12).apply();
                }
                // The returned string is dropped and the difference reads every picker, so the
                // result is the same whichever picker is passed.
                formatAmPmPicker(hourStartPicker, startAmPmPicker
                        .getValue(), endAmPmPicker.getValue());
                String totalString = startHour + ":" + startMinute + " " +
                        startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
                totalTextView.setText(totalString);
            }
        });
    }

    // Replaces the picker's private selection divider drawable via reflection
    private void setPickerDividerColor(NumberPicker picker, int color) {
        // getDeclaredFields lists only fields declared by NumberPicker itself. The loop stops at
        // the first name match, and a failed assignment is only logged, leaving the picker's
        // divider as it was.
        Field[] fields = NumberPicker.class.getDeclaredFields();

        for (Field pf : fields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (Exception e) {
                    Log.d("com.lorveza", e.toString());
                }
                break;
            }
        }
    }

    /**
     * Sets the hour pickers to 0–23, so picker values are already 24-hour hours and are saved
     * unchanged. The listeners use formatAndShowDifference, and the summary has no am/pm labels.
     */
    private void setup24HourPickers() {

        hourStartPicker.setMaxValue(23);
        hourStartPicker.setMinValue(0);
        hourStartPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        hourEndPicker.setMaxValue(23);
        hourEndPicker.setMinValue(0);
        hourEndPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        minuteStartPicker.setMaxValue(59);
        minuteStartPicker.setMinValue(0);
        minuteStartPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        minuteEndPicker.setMaxValue(59);
        minuteEndPicker.setMinValue(0);
        minuteEndPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format(Locale.getDefault(), "%02d", value);
            }
        });

        hourStartPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        //Display the newly selected number from picker

                        startHour = formatAndShowDifference(hourStartPicker);
                        // Integer.valueOf turns the padded string back into a number, so "08" is
                        // saved as 8.
                        prefs.edit().putInt("n1", Integer.valueOf(startHour)).apply();
                        String totalString = startHour + ":" + startMinute + " - " +
                                endHour + ":" + endMinute;
                        totalTextView.setText(totalString);
                    }
                });

        minuteStartPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        //Display the newly selected number from picker
                        startMinute = formatAndShowDifference(minuteStartPicker);
                        prefs.edit().putInt("n2", Integer.valueOf(startMinute)).apply();
                        String totalString = startHour + ":" + startMinute + " - " +
                                endHour + ":" + endMinute;
                        totalTextView.setText(totalString);
                    }
                });

        hourEndPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        //Display the newly selected number from picker

                        endHour = formatAndShowDifference(hourEndPicker);
                        prefs.edit().putInt("n12", Integer.valueOf(endHour)).apply();
                        String totalString = startHour + ":" + startMinute + " - " +
                                endHour + ":" + endMinute;
                        totalTextView.setText(totalString);
                    }
                });

        minuteEndPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        //Display the newly selected number from picker

                        endMinute = formatAndShowDifference(minuteEndPicker);
                        prefs.edit().putInt("n22", Integer.valueOf(endMinute)).apply();
                        String totalString = startHour + ":" + startMinute + " - " +
                                endHour + ":" + endMinute;
                        totalTextView.setText(totalString);
                    }
                });

    }

    /**
     * Puts the saved times into the pickers for the current mode, then rebuilds the four strings
     * and both texts. The mode switch calls it after changing the ranges; onResume performs the
     * same steps.
     */
    private void loadSavedTimes() {
        // A missing key reads as -1, so the defaults of 08:00 to 23:00 are written when no start
        // hour (or a negative one) has been stored.
        if (prefs.getInt("n1", -1) < 0) {
            prefs.edit().putInt("n1", 8).apply();
            prefs.edit().putInt("n2", 0).apply();
            prefs.edit().putInt("n12", 23).apply();
            prefs.edit().putInt("n22", 0).apply();
            hourStartPicker.setValue(8);
            minuteStartPicker.setValue(0);
            hourEndPicker.setValue(23);
            minuteEndPicker.setValue(0);
        } else {
            // swHour defaults to true, so with no saved mode the 24-hour branch runs and the saved
            // hours go into the pickers unchanged.
            if (prefs.getBoolean("swHour", true)) {
                hourStartPicker.setValue(prefs.getInt("n1", 0));
                minuteStartPicker.setValue(prefs.getInt("n2", 0));
                hourEndPicker.setValue(prefs.getInt("n12", 0));
                minuteEndPicker.setValue(prefs.getInt("n22", 0));
            } else {
                // Converts a saved 24-hour hour to 12-hour form. Values above 11 lose 12 and
                // select pm, so 23 shows as 11 pm and 12 as 00 pm; values 0 to 11 stay as they are
                // and select am.
                if (prefs.getInt("n1", 0) > 11) {
                    hourStartPicker.setValue(prefs.getInt("n1", 0) - 12);
                    startAmPm = "pm";
                    startAmPmPicker.setValue(1);
                } else {
                    hourStartPicker.setValue(prefs.getInt("n1", 0));
                    startAmPm = "am";
                    startAmPmPicker.setValue(0);
                }
                minuteStartPicker.setValue(prefs.getInt("n2", 0));
                if (prefs.getInt("n12", 0) > 11) {
                    hourEndPicker.setValue(prefs.getInt("n12", 0) - 12);
                    endAmPm = "pm";
                    endAmPmPicker.setValue(1);
                } else {
                    hourEndPicker.setValue(prefs.getInt("n12", 0));
                    endAmPm = "am";
                    endAmPmPicker.setValue(0);
                }
                minuteEndPicker.setValue(prefs.getInt("n22", 0));
            }
        }
        // Each helper call recomputes the whole difference; the four calls differ only in which
        // picker's padded value they return.
        if (prefs.getBoolean("swHour", true)) {
            startHour = formatAndShowDifference(hourStartPicker);
            startMinute = formatAndShowDifference(minuteStartPicker);
            endHour = formatAndShowDifference(hourEndPicker);
            endMinute = formatAndShowDifference(minuteEndPicker);
            String totalString = startHour + ":" + startMinute + " - "
                    + endHour + ":" + endMinute;
            totalTextView.setText(totalString);
        } else {
            // Passes the am/pm picker values that the branch above has just set from the saved
            // hours, so startAmPm and endAmPm match them.
            startHour = formatAmPmPicker(hourStartPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            startMinute = formatAmPmPicker(minuteStartPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            endHour = formatAmPmPicker(hourEndPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            endMinute = formatAmPmPicker(minuteEndPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            String totalString = startHour + ":" + startMinute + " " +
                    startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
            totalTextView.setText(totalString);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; calling it after
        // the content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_program);

        // One private preferences file holds the mode (swHour) and the four time keys that every
        // listener and loader in this class reads or writes.
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay",
                MODE_PRIVATE);
        hourSwitch = (Switch) findViewById(R.id.sw_hour);
        is24Hour = prefs.getBoolean("swHour", true);
        hourStartPicker = (NumberPicker) findViewById(R.id.number_picker_1);
        minuteStartPicker = (NumberPicker) findViewById(R.id.number_picker_2);
        hourEndPicker = (NumberPicker) findViewById(R.id.number_picker_12);
        minuteEndPicker = (NumberPicker) findViewById(R.id.number_picker_22);
        totalTextView = (TextView) findViewById(R.id.tv_total);
        differenceTextView = (TextView) findViewById(R.id.tv_total_fark);
        // Loads a font from the app's assets and applies it to both text views; createFromAsset
        // throws if the asset path does not exist.
        typeface = Typeface.createFromAsset(getAssets(),
                "fontsDefault/TheCrowGrunge.ttf");
        differenceTextView.setTypeface(typeface);
        totalTextView.setTypeface(typeface);

        endAmPmPicker = (NumberPicker) findViewById(R.id.number_picker_22_ampm2);
        startAmPmPicker = (NumberPicker) findViewById(R.id.number_picker_2_ampm1);
        // The am/pm pickers use index 0 for am and 1 for pm, shown as these labels. Every listener
        // and both helpers rely on that 0/1 meaning.
        String[] pickerValues = {"am", "pm"};

        endAmPmPicker.setMinValue(0);
        endAmPmPicker.setMaxValue(pickerValues.length - 1);
        endAmPmPicker.setDisplayedValues(pickerValues);

        startAmPmPicker.setMinValue(0);
        startAmPmPicker.setMaxValue(pickerValues.length - 1);
        startAmPmPicker.setDisplayedValues(pickerValues);

        startAmPmLayout = (RelativeLayout) findViewById(R.id.rl_2_ampm1);
        startAmPmExtraLayout = (RelativeLayout) findViewById(R.id.rl_3_ampm1);
        endAmPmLayout = (RelativeLayout) findViewById(R.id.rl_22_ampm2);
        endAmPmExtraLayout = (RelativeLayout) findViewById(R.id.rl_32_ampm2);

        // Only the ranges, listeners and layout visibility are set here. The picker values and
        // texts come later from onResume, which runs after onCreate.
        if (is24Hour) {
            hourSwitch.setChecked(true);
            hourSwitch.setText("24H");
            setup24HourPickers();
            startAmPmLayout.setVisibility(View.GONE);
            startAmPmExtraLayout.setVisibility(View.GONE);
            endAmPmLayout.setVisibility(View.GONE);
            endAmPmExtraLayout.setVisibility(View.GONE);
        } else {
            hourSwitch.setChecked(false);
            hourSwitch.setText("12H");
            setup12HourPickers();
            startAmPmLayout.setVisibility(View.VISIBLE);
            startAmPmExtraLayout.setVisibility(View.VISIBLE);
            endAmPmLayout.setVisibility(View.VISIBLE);
            endAmPmExtraLayout.setVisibility(View.VISIBLE);
        }


        // Installs the new mode's ranges and listeners first, then loadSavedTimes fits the saved
        // values into them. swHour is written before loadSavedTimes reads it; apply updates the
        // in-memory preferences at once, so the new mode is seen immediately.
        hourSwitch.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    hourSwitch.setText("24H");
                    prefs.edit().putBoolean("swHour", true).apply();
                    startAmPmLayout.setVisibility(View.GONE);
                    startAmPmExtraLayout.setVisibility(View.GONE);
                    endAmPmLayout.setVisibility(View.GONE);
                    endAmPmExtraLayout.setVisibility(View.GONE);
                    setup24HourPickers();
                    loadSavedTimes();
                } else {
                    hourSwitch.setText("12H");
                    prefs.edit().putBoolean("swHour", false).apply();
                    startAmPmLayout.setVisibility(View.VISIBLE);
                    startAmPmExtraLayout.setVisibility(View.VISIBLE);
                    endAmPmLayout.setVisibility(View.VISIBLE);
                    endAmPmExtraLayout.setVisibility(View.VISIBLE);
                    setup12HourPickers();
                    loadSavedTimes();
                }
            }
        });
        // A transparent divider removes the selection lines on all six pickers.
        setPickerDividerColor(hourStartPicker, Color.TRANSPARENT);
        setPickerDividerColor(minuteStartPicker, Color.TRANSPARENT);
        setPickerDividerColor(hourEndPicker, Color.TRANSPARENT);
        setPickerDividerColor(minuteEndPicker, Color.TRANSPARENT);
        setPickerDividerColor(endAmPmPicker, Color.TRANSPARENT);
        setPickerDividerColor(startAmPmPicker, Color.TRANSPARENT);
    }

    /**
     * Repeats the steps of loadSavedTimes each time the activity comes to the foreground, so the
     * pickers and texts match the saved times. Because it also runs right after onCreate, this is
     * where the four strings first get values.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On first use no start hour is saved, so 08:00 to 23:00 is written and shown.
        if (prefs.getInt("n1", -1) < 0) {
            prefs.edit().putInt("n1", 8).apply();
            prefs.edit().putInt("n2", 0).apply();
            prefs.edit().putInt("n12", 23).apply();
            prefs.edit().putInt("n22", 0).apply();
            hourStartPicker.setValue(8);
            minuteStartPicker.setValue(0);
            hourEndPicker.setValue(23);
            minuteEndPicker.setValue(0);
        } else {
            if (prefs.getBoolean("swHour", true)) {
                hourStartPicker.setValue(prefs.getInt("n1", 0));
                minuteStartPicker.setValue(prefs.getInt("n2", 0));
                hourEndPicker.setValue(prefs.getInt("n12", 0));
                minuteEndPicker.setValue(prefs.getInt("n22", 0));
            } else {
                // Same 12-hour conversion as in loadSavedTimes: for example, a saved 19 becomes
                // hour 7 with the am/pm picker set to pm (1).
                if (prefs.getInt("n1", 0) > 11) {
                    hourStartPicker.setValue(prefs.getInt("n1", 0) - 12);
                    startAmPm = "pm";
                    startAmPmPicker.setValue(1);
                } else {
                    hourStartPicker.setValue(prefs.getInt("n1", 0));
                    startAmPm = "am";
                    startAmPmPicker.setValue(0);
                }
                minuteStartPicker.setValue(prefs.getInt("n2", 0));
                if (prefs.getInt("n12", 0) > 11) {
                    hourEndPicker.setValue(prefs.getInt("n12", 0) - 12);
                    endAmPm = "pm";
                    endAmPmPicker.setValue(1);
                } else {
                    hourEndPicker.setValue(prefs.getInt("n12", 0));
                    endAmPm = "am";
                    endAmPmPicker.setValue(0);
                }
                minuteEndPicker.setValue(prefs.getInt("n22", 0));
            }
        }
        // Rebuilds the strings with the helper for the current mode, so the summary and difference
        // texts show the values just loaded.
        if (prefs.getBoolean("swHour", true)) {
            startHour = formatAndShowDifference(hourStartPicker);
            startMinute = formatAndShowDifference(minuteStartPicker);
            endHour = formatAndShowDifference(hourEndPicker);
            endMinute = formatAndShowDifference(minuteEndPicker);
            String totalString = startHour + ":" + startMinute + " - "
                    + endHour + ":" + endMinute;
            totalTextView.setText(totalString);
        } else {
            startHour = formatAmPmPicker(hourStartPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            startMinute = formatAmPmPicker(minuteStartPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            endHour = formatAmPmPicker(hourEndPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            endMinute = formatAmPmPicker(minuteEndPicker, startAmPmPicker
                    .getValue(), endAmPmPicker.getValue());
            String totalString = startHour + ":" + startMinute + " " +
                    startAmPm + " - " + endHour + ":" + endMinute + " " + endAmPm;
            totalTextView.setText(totalString);
        }
    }
}
