/*
 * Lets the user edit the always-on display's settings, each kept in the shared preferences file
 * opened in onCreate. onCreate binds views, copies stored values into the controls and attaches
 * most listeners only after their control is loaded, so loading writes nothing back. Several
 * listeners flip a partner switch, which then runs that switch's own listener. Public methods
 * taking a View open color pickers and choice dialogs that store a choice as soon as it is tapped.
 * onActivityResult finishes the flows that leave the screen: notification-listener access (5470,
 * 5471) and copying a picked font into fontDirectory and the font database (56).
 */
package com.lorveza.animated.alwaysondisplay.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.AppSettings;
import com.lorveza.animated.alwaysondisplay.PermissionActivity;
import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.adapter.AppGuard;
import com.lorveza.animated.alwaysondisplay.addons.ColorPickerDialog;
import com.lorveza.animated.alwaysondisplay.addons.ToastHelper;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Settings screen for the always-on display. Almost every control writes its value straight into
 * the "com.lorveza.animated.alwaysondisplay" preferences file with apply() as soon as it
 * changes; there is no save step. Keys are looked up by their exact spelling, so renaming one
 * (including odd spellings such as "edgeColotBir" or "s_gooleplus") leaves the stored value behind
 * under the old name.
 */
public class meSettings extends PermissionActivity {

    /**
     * Preview of the user's own text. setMyText changes its text and ColorMy its color, and
     * onCreate loads both from "myText" and "myTextColor".
     */
    public TextView myTextView;
    /**
     * Swatch beside the user text preview, filled with the "myTextColor" value.
     */
    private ImageView myTextPreview;
    /**
     * Swatch for "allColor", inside sameColorLayout, which is visible only while the same-color
     * switch is on.
     */
    private ImageView allColorPreview;
    private ImageView clockPreview;
    private ImageView datePreview;
    /**
     * Battery sample whose text color ColorBatteryText sets and stores as "myBatteryTextColor".
     */
    public TextView batteryText;
    public TextView batteryLabel;
    private TextView dateText;
    private TextView clockText;
    private TextView allColorText;
    private ImageView batteryColorPreview;

    /**
     * Shows frequencySummary: the summary prefix string followed by the name of the stored
     * frequency.
     */
    private TextView frequencyText;
    private TextView fontText;
    private TextView customFontText;
    /**
     * Row label for the user text. It shows "N/A" until some text has been stored, while
     * myTextView shows an empty string in that case.
     */
    private TextView myTextLabel;
    /**
     * Shows the gifSizeNames entry for the stored "selectedSize".
     */
    private TextView gifSizeText;
    public TextView edgeRepeatText;
    private TextView edgeAnimText;
    /**
     * Swatches for the two edge colors, loaded in onCreate and repainted by edgeColorbir and
     * edgeColoriki.
     */
    private ImageView edgeColorOneView;
    private ImageView edgeColorTwoView;
    /**
     * Swatch for the second gradient color "op_gradient_two_mix", inside gradientTwoLayout.
     */
    private ImageView gradientTwoColorView;
    private TextView edgeSizeText;
    private TextView brightnessText;
    private TextView dateSizeText;
    private TextView clockSizeText;
    private TextView myTextSizeText;
    /**
     * Shows the anti-burn interval followed by the unit string that the edge repeat label also
     * uses.
     */
    private TextView antiburnText;
    private TextView batteryLevelText;
    /**
     * Disabled together with customFontsLayout and customFontText when the storage permission
     * check in onCreate fails.
     */
    public TextView customFontsLabel;

    /**
     * Edge animation length in whole seconds; the preference holds the same value in milliseconds
     * under "edgeAnimationTime".
     */
    public SeekBar edgeAnimSeekBar;
    public SeekBar edgeRepeatSeekBar;
    public SeekBar edgeSizeSeekBar;
    /**
     * Brightness bar whose progress is stored unchanged as "brightness" and shown with a leading
     * "%".
     */
    public SeekBar brightnessSeekBar;
    private SeekBar dateSizeSeekBar;
    private SeekBar clockSizeSeekBar;
    private SeekBar myTextSizeSeekBar;
    public SeekBar antiburnSeekBar;
    /**
     * Progress stored unchanged as "closeBatteryLvl", 0 when unset.
     */
    public SeekBar batteryLevelSeekBar;

    /**
     * Notify switch. Turning it on may open showPermissionDialog; onPermissionGranted checks it
     * again after a grant with code 12.
     */
    public Switch notifySwitch;
    /**
     * Chooses between sameColorLayout and the two separate-color layouts, and stores the choice as
     * "isSameColor".
     */
    private Switch sameColorSwitch;
    private Switch clockFormatSwitch;
    /**
     * chargingSwitch and chargingOnlySwitch exclude each other: checking one unchecks the other
     * through the listeners set in onCreate.
     */
    private Switch chargingSwitch;
    public Switch antiburnSwitch;
    public Switch antiburnColorSwitch;
    /**
     * Untouchable excludes double-tap unlock and hard press. Turning it on goes through
     * confirmUntouchable, and turning either of those on unchecks it.
     */
    private Switch untouchableSwitch;
    private Switch dtUnlockSwitch;
    private Switch hardPressSwitch;
    private Switch bootWorkSwitch;
    public Switch edgeRepeatSwitch;
    /**
     * Can stay on only while "musicplayerPer" is true; otherwise its listener unchecks it and
     * opens the notification-listener settings.
     */
    private Switch musicPlayerSwitch;
    private Switch chargingOnlySwitch;
    public Switch edgeSwitch;
    public Switch edgeMixSwitch;
    /**
     * gradientSwitch shows or hides the gradient sub-rows. gradientTwoSwitch and
     * gradientRandomSwitch are kept opposite to each other by their listeners.
     */
    public Switch gradientSwitch;
    public Switch gradientTwoSwitch;
    public Switch gradientRandomSwitch;
    public Switch mustLockedSwitch;

    /**
     * Custom font row, disabled in onCreate when the storage permission is not granted.
     */
    public LinearLayout customFontsLayout;

    /**
     * Separate-color rows, shown only while the same-color switch is off.
     */
    private LinearLayout separateColorLayoutTwo;
    private LinearLayout separateColorLayoutOne;
    private LinearLayout sameColorLayout;
    public LinearLayout gradientLayout;
    public LinearLayout gradientTwoContainer;
    /**
     * Row holding the second gradient color swatch. It is hidden whenever gradient two or the main
     * gradient is off.
     */
    private RelativeLayout gradientTwoLayout;
    public LinearLayout gradientRandomLayout;

    public LinearLayout gradientModesLayout;
    public LinearLayout gradientTargetsLayout;

    private String customFontNames[];
    /**
     * Labels for the social dialog. Item i is stored under the key at slot i in loadSocials.
     */
    private String socialNames[];
    /**
     * Ten frequency names, indexed 0 to 9 by setFrequency and by the summary built in onCreate.
     */
    private String frequencyNames[];
    /**
     * Three size names for setGifSize; rows 0, 1 and 2 correspond to stored sizes 1, 2 and 3.
     */
    private String gifSizeNames[];
    /**
     * Row labels for setGradientModes. Row i stores the value i+1 in "op_gradient_modes".
     */
    private String gradientModeNames[];
    /**
     * Labels for the four gradient targets: clock, date, user text and battery, in that order.
     */
    private String gradientTargetNames[];

    /**
     * One slot is marked by loadGradientModes from "op_gradient_modes"; slots 0 to 3 stand for
     * stored values 1 to 4.
     */
    public boolean gradientModeChecked[];
    /**
     * Initial ticks for both social dialogs. Their click handlers update it alongside the
     * preference, so reopening a dialog shows the latest choices without reloading.
     */
    private boolean socialChecked[];
    /**
     * Initial ticks for setGradientTargets, loaded in onCreate from four keys that default to
     * true.
     */
    private boolean gradientTargetChecked[];

    /**
     * Text for frequencyText, rebuilt from the prefix string whenever a frequency is loaded or
     * picked.
     */
    private String frequencySummary;

    /**
     * Stored frequency in the units the preference uses, and the dialog row it maps to.
     */
    private int frequencyValue;
    private int frequencyIndex;
    /**
     * Preselected row in setGifSize.
     */
    private int gifSizeIndex;

    /**
     * Copy of "p_4" read once in onCreate after checkPermissions. When it is true, the notify
     * listener skips the permission dialog.
     */
    private boolean permissionGranted;
    /**
     * Copy of "notifyisok". onPermissionGranted and the notify listener set it, and while it is
     * true the permission dialog is skipped.
     */
    private boolean notifyPermissionOk;
    /**
     * Directory that uploaded fonts are copied into, each under its picked file name; onCreate
     * builds it from two decoded parts.
     */
    public  String fontDirectory;
    /**
     * Last text entered in setMyText.
     */
    private String myTextValue;

    /**
     * Created in onCreate on the main thread. It queues the CustomFonts launch, and onPause and
     * onDestroy clear what it still holds.
     */
    private Handler handler;
    /**
     * Single preferences object; every read and write in this class goes through it.
     */
    SharedPreferences preferences;
    /**
     * onDestroy unregisters whatever this field holds.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Font table helper. updateFontLabel and the upload step in onActivityResult close it when
     * they are done with it.
     */
    public AnimationDatabaseHelper fontDatabase;

    /**
     * Reports whether this package has notification-listener access. The secure setting holds
     * flattened component names joined by ':', and each one is parsed and its package compared
     * with getPackageName(). Example: with the value "pkg.one/.A:pkg.two/.B" and package
     * "pkg.two", the value splits into two entries and the second one matches, so the result is
     * true. An empty or missing value, or no matching entry, gives false.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // An entry that cannot be parsed comes back null and is skipped; the search goes
                // on with the next entry.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Fills socialNames and socialChecked from resources and stored flags. Slot i pairs with
     * dialog item i and with one "s_" key, in the order facebook, whatsapp, twitter, instagram,
     * gooleplus, youtube, snapchat, others. showSocialDialog and selectSocialNetwork use the same
     * order, so the three must be changed together.
     */
    private void loadSocials () {

        socialNames = getResources().getStringArray(R.array.socials);
        // R.array.socials needs eight entries, so that dialog item i lines up with slot i.
        socialChecked = new boolean[SOCIAL_COUNT];

        for (int i = 0; i < SOCIAL_COUNT; i++)
            socialChecked[i] = false;

        // Each flag defaults to false, so a fresh install starts with no network selected.
        socialChecked[0] = preferences.getBoolean("s_facebook", false);
        socialChecked[1] = preferences.getBoolean("s_whatsapp", false);
        socialChecked[2] = preferences.getBoolean("s_twitter", false);
        socialChecked[3] = preferences.getBoolean("s_instagram", false);
        socialChecked[4] = preferences.getBoolean("s_gooleplus", false);
        socialChecked[5] = preferences.getBoolean("s_youtube", false);
        socialChecked[6] = preferences.getBoolean("s_snapchat", false);
        socialChecked[7] = preferences.getBoolean("s_others", false);
    }
    /**
     * Marks one slot of gradientModeChecked from "op_gradient_modes", whose stored values 1 to 4
     * map to slots 0 to 3. Example: a stored 3 marks slot 2, and the default 2 marks slot 1.
     */
    private void loadGradientModes () {
        gradientModeNames = getResources().getStringArray(R.array.gradient_mode);
        gradientModeChecked = new boolean[GRADIENT_MODE_COUNT];

        for (int i = 0; i < GRADIENT_MODE_COUNT; i++)
            gradientModeChecked[i] = false;

        // Each branch reads the preference again, always with the same default of 2.
        if(preferences.getInt("op_gradient_modes", 2) == 1){
            gradientModeChecked[0] = true;
        }
        else if(preferences.getInt("op_gradient_modes", 2) == 2){
            gradientModeChecked[1] = true;
        }
        else if(preferences.getInt("op_gradient_modes", 2) == 3){
            gradientModeChecked[2] = true;
        }
        else if(preferences.getInt("op_gradient_modes", 2) == 4){
            gradientModeChecked[3] = true;
        }
        else{
            // Any other stored value, such as 0 or 5, marks slot 0 and writes 2 back, so later
            // reads, including the one in setGradientModes, see 2.
            gradientModeChecked[0] = true;
            preferences.edit().putInt("op_gradient_modes", 2).apply();
        }

    }
    /**
     * Reads the four target flags into gradientTargetChecked in the order clock, date, user text,
     * battery, the same order setGradientTargets uses for its items. Each defaults to true, so a
     * fresh install starts with all four selected.
     */
    private void loadGradientTargets () {
        gradientTargetNames = getResources().getStringArray(R.array.gradient_target);
        gradientTargetChecked = new boolean[GRADIENT_TARGET_COUNT];

        for (int i = 0; i < GRADIENT_TARGET_COUNT; i++)
            gradientTargetChecked[i] = false;

        gradientTargetChecked[0] = preferences.getBoolean("op_gradient_target_clock", true);
        gradientTargetChecked[1] = preferences.getBoolean("op_gradient_target_date", true);
        gradientTargetChecked[2] = preferences.getBoolean("op_gradient_target_mytext", true);
        gradientTargetChecked[3] = preferences.getBoolean("op_gradient_target_battery", true);
    }

    /**
     * Opens a color picker for the shared color. A picked color recolors the combined sample text
     * and its swatch and is stored as "allColor", which onCreate reads with white as default. The
     * picker is given Color.WHITE, not the stored value.
     */
    public void ColorAll(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                allColorText.setTextColor(color);
                allColorPreview.setBackgroundColor(color);
                preferences.edit().putInt("allColor", color).apply();
            }
        }).show();
    }

    /**
     * Same flow as ColorAll for the battery sample, stored as "myBatteryTextColor".
     */
    public void ColorBatteryText(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                batteryText.setTextColor(color);
                batteryColorPreview.setBackgroundColor(color);
                preferences.edit().putInt("myBatteryTextColor", color).apply();
            }
        }).show();
    }

    /**
     * Same flow as ColorAll for the clock sample, stored as "clockColor".
     */
    public void ColorClock(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                clockText.setTextColor(color);
                clockPreview.setBackgroundColor(color);
                preferences.edit().putInt("clockColor", color).apply();
            }
        }).show();
    }

    /**
     * Same flow as ColorAll for the date sample, stored as "dateColor".
     */
    public void ColorDate(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                dateText.setTextColor(color);
                datePreview.setBackgroundColor(color);
                preferences.edit().putInt("dateColor", color).apply();
            }
        }).show();
    }

    /**
     * Same flow as ColorAll for the user text preview, stored as "myTextColor".
     */
    public void ColorMy(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                myTextView.setTextColor(color);
                myTextPreview.setBackgroundColor(color);
                preferences.edit().putInt("myTextColor", color).apply();
            }
        }).show();
    }

    /**
     * Runs in onCreate before "p_4", "notifyisok" and "notify" are read into fields and the
     * switch. This way a permission revoked since the last visit shows up as an unchecked notify
     * switch. Below API 23 nothing is changed. The three flags are cleared together when any one
     * of the five ContextCompat.checkSelfPermission calls returns nonzero.
     */
    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.RECEIVE_SMS") != PackageManager.PERMISSION_GRANTED) {
                this.preferences.edit().putBoolean("p_4", false).apply();
                this.preferences.edit().putBoolean("notifyisok", false).apply();
                this.preferences.edit().putBoolean("notify", false).apply();
            }
        }
    }

    /**
     * Request code 12 is the one showPermissionDialog passes to requestAppPermissions. Other codes
     * are ignored here.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        if (requestCode == 12) {
            // Both stored flags and the field are set before the switch is checked. The notify
            // listener that setChecked(true) runs then sees notifyPermissionOk as true and stores
            // "notify" instead of opening the dialog again.
            preferences.edit().putBoolean("notify", true).apply();
            this.notifyPermissionOk = true;
            preferences.edit().putBoolean("notifyisok", true).apply();
            notifySwitch.setChecked(true);
        }
    }

    /**
     * Asks the user to allow the permissions the notify feature needs. Both buttons uncheck
     * notifySwitch, which runs the notify listener's off branch and stores "notify" as false. The
     * switch stays off unless onPermissionGranted turns it back on.
     */
    public void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.notify));
        builder.setMessage(getResources().getString(R.string.permissionMsg));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 12 must match the check in onPermissionGranted.
                // R.string.msgPermissions is passed through to requestAppPermissions.
                requestAppPermissions(new String[]{"android.permission.READ_PHONE_STATE", "android.permission.READ_SMS", "android.permission.READ_CALL_LOG", "android.permission.RECEIVE_SMS"}, R.string.msgPermissions, 12);
                notifySwitch.setChecked(false);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves "notifyisok" as it was, so the next attempt to turn the switch on
                // shows this dialog again while both flags are still false.
                notifySwitch.setChecked(false);
            }
        });
        builder.create().show();
    }

    /**
     * Sets fontText to the display name of the stored asset font and customFontText to the
     * uploaded-font state. The first chain compares "myFont" with the 55 asset paths and uses the
     * matching customFontNames entry; a value matching none, such as "0", leaves fontText
     * unchanged. The second part chooses between the uploaded font and the app fonts and repairs
     * the stored flags. It is called from onCreate after customFontNames is loaded, from onResume,
     * and from the setFonts click handler.
     */
    public void updateFontLabel() {
        // The default is the first asset path, so an unset preference shows customFontNames[0].
        String Font = preferences.getString("myFont", "fonts/01. I am not .ttf");

        if (Font.equals("fonts/01. I am not .ttf")) {
            fontText.setText(customFontNames[0]);
        }
        else if (Font.equals("fonts/02. In danger,.ttf")) {
            fontText.setText(customFontNames[1]);
        }
        else if (Font.equals("fonts/03. Skyler..ttf")) {
            fontText.setText(customFontNames[2]);
        }
        else if (Font.equals("fonts/04. I am the.ttf")) {
            fontText.setText(customFontNames[3]);
        }
        else if (Font.equals("fonts/05. Danger..ttf")) {
            fontText.setText(customFontNames[4]);
        }
        else if (Font.equals("fonts/06. A guy opens.ttf")) {
            fontText.setText(customFontNames[5]);
        }
        else if (Font.equals("fonts/07. His door and.ttf")) {
            fontText.setText(customFontNames[6]);
        }
        else if (Font.equals("fonts/08. Gets shot.ttf")) {
            fontText.setText(customFontNames[7]);
        }
        else if (Font.equals("fonts/09. And you think.ttf")) {
            fontText.setText(customFontNames[8]);
        }
        else if (Font.equals("fonts/10. That of me.ttf")) {
            fontText.setText(customFontNames[9]);
        }
        else if (Font.equals("fonts/11. No! I am.ttf")) {
            fontText.setText(customFontNames[10]);
        }
        else if (Font.equals("fonts/12. The one.ttf")) {
            fontText.setText(customFontNames[11]);
        }
        else if (Font.equals("fonts/13. Who .ttf")) {
            fontText.setText(customFontNames[12]);
        }
        else if (Font.equals("fonts/14. Knocks!.ttf")) {
            fontText.setText(customFontNames[13]);
        }
        else if (Font.equals("fonts/15. W.W.otf")) {
            fontText.setText(customFontNames[14]);
        }
        else if (Font.equals("fonts/16. Caveman.ttf")) {
            fontText.setText(customFontNames[15]);
        }
        else if (Font.equals("fonts/17. Wiggle.ttf")) {
            fontText.setText(customFontNames[16]);
        }
        else if (Font.equals("fonts/18. Bernier.ttf")) {
            fontText.setText(customFontNames[17]);
        }
        else if (Font.equals("fonts/19. Hater.ttf")) {
            fontText.setText(customFontNames[18]);
        }
        else if (Font.equals("fonts/20. Homestead.ttf")) {
            fontText.setText(customFontNames[19]);
        }
        else if (Font.equals("fonts/21. Long Shot.ttf")) {
            fontText.setText(customFontNames[20]);
        }
        else if (Font.equals("fonts/22. Metro.ttf")) {
            fontText.setText(customFontNames[21]);
        }
        else if (Font.equals("fonts/23. Paralines.ttf")) {
            fontText.setText(customFontNames[22]);
        }
        else if (Font.equals("fonts/24. Phage Rough.ttf")) {
            fontText.setText(customFontNames[23]);
        }
        else if (Font.equals("fonts/25. PopCap.ttf")) {
            fontText.setText(customFontNames[24]);
        }
        else if (Font.equals("fonts/26. Quirko.ttf")) {
            fontText.setText(customFontNames[25]);
        }
        else if (Font.equals("fonts/27. Moabhoers.ttf")) {
            fontText.setText(customFontNames[26]);
        }
        else if (Font.equals("fonts/28. Syabab.ttf")) {
            fontText.setText(customFontNames[27]);
        }
        else if (Font.equals("fonts/29. Timber.ttf")) {
            fontText.setText(customFontNames[28]);
        }
        else if (Font.equals("fonts/30. Plume.ttf")) {
            fontText.setText(customFontNames[29]);
        }
        else if (Font.equals("fonts/31. Kilauea.ttf")) {
            fontText.setText(customFontNames[30]);
        }
        else if (Font.equals("fonts/32. Electroharmonix.ttf")) {
            fontText.setText(customFontNames[31]);
        }
        else if (Font.equals("fonts/33. Anodyne.ttf")) {
            fontText.setText(customFontNames[32]);
        }
        else if (Font.equals("fonts/34. Bearhand.ttf")) {
            fontText.setText(customFontNames[33]);
        }
        else if (Font.equals("fonts/35. Bourton.ttf")) {
            fontText.setText(customFontNames[34]);
        }
        else if (Font.equals("fonts/36. Ghosttown.ttf")) {
            fontText.setText(customFontNames[35]);
        }
        else if (Font.equals("fonts/37. Dacota.ttf")) {
            fontText.setText(customFontNames[36]);
        }
        else if (Font.equals("fonts/38. Divinerazier.ttf")) {
            fontText.setText(customFontNames[37]);
        }
        else if (Font.equals("fonts/39. Doblo.ttf")) {
            fontText.setText(customFontNames[38]);
        }
        else if (Font.equals("fonts/40. Dreadful.ttf")) {
            fontText.setText(customFontNames[39]);
        }
        else if (Font.equals("fonts/41. Diadema.ttf")) {
            fontText.setText(customFontNames[40]);
        }
        else if (Font.equals("fonts/42. Handters.ttf")) {
            fontText.setText(customFontNames[41]);
        }
        else if (Font.equals("fonts/43. Pandora.ttf")) {
            fontText.setText(customFontNames[42]);
        }
        else if (Font.equals("fonts/44. Ico.ttf")) {
            fontText.setText(customFontNames[43]);
        }
        else if (Font.equals("fonts/45. Insomnia.ttf")) {
            fontText.setText(customFontNames[44]);
        }
        else if (Font.equals("fonts/46. Fenrir.ttf")) {
            fontText.setText(customFontNames[45]);
        }
        else if (Font.equals("fonts/47. Metropolis.ttf")) {
            fontText.setText(customFontNames[46]);
        }
        else if (Font.equals("fonts/48. Noir.ttf")) {
            fontText.setText(customFontNames[47]);
        }
        else if (Font.equals("fonts/49. Obey.ttf")) {
            fontText.setText(customFontNames[48]);
        }
        else if (Font.equals("fonts/50. Pala.ttf")) {
            fontText.setText(customFontNames[49]);
        }
        else if (Font.equals("fonts/51. Decurion.ttf")) {
            fontText.setText(customFontNames[50]);
        }
        else if (Font.equals("fonts/52. Tearsa.ttf")) {
            fontText.setText(customFontNames[51]);
        }
        else if (Font.equals("fonts/53. Freakycircus.ttf")) {
            fontText.setText(customFontNames[52]);
        }
        else if (Font.equals("fonts/54. Tokyosam.ttf")) {
            fontText.setText(customFontNames[53]);
        }
        else if (Font.equals("fonts/55. Varisty.ttf")) {
            fontText.setText(customFontNames[54]);
        }

        // The uploaded font counts as in use only when "isCustomFont" is true and "customFontId"
        // is not "0". Example: a true flag with id "0" falls to the else branch, which clears the
        // flag.
        if (preferences.getBoolean("isCustomFont", false) && !preferences.getString("customFontId", "0").equals("0")) {

            // Replaces whatever asset name the chain above wrote, so the uploaded label takes
            // precedence.
            fontText.setText(getResources().getString(R.string.upload_font_uploaded));

            String fontFileName = "";
            // The cursor is closed after both branches, and fontDatabase is closed with it.
            Cursor c = fontDatabase.getFontById(preferences.getString("customFontId", "0"));

            // If several rows came back, the loop leaves columns 1 and 2 of the last one in
            // fontFileName.
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    fontFileName = "" + c.getString(1) + c.getString(2);
                }
                customFontText.setText(fontFileName);
                // Because "0" is stored here, no asset branch above matches on later calls.
                // fontText therefore keeps the uploaded label, and setFonts preselects no radio
                // button.
                preferences.edit().putString("myFont", "0").apply();
            } else {
                // No row exists for the stored id: the uploaded choice is dropped and the first
                // asset font is stored.
                preferences.edit().putBoolean("isCustomFont", false).apply();
                preferences.edit().putString("customFontId", "0").apply();
                // fontText is not recomputed here. It keeps the uploaded label until the next
                // updateFontLabel call maps the reset path to customFontNames[0].
                preferences.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                customFontText.setText(getResources().getString(R.string.upload_font_app));
            }
            c.close();
            fontDatabase.close();
        }
        else {
            // Normalises the pair: a true flag with id "0" is turned off, and an id left over
            // while the flag is off is reset to "0".
            preferences.edit().putBoolean("isCustomFont", false).apply();
            preferences.edit().putString("customFontId", "0").apply();
            customFontText.setText(getResources().getString(R.string.upload_font_app));
        }

    }

    /**
     * Multi-choice list of social networks, opened from onActivityResult once
     * notification-listener access is confirmed. Each tap updates socialChecked together with the
     * matching "s_" key, so both stay in step while the dialog is open. The single button carries
     * the OK text but is set as the negative button; it only closes the dialog, because every
     * choice is already stored.
     */
    public void showSocialDialog () {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.selectNetwork));
        dialog.setMultiChoiceItems(socialNames, socialChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {

                // The item index selects the key and must follow the slot order in loadSocials.
                // Items past 7 are ignored.
                if (item == 0) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_facebook", true).apply();
                    else
                        preferences.edit().putBoolean("s_facebook", false).apply();
                    socialChecked[0] = isChecked;
                }
                else if (item == 1) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_whatsapp", true).apply();
                    else
                        preferences.edit().putBoolean("s_whatsapp", false).apply();
                    socialChecked[1] = isChecked;
                }
                else if (item == 2) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_twitter", true).apply();
                    else
                        preferences.edit().putBoolean("s_twitter", false).apply();
                    socialChecked[2] = isChecked;
                }
                else if (item == 3) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_instagram", true).apply();
                    else
                        preferences.edit().putBoolean("s_instagram", false).apply();
                    socialChecked[3] = isChecked;
                }
                else if (item == 4) {
                    // The key is spelled "s_gooleplus", the same spelling loadSocials reads.
                    if (isChecked)
                        preferences.edit().putBoolean("s_gooleplus", true).apply();
                    else
                        preferences.edit().putBoolean("s_gooleplus", false).apply();
                    socialChecked[4] = isChecked;
                }
                else if (item == 5) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_youtube", true).apply();
                    else
                        preferences.edit().putBoolean("s_youtube", false).apply();
                    socialChecked[5] = isChecked;
                }
                else if (item == 6) {
                    if (isChecked)
                        preferences.edit().putBoolean("s_snapchat", true).apply();
                    else
                        preferences.edit().putBoolean("s_snapchat", false).apply();
                    socialChecked[6] = isChecked;
                }
                else if (item == 7){
                    if (isChecked)
                        preferences.edit().putBoolean("s_others", true).apply();
                    else
                        preferences.edit().putBoolean("s_others", false).apply();
                    socialChecked[7] = isChecked;
                }
            }
        });
        // A negative button with a null listener closes the dialog and does nothing else.
        dialog.setNegativeButton(android.R.string.ok, null);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Runs when the untouchable switch is turned on. If double-tap unlock, music player or hard
     * press is on, a dialog that back and outside touches cannot close asks for confirmation.
     * Otherwise "untouchable" is stored as true at once.
     */
    public void confirmUntouchable () {
        if (dtUnlockSwitch.isChecked() || musicPlayerSwitch.isChecked() || hardPressSwitch.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.untouchable));
            builder.setMessage(getResources().getString(R.string.untouchable_msg));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // OK turns off double-tap unlock and hard press, and their own listeners then
                    // store "dtUnlock" and "hardpress" as false. The music player switch is left
                    // as it is.
                    if (dtUnlockSwitch.isChecked()) {
                        dtUnlockSwitch.setChecked(false);
                    }
                    if (hardPressSwitch.isChecked()) {
                        hardPressSwitch.setChecked(false);
                    }
                    preferences.edit().putBoolean("untouchable", true).apply();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Unchecking runs the untouchable listener's off branch, which already stores
                    // false; the write below stores the same value again.
                    untouchableSwitch.setChecked(false);
                    preferences.edit().putBoolean("untouchable", false).apply();
                }
            });
            builder.create().show();
        }
        else
            preferences.edit().putBoolean("untouchable", true).apply();
    }

    /**
     * Picks the first edge color. It is stored under the key "edgeColotBir", spelled this way here
     * and in onCreate, where the default is #00FFBE.
     */
    public void edgeColorbir(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                edgeColorOneView.setBackgroundColor(color);
                preferences.edit().putInt("edgeColotBir", color).apply();
            }
        }).show();
    }
    /**
     * Picks the second edge color, stored as "edgeColorIki"; onCreate falls back to #FF0161.
     */
    public void edgeColoriki(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                edgeColorTwoView.setBackgroundColor(color);
                preferences.edit().putInt("edgeColorIki", color).apply();
            }
        }).show();
    }

    /**
     * Picks the second gradient color, stored as "op_gradient_two_mix"; onCreate shows Color.GREEN
     * when it is unset.
     */
    public void gradientTwoColor(View v) {
        new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer color) {
                gradientTwoColorView.setBackgroundColor(color);
                preferences.edit().putInt("op_gradient_two_mix", color).apply();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5471 returns from the settings screen that selectSocialNetwork opens. The list is shown
        // and "musicplayerPer" is set only if access is granted now; otherwise nothing happens and
        // the user has to tap again.
        if (requestCode == 5471) {
            if (isNotificationListenerEnabled ()) {
                showSocialDialog();
                preferences.edit().putBoolean("musicplayerPer", true).apply();
            }
        }
        else if (requestCode == 5470) {
            if (isNotificationListenerEnabled ()) {
                preferences.edit().putBoolean("musicplayerPer", true).apply();
                musicPlayerSwitch.setChecked(true);
            }
            else {
                preferences.edit().putBoolean("musicplayerPer", false).apply();
                musicPlayerSwitch.setChecked(false);
            }
        }
        else if (requestCode == 56) {
            // A missing Intent, a result other than OK, or an Intent without a Uri is ignored and
            // no message is shown.
            if (data != null && resultCode == RESULT_OK && data.getData() != null) {

                Uri fontUri = data.getData();
                // The File is built only to take the last segment of the Uri path as a name. The
                // bytes are read through the content resolver, not from this path.
                File fontFile = new File(fontUri.getPath());
                // Paths without an extension are treated as unsupported files
                int extensionStart = fontUri.getPath().lastIndexOf(".");
                String fontType = extensionStart >= 0 ? fontUri.getPath().substring(extensionStart) : "";

                // The comparison is case-sensitive, so a file named "Sample.TTF" is refused with
                // the not-added toast.
                if (fontType.equals(".ttf") || fontType.equals(".otf")) {

                    boolean copied = false;
                    // The copy keeps the picked file's last path segment as its name inside
                    // fontDirectory. A second upload with the same name writes into the same
                    // file. Both streams are closed when the copy ends or fails.
                    try (InputStream in = getContentResolver().openInputStream(fontUri);
                         OutputStream out = new FileOutputStream(fontDirectory + "/" + fontFile.getName())) {
                        // Copies in 1024-byte chunks until read returns -1, writing only the bytes
                        // actually read in each pass.
                        byte[] buf = new byte[1024];
                        int len;
                        // A null stream from the resolver leaves copied false, so no database row
                        // is added and the not-added toast is shown.
                        if (in != null) {
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                            copied = true;
                        }
                    } catch (IOException exp) {
                        // An IOException during the copy is only logged. The database step below
                        // stores the font only when the copy finished.
                        Log.d("com.lorveza", exp.toString());
                    }

                    try{
                        String filename = fontFile.getName();
                        // The name is everything before the last dot: "Sample.ttf" becomes
                        // "Sample". pos must be above 0, so a bare ".ttf" with no name in front
                        // gets the not-added toast and no database row, as does a failed copy.
                        int pos = filename.lastIndexOf(".");
                        if(pos > 0 && copied){
                            String name = filename.substring(0, pos);
                            // Only the two accepted extensions get this far. The row gets the name
                            // without its extension, and the extension as a separate value.
                            if(fontType.equals(".ttf"))
                                fontDatabase.insertFont(name, ".ttf");
                            else
                                fontDatabase.insertFont(name, ".otf");

                            ToastHelper.success(this, getResources().getString(R.string.upload_font_toast_added)).show();
                        }
                        else
                            ToastHelper.error(this, getResources().getString(R.string.upload_font_toast_not_added)).show();
                    }
                    finally {
                        // Closes the database whether the insert ran, was skipped or threw.
                        fontDatabase.close();
                    }
                } else {
                    ToastHelper.error(this, getResources().getString(R.string.upload_font_toast_not_added)).show();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of onCreate matters. Views are bound and loaded first, and most listeners are
        // attached after their initial setChecked or setProgress, so loading writes nothing back.
        // checkPermissions runs before the notify flags are read, and customFontNames is loaded
        // before updateFontLabel uses it.
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content has been
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_me_settings);
        fontDatabase = new AnimationDatabaseHelper(this);
        // Reset here and set again from "notifyisok" after checkPermissions further down.
        notifyPermissionOk = false;
        handler = new Handler();
        preferences = getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        // Directory that uploaded font files are copied into
        AppGuard ag = new AppGuard();
        String pathPart1 = ag.decryptOrFail("CIkn/0mmSNeGdqFpO/Lqf/FIhJhOXBEGvvpaYpLOUL4=");
        String pathPart2 = ag.decryptOrFail("Ctxyw9jECZE4YnvIWwJwdw==");
        // The two decrypted parts are joined with no separator. The upload step later appends "/"
        // and the file name.
        fontDirectory =  pathPart1 + pathPart2;
        myTextLabel = (TextView) findViewById(R.id.meSettings_txt_11);
        // Shows "N/A" when no text is stored, while the preview bound below gets an empty string
        // in the same case.
        myTextLabel.setText(preferences.getString("myText", "N/A"));
        myTextView = (TextView) findViewById(R.id.meSettings_tv_8);
        myTextPreview = (ImageView) findViewById(R.id.meSettings_imgv_4);
        batteryText = (TextView) findViewById(R.id.meSettings_tv_battery_2);
        batteryColorPreview = (ImageView) findViewById(R.id.meSettings_imgv_battery);
        batteryLabel = (TextView) findViewById(R.id.meSettings_txt_2);
        frequencyText = (TextView) findViewById(R.id.meSettings_txt_22);
        fontText = (TextView) findViewById(R.id.meSettings_txt_33);
        customFontText = (TextView) findViewById(R.id.meSettings_cfonts_2);
        gifSizeText = (TextView) findViewById(R.id.meSettings_txt_44);
        notifySwitch = (Switch) findViewById(R.id.meSettings_sw_2);
        brightnessSeekBar = (SeekBar) findViewById(R.id.seekBar);
        brightnessText = (TextView) findViewById(R.id.seekText);
        clockFormatSwitch = (Switch) findViewById(R.id.meSettings_sw_cformat);
        chargingSwitch = (Switch) findViewById(R.id.meSettings_sw_charging);
        antiburnSwitch = (Switch) findViewById(R.id.meSettings_sw_antiburn);
        antiburnColorSwitch = (Switch) findViewById(R.id.meSettings_sw_antiburn_color);
        antiburnSeekBar = (SeekBar) findViewById(R.id.seekBar_antiburn);
        antiburnText = (TextView) findViewById(R.id.seekText_antiburn);
        untouchableSwitch = (Switch) findViewById(R.id.meSettings_sw_untouchable);
        batteryLevelSeekBar = (SeekBar) findViewById(R.id.seekBar_batterylvl);
        batteryLevelText = (TextView) findViewById(R.id.seekText_batterylvl);
        dateSizeSeekBar = (SeekBar) findViewById(R.id.seekBar_ek_5);
        dateSizeText = (TextView) findViewById(R.id.seekText_ek_5);
        clockSizeSeekBar = (SeekBar) findViewById(R.id.seekBar_ek_6);
        clockSizeText = (TextView) findViewById(R.id.seekText_ek_6);
        myTextSizeSeekBar = (SeekBar) findViewById(R.id.seekBar_ek_7);
        myTextSizeText = (TextView) findViewById(R.id.seekText_ek_7);
        dtUnlockSwitch = (Switch) findViewById(R.id.meSettings_sw_3);
        bootWorkSwitch = (Switch) findViewById(R.id.meSettings_sw_4);
        mustLockedSwitch = (Switch) findViewById(R.id.meSettings_sw_mustLocked);
        musicPlayerSwitch = (Switch) findViewById(R.id.meSettings_sw_musicplayer);
        chargingOnlySwitch = (Switch) findViewById(R.id.meSettings_sw_charging_only);
        hardPressSwitch = (Switch) findViewById(R.id.meSettings_sw_hardpress);
        myTextView.setText(preferences.getString("myText", ""));
        edgeSwitch = (Switch) findViewById(R.id.meSettings_sw_edge);
        edgeMixSwitch = (Switch) findViewById(R.id.meSettings_sw_edge_mix);
        edgeColorOneView = (ImageView) findViewById(R.id.edge_color_bir);
        edgeColorTwoView = (ImageView) findViewById(R.id.edge_color_iki);
        // Defaults for the edge swatches: #00FFBE for the first color and #FF0161 for the second,
        // when nothing has been picked yet.
        edgeColorOneView.setBackgroundColor(preferences.getInt("edgeColotBir", Color.parseColor("#00FFBE")));
        edgeColorTwoView.setBackgroundColor(preferences.getInt("edgeColorIki", Color.parseColor("#FF0161")));
        edgeSizeSeekBar = (SeekBar) findViewById(R.id.seekBar_edge_size);
        edgeSizeText = (TextView) findViewById(R.id.seekText_edge_size);
        edgeAnimSeekBar = (SeekBar) findViewById(R.id.seekBar_edge_anim);
        edgeAnimText = (TextView) findViewById(R.id.seekText_edge_anim);
        sameColorSwitch = (Switch) findViewById(R.id.meSettings_sw);
        separateColorLayoutTwo = (LinearLayout) findViewById(R.id.meSettings_4);
        separateColorLayoutOne = (LinearLayout) findViewById(R.id.meSettings_5);
        sameColorLayout = (LinearLayout) findViewById(R.id.meSettings_2);
        edgeRepeatSwitch = (Switch) findViewById(R.id.meSettings_sw_edge_repeat);
        edgeRepeatSeekBar = (SeekBar) findViewById(R.id.seekBar_edge_repeat);
        edgeRepeatText = (TextView) findViewById(R.id.seekText_edge_repeat);

        // Checked before its listener is attached, so loading the stored value writes nothing
        // back. Most switches below follow the same order.
        edgeRepeatSwitch.setChecked(preferences.getBoolean("edgeRepeat", false));
        edgeRepeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("edgeRepeat", true).apply();
                } else {
                    preferences.edit().putBoolean("edgeRepeat", false).apply();
                }
            }
        });

        // mustLocked defaults to off and stores each change directly.
        mustLockedSwitch.setChecked(preferences.getBoolean("mustLocked", false));
        mustLockedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("mustLocked", true).apply();
                } else {
                    preferences.edit().putBoolean("mustLocked", false).apply();
                }
            }
        });

        this.gradientLayout = (LinearLayout) findViewById(R.id.meSettings_gradient);
        gradientTwoContainer = (LinearLayout) findViewById(R.id.meSettings_gradient_two);
        gradientTwoLayout = (RelativeLayout) findViewById(R.id.meSettings_gradient_rl_two);
        gradientRandomLayout = (LinearLayout) findViewById(R.id.meSettings_gradient_random);
        gradientModesLayout = (LinearLayout) findViewById(R.id.meSettings_gradient_modes);
        gradientTargetsLayout = (LinearLayout) findViewById(R.id.meSettings_gradient_targets);

        gradientSwitch = (Switch) findViewById(R.id.meSettings_sw_gradient);
        gradientTwoSwitch = (Switch) findViewById(R.id.meSettings_sw_gradient_two);
        gradientRandomSwitch = (Switch) findViewById(R.id.meSettings_sw_gradient_random);
        gradientTwoColorView = (ImageView) findViewById(R.id.gardient_two_mix);
        gradientTwoColorView.setBackgroundColor(preferences.getInt("op_gradient_two_mix", Color.GREEN));


        // Main gradient switch. Turning it on shows the second-color, random, modes and targets
        // rows, and restores the second-color switch and row from "op_gradient_two". Turning it
        // off hides all five rows and leaves the stored values of the sub-options as they are.
        gradientSwitch.setChecked(preferences.getBoolean("op_gradient",false));
        gradientSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gradientTwoContainer.setVisibility(View.VISIBLE);
                    gradientRandomLayout.setVisibility(View.VISIBLE);
                    gradientModesLayout.setVisibility(View.VISIBLE);
                    gradientTargetsLayout.setVisibility(View.VISIBLE);
                    preferences.edit().putBoolean("op_gradient", true).apply();
                    // When the stored value differs from the current state of the switch,
                    // setChecked here runs the gradient-two listener, which also flips the random
                    // switch and writes both keys again.
                    if(preferences.getBoolean("op_gradient_two", false)){
                        gradientTwoSwitch.setChecked(true);
                        gradientTwoLayout.setVisibility(View.VISIBLE);
                    }
                    else{
                        gradientTwoSwitch.setChecked(false);
                        gradientTwoLayout.setVisibility(View.GONE);
                    }

                } else {
                    gradientTwoContainer.setVisibility(View.GONE);
                    gradientTwoLayout.setVisibility(View.GONE);
                    gradientRandomLayout.setVisibility(View.GONE);
                    gradientModesLayout.setVisibility(View.GONE);
                    gradientTargetsLayout.setVisibility(View.GONE);
                    preferences.edit().putBoolean("op_gradient", false).apply();
                }
            }
        });

       // Initial visibility comes from the stored flag. gradientSwitch already holds that value,
       // so setChecked below changes nothing and its listener does not run.
       boolean isMainGradientOn = preferences.getBoolean("op_gradient",false);

       if( isMainGradientOn){
            gradientSwitch.setChecked(true);
            gradientTwoContainer.setVisibility(View.VISIBLE);
            // Shown here and hidden again further down when gradient two is off.
            gradientTwoLayout.setVisibility(View.VISIBLE);
            gradientRandomLayout.setVisibility(View.VISIBLE);
            gradientModesLayout.setVisibility(View.VISIBLE);
            gradientTargetsLayout.setVisibility(View.VISIBLE);
        }
        else{
          gradientSwitch.setChecked(false);
          gradientTwoContainer.setVisibility(View.GONE);
          gradientTwoLayout.setVisibility(View.GONE);
           gradientRandomLayout.setVisibility(View.GONE);
           gradientModesLayout.setVisibility(View.GONE);
           gradientTargetsLayout.setVisibility(View.GONE);
       }

       // Set before its listener is attached, so loading does not flip the random switch.
       gradientTwoSwitch.setChecked(preferences.getBoolean("op_gradient_two",false));
       // Keeps gradient two and random opposite. Turning two on turns random off and stores
       // two=true, random=false; turning it off does the reverse. Each setChecked on the partner
       // runs the partner's listener only when its state actually changes, so the pair stops after
       // one round.
       gradientTwoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    gradientTwoLayout.setVisibility(View.VISIBLE);
                    gradientRandomSwitch.setChecked(false);
                    preferences.edit().putBoolean("op_gradient_two", true).apply();
                    preferences.edit().putBoolean("op_gradient_random", false).apply();
                } else {
                    gradientTwoLayout.setVisibility(View.GONE);
                    gradientRandomSwitch.setChecked(true);
                    preferences.edit().putBoolean("op_gradient_two", false).apply();
                    preferences.edit().putBoolean("op_gradient_random", true).apply();
                }
            }
        });
        // The gradient-two listener is already attached here, so an actual state change runs it.
        // The switch therefore keeps its stored state; while the main gradient is off only its
        // layout is hidden, and the stored "op_gradient_two" and "op_gradient_random" stay as
        // they are.
        if( preferences.getBoolean("op_gradient_two",false) && isMainGradientOn ){
            gradientTwoSwitch.setChecked(true);
            gradientTwoLayout.setVisibility(View.VISIBLE);
        }
        else{
            gradientTwoSwitch.setChecked(preferences.getBoolean("op_gradient_two",false));
            gradientTwoLayout.setVisibility(View.GONE);
        }
        // Defaults to true, the opposite of gradient two's default false, so a fresh install
        // starts in random mode.
        gradientRandomSwitch.setChecked(preferences.getBoolean("op_gradient_random",true));
        gradientRandomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // Example: random is turned on while two is on. Two is turned off, and its
                    // listener turns random on (no change, so no event) and stores two=false,
                    // random=true. The lines below then store the same values again.
                    gradientTwoSwitch.setChecked(false);
                    preferences.edit().putBoolean("op_gradient_two", false).apply();
                    preferences.edit().putBoolean("op_gradient_random", true).apply();
                }
                else {
                    gradientTwoSwitch.setChecked(true);
                    preferences.edit().putBoolean("op_gradient_two", true).apply();
                    preferences.edit().putBoolean("op_gradient_random", false).apply();
                }
            }
        });

        // Repeats the value set before the listener was attached, so no change occurs and no
        // listener runs.
        if (preferences.getBoolean("op_gradient_random", true)) {
            gradientRandomSwitch.setChecked(true);
        }
        else {
            gradientRandomSwitch.setChecked(false);
        }

        // Same-color switch and its three layouts. The listener is attached further down, so these
        // calls store nothing.
        if (preferences.getBoolean("isSameColor", true)) {
            sameColorSwitch.setChecked(true);
            separateColorLayoutOne.setVisibility(View.GONE);
            separateColorLayoutTwo.setVisibility(View.GONE);
            sameColorLayout.setVisibility(View.VISIBLE);
        } else {
            sameColorSwitch.setChecked(false);
            separateColorLayoutOne.setVisibility(View.VISIBLE);
            separateColorLayoutTwo.setVisibility(View.VISIBLE);
            sameColorLayout.setVisibility(View.GONE);
        }
        // Works out the same visibility again from the switch state just set.
        if (sameColorSwitch.isChecked()) {
            separateColorLayoutOne.setVisibility(View.GONE);
            separateColorLayoutTwo.setVisibility(View.GONE);
            sameColorLayout.setVisibility(View.VISIBLE);

        } else {
            separateColorLayoutOne.setVisibility(View.VISIBLE);
            separateColorLayoutTwo.setVisibility(View.VISIBLE);
            sameColorLayout.setVisibility(View.GONE);

        }
        checkPermissions();
        // Both fields are read only once here. Later changes to "p_4" are not seen until the
        // activity is created again.
        permissionGranted = preferences.getBoolean("p_4", false);
        notifyPermissionOk = preferences.getBoolean("notifyisok", false);
        notifySwitch.setChecked(preferences.getBoolean("notify", false));
        // On API 23 and later, turning notify on opens the permission dialog only when neither
        // "p_4" nor "notifyisok" is set. Otherwise, and below API 23, it stores "notify" and
        // "notifyisok" as true directly. Turning it off stores only "notify" as false and keeps
        // "notifyisok", so turning it on again skips the dialog.
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        if (!permissionGranted) {
                            // Showing the dialog stores nothing; the dialog's buttons uncheck the
                            // switch, and that stores false.
                            if (!notifyPermissionOk)
                                showPermissionDialog();
                            else {
                                preferences.edit().putBoolean("notify", true).apply();
                                notifyPermissionOk = true;
                                preferences.edit().putBoolean("notifyisok", true).apply();
                            }
                        } else {
                            preferences.edit().putBoolean("notify", true).apply();
                            notifyPermissionOk = true;
                            preferences.edit().putBoolean("notifyisok", true).apply();
                        }
                    } else {
                        preferences.edit().putBoolean("notify", true).apply();
                        notifyPermissionOk = true;
                        preferences.edit().putBoolean("notifyisok", true).apply();
                    }
                } else {
                    // Only "notify" goes false here; "notifyisok" keeps its value.
                    preferences.edit().putBoolean("notify", false).apply();
                }
            }
        });

        // The music player needs notification-listener access, which is recorded in
        // "musicplayerPer".
        musicPlayerSwitch.setChecked(preferences.getBoolean("musicplayer", false));
        musicPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Without "musicplayerPer", the switch is unchecked first, which runs this
                    // listener's off branch and stores "musicplayer" as false. Then the listener
                    // settings screen opens, and onActivityResult with 5470 decides the final
                    // state.
                    if (preferences.getBoolean("musicplayerPer", false))
                        preferences.edit().putBoolean("musicplayer", true).apply();
                    else {
                        musicPlayerSwitch.setChecked(false);
                        // The result comes back to onActivityResult with request code 5470.
                        startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 5470);
                    }

                } else {
                    preferences.edit().putBoolean("musicplayer", false).apply();
                }
            }
        });

        // The label follows the state: the 24-hour text when checked, the 12-hour text otherwise.
        // The listener below keeps it that way.
        clockFormatSwitch.setChecked(preferences.getBoolean("C24hFormat", false));
        if (clockFormatSwitch.isChecked())
            clockFormatSwitch.setText(R.string.cformat24);
        else
            clockFormatSwitch.setText(R.string.cformat12);

        clockFormatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (clockFormatSwitch.isChecked()) {
                    preferences.edit().putBoolean("C24hFormat", true).apply();
                    clockFormatSwitch.setText(R.string.cformat24);
                } else {
                    preferences.edit().putBoolean("C24hFormat", false).apply();
                    clockFormatSwitch.setText(R.string.cformat12);
                }
            }
        });

        chargingSwitch.setChecked(preferences.getBoolean("offcharging", false));
        // The label stays the same in both states.
        chargingSwitch.setText(R.string.chargingOn);
        // Off-charging and only-charging exclude each other. Checking this one unchecks
        // only-charging and stores "onlycharging" as false; the unchecking also runs the
        // only-charging listener's off branch, which stores the same false.
        chargingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chargingSwitch.isChecked()) {
                    preferences.edit().putBoolean("offcharging", true).apply();
                    if(chargingOnlySwitch.isChecked()) {
                        chargingOnlySwitch.setChecked(false);
                        preferences.edit().putBoolean("onlycharging", false).apply();
                    }
                }
                else
                    preferences.edit().putBoolean("offcharging", false).apply();
            }
        });

        // Anti-burn and anti-burn color both default to on; each stores its own key directly.
        antiburnSwitch.setChecked(preferences.getBoolean("antiburn", true));
        antiburnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    preferences.edit().putBoolean("antiburn", true).apply();
                else
                    preferences.edit().putBoolean("antiburn", false).apply();
            }
        });

        // Edge lighting defaults to on and edge mix to off.
        edgeSwitch.setChecked(preferences.getBoolean("edgeWork", true));
        edgeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    preferences.edit().putBoolean("edgeWork", true).apply();
                else
                    preferences.edit().putBoolean("edgeWork", false).apply();
            }
        });

        edgeMixSwitch.setChecked(preferences.getBoolean("edgeWorkMix", false));
        edgeMixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    preferences.edit().putBoolean("edgeWorkMix", true).apply();
                else
                    preferences.edit().putBoolean("edgeWorkMix", false).apply();
            }
        });

        antiburnColorSwitch.setChecked(preferences.getBoolean("antiburn_color", true));
        antiburnColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    preferences.edit().putBoolean("antiburn_color", true).apply();
                else
                    preferences.edit().putBoolean("antiburn_color", false).apply();
            }
        });

        // Turning it on hands over to confirmUntouchable, which may decline and uncheck it again.
        // Turning it off stores false.
        untouchableSwitch.setChecked(preferences.getBoolean("untouchable", false));
        untouchableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    confirmUntouchable();
                else
                    preferences.edit().putBoolean("untouchable", false).apply();
            }
        });

        // Hard press and untouchable exclude each other: turning hard press on unchecks
        // untouchable, whose listener stores "untouchable" as false.
        hardPressSwitch.setChecked(preferences.getBoolean("hardpress", false));
        hardPressSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.edit().putBoolean("hardpress", true).apply();
                    if (untouchableSwitch.isChecked())
                        untouchableSwitch.setChecked(false);
                }
                else
                    preferences.edit().putBoolean("hardpress", false).apply();
            }
        });

        // Double-tap unlock defaults to on and excludes untouchable in the same way hard press
        // does.
        dtUnlockSwitch.setChecked(preferences.getBoolean("dtUnlock", true));
        dtUnlockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (dtUnlockSwitch.isChecked()){
                    preferences.edit().putBoolean("dtUnlock", true).apply();
                    if (untouchableSwitch.isChecked())
                        untouchableSwitch.setChecked(false);
                }
                else
                    preferences.edit().putBoolean("dtUnlock", false).apply();
            }
        });

        // bootWork defaults to on.
        bootWorkSwitch.setChecked(preferences.getBoolean("bootWork", true));
        bootWorkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bootWorkSwitch.isChecked())
                    preferences.edit().putBoolean("bootWork", true).apply();
                else
                    preferences.edit().putBoolean("bootWork", false).apply();
            }
        });

        chargingOnlySwitch.setChecked(preferences.getBoolean("onlycharging", false));
        // Mirror of the off-charging listener: checking only-charging clears off-charging and
        // stores "offcharging" as false.
        chargingOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    preferences.edit().putBoolean("onlycharging", true).apply();
                    if(chargingSwitch.isChecked()) {
                        chargingSwitch.setChecked(false);
                        preferences.edit().putBoolean("offcharging", false).apply();
                    }
                }
                else
                    preferences.edit().putBoolean("onlycharging", false).apply();
            }
        });

        // The label reuses the anti-burn interval unit string. Example: a stored 5 shows "5"
        // followed by a space and that unit.
        edgeRepeatSeekBar.setProgress(preferences.getInt("edgeRepeatTime", 5));
        edgeRepeatText.setText(String.valueOf(preferences.getInt("edgeRepeatTime", 5)+" "+ getResources().getString(R.string.antiburn_interal_2)));

        edgeRepeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                // onProgressChanged fires for each step while the bar is dragged, so the
                // preference is written on every step, not only on release.
                edgeRepeatText.setText(String.valueOf(progress + " " + getResources().getString(R.string.antiburn_interal_2)));
                preferences.edit().putInt("edgeRepeatTime", progress).apply();
            }

            // The touch start and stop callbacks are empty here and in the other bars; storing
            // happens only in onProgressChanged.
            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {

            }
        });

        // Edge size defaults to 15, and the progress is stored as shown, with no scaling.
        edgeSizeSeekBar.setProgress(preferences.getInt("edgeSize", 15));
        edgeSizeText.setText(String.valueOf(preferences.getInt("edgeSize", 15)));

        edgeSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                edgeSizeText.setText(String.valueOf(progress));
                preferences.edit().putInt("edgeSize", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {

            }
        });

        // Stored in milliseconds and shown in seconds. Example: the default 3000 sets progress 3,
        // and moving the bar to 5 stores 5000. A stored 3500 would show as 3, because integer
        // division drops the remainder.
        edgeAnimSeekBar.setProgress(preferences.getInt("edgeAnimationTime", 3000) / 1000);
        edgeAnimText.setText(String.valueOf(preferences.getInt("edgeAnimationTime", 3000) / 1000 + " " + getResources().getString(R.string.edge_anim_duration)));

        edgeAnimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                edgeAnimText.setText(String.valueOf(progress +" "+getResources().getString(R.string.edge_anim_duration)));

                // Multiplied back by 1000, so any value stored from this bar is a whole number of
                // seconds.
                preferences.edit().putInt("edgeAnimationTime", progress * 1000).apply();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {

            }
        });

        // The anti-burn interval defaults to 10 and is stored as the raw progress.
        antiburnSeekBar.setProgress(preferences.getInt("antiburn_interval", 10));
        antiburnText.setText(String.valueOf(preferences.getInt("antiburn_interval", 10) + " " + getResources().getString(R.string.antiburn_interal_2)));

        antiburnSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean b) {
                antiburnText.setText(String.valueOf(progress + " " + getResources().getString(R.string.antiburn_interal_2)));
                preferences.edit().putInt("antiburn_interval", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {

            }
        });

        // Brightness is shown with "%" in front, for example "%30" for the default 30.
        brightnessSeekBar.setProgress(preferences.getInt("brightness", 30));
        brightnessText.setText("%" + preferences.getInt("brightness", 30));

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessText.setText("%" + progress);
                preferences.edit().putInt("brightness", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Text sizes: date defaults to 25, clock to 100 and user text to 24. onResume reloads the
        // same three keys.
        dateSizeSeekBar.setProgress(preferences.getInt("selectedDateTextSize", 25));
        dateSizeText.setText(String.valueOf(preferences.getInt("selectedDateTextSize", 25)));

        dateSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dateSizeText.setText(String.valueOf(progress));
                preferences.edit().putInt("selectedDateTextSize", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        clockSizeSeekBar.setProgress(preferences.getInt("selectedClockTextSize", 100));
        clockSizeText.setText(String.valueOf(preferences.getInt("selectedClockTextSize", 100)));

        clockSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                clockSizeText.setText(String.valueOf(progress));
                preferences.edit().putInt("selectedClockTextSize", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        myTextSizeSeekBar.setProgress(preferences.getInt("selectedMyTextSize", 24));
        myTextSizeText.setText(String.valueOf(preferences.getInt("selectedMyTextSize", 24)));

        myTextSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                myTextSizeText.setText(String.valueOf(progress));
                preferences.edit().putInt("selectedMyTextSize", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Battery level defaults to 0, shown as "%0".
        batteryLevelSeekBar.setProgress(preferences.getInt("closeBatteryLvl", 0));
        batteryLevelText.setText("%" + preferences.getInt("closeBatteryLvl", 0));

        batteryLevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                batteryLevelText.setText("%" + progress);
                preferences.edit().putInt("closeBatteryLvl", progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Attached after the initial layout setup above, so only user changes store "isSameColor".
        sameColorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sameColorSwitch.isChecked()) {
                    separateColorLayoutOne.setVisibility(View.GONE);
                    separateColorLayoutTwo.setVisibility(View.GONE);
                    sameColorLayout.setVisibility(View.VISIBLE);
                    preferences.edit().putBoolean("isSameColor", true).apply();
                } else {
                    separateColorLayoutOne.setVisibility(View.VISIBLE);
                    separateColorLayoutTwo.setVisibility(View.VISIBLE);
                    sameColorLayout.setVisibility(View.GONE);
                    preferences.edit().putBoolean("isSameColor", false).apply();
                }
            }
        });

        allColorText = (TextView) findViewById(R.id.meSettings_tv_2);
        allColorPreview = (ImageView) findViewById(R.id.meSettings_imgv_1);
        dateText = (TextView) findViewById(R.id.meSettings_tv_6);
        datePreview = (ImageView) findViewById(R.id.meSettings_imgv_3);
        clockText = (TextView) findViewById(R.id.meSettings_tv_4);
        clockPreview = (ImageView) findViewById(R.id.meSettings_imgv_2);
        // The sample texts use the current time. "h:mm" gives the clock text, for example "9:05",
        // and " d MMMM EEEE" gives the date text with a leading space.
        long todayMillis = System.currentTimeMillis();

        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat(" d MMMM EEEE", Locale.getDefault());
        String dateString = dateFormat.format(todayMillis);
        String dayString = dayFormat.format(todayMillis);

        // The combined sample is the time string followed by the date string; the date string's
        // leading space separates them.
        allColorText.setText(dateString + dayString);
        clockText.setText(dateString);
        dateText.setText(dayString);
        // Each color sample and its swatch read the same key, with white as default.
        allColorText.setTextColor(preferences.getInt("allColor", Color.WHITE));
        allColorPreview.setBackgroundColor(preferences.getInt("allColor", Color.WHITE));
        clockText.setTextColor(preferences.getInt("clockColor", Color.WHITE));
        clockPreview.setBackgroundColor(preferences.getInt("clockColor", Color.WHITE));
        myTextView.setTextColor(preferences.getInt("myTextColor", Color.WHITE));
        myTextPreview.setBackgroundColor(preferences.getInt("myTextColor", Color.WHITE));
        batteryText.setTextColor(preferences.getInt("myBatteryTextColor", Color.WHITE));
        batteryColorPreview.setBackgroundColor(preferences.getInt("myBatteryTextColor", Color.WHITE));
        dateText.setTextColor(preferences.getInt("dateColor", Color.WHITE));
        datePreview.setBackgroundColor(preferences.getInt("dateColor", Color.WHITE));
        frequencySummary = "";
        frequencyNames = getResources().getStringArray(R.array.set_play);
        // The prefix string replaces the empty start set above; the stored frequency's name is
        // appended below.
        frequencySummary = getResources().getString(R.string.prefs_freq_summ);
        customFontNames = getResources().getStringArray(R.array.customFonts);
        gifSizeNames = getResources().getStringArray(R.array.gifsize);
        updateFontLabel();

        frequencyValue = 0;
        frequencyIndex = 0;
        // Stored values -1, 1, 20, 30, 60, 300, 600, 900, 1200 and 9999 map to names 0 to 9.
        // Example: the default 300 appends frequencyNames[5].
        frequencyValue = preferences.getInt("frequency", 300);
        if (frequencyValue == -1) {
            frequencySummary = frequencySummary + frequencyNames[0];
        } else if (frequencyValue == 1) {
            frequencySummary = frequencySummary + frequencyNames[1];
        } else if (frequencyValue == 20) {
            frequencySummary = frequencySummary + frequencyNames[2];
        } else if (frequencyValue == 30) {
            frequencySummary = frequencySummary + frequencyNames[3];
        } else if (frequencyValue == 60) {
            frequencySummary = frequencySummary + frequencyNames[4];
        } else if (frequencyValue == 300) {
            frequencySummary = frequencySummary + frequencyNames[5];
        } else if (frequencyValue == 600) {
            frequencySummary = frequencySummary + frequencyNames[6];
        } else if (frequencyValue == 900) {
            frequencySummary = frequencySummary + frequencyNames[7];
        } else if (frequencyValue == 1200) {
            frequencySummary = frequencySummary + frequencyNames[8];
        } else if (frequencyValue == 9999) {
            frequencySummary = frequencySummary + frequencyNames[9];
        } else {
            frequencySummary = frequencySummary + frequencyNames[1];
        }
        frequencyText.setText(frequencySummary);

        gifSizeIndex = 0;
        // Stored size 1 maps to row 0 and size 2 to row 1. Any other value, including 3, maps to
        // row 2.
        int selectedSize = preferences.getInt("selectedSize", 1);
        if (selectedSize == 1) {
            gifSizeText.setText(gifSizeNames[0]);
            gifSizeIndex = 0;
        } else if (selectedSize == 2) {
            gifSizeText.setText(gifSizeNames[1]);
            gifSizeIndex = 1;
        } else {
            gifSizeText.setText(gifSizeNames[2]);
            gifSizeIndex = 2;
        }

        customFontsLayout = (LinearLayout) findViewById(R.id.meSettings_cfonts);
        customFontsLabel = (TextView) findViewById(R.id.meSettings_cfonts_1);

        // When this checkSelfPermission call returns nonzero, the custom-font row and its two labels are
        // disabled.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
            customFontsLayout.setEnabled(false);
            customFontText.setEnabled(false);
            customFontsLabel.setEnabled(false);
        }

        // Loaded last. The social, gradient mode and gradient target dialogs read these arrays, so
        // they can only be opened correctly once onCreate has finished.
        loadSocials();
        loadGradientModes();
        loadGradientTargets();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters preferenceListener and drops pending handler work, so nothing that was
        // posted runs after the activity is gone.
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops a CustomFonts launch that setCustomFontsNew posted but that has not run before the
        // screen goes to the background.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Text sizes and the font label are reloaded when the screen comes back. The seek bar
        // listeners are attached by now, so a progress change made here also goes through
        // onProgressChanged and writes the value back.
        dateSizeSeekBar.setProgress(preferences.getInt("selectedDateTextSize", 25));
        dateSizeText.setText(String.valueOf(preferences.getInt("selectedDateTextSize", 25)));

        clockSizeSeekBar.setProgress(preferences.getInt("selectedClockTextSize", 100));
        clockSizeText.setText(String.valueOf(preferences.getInt("selectedClockTextSize", 100)));

        myTextSizeSeekBar.setProgress(preferences.getInt("selectedMyTextSize", 20));
        myTextSizeText.setText(String.valueOf(preferences.getInt("selectedMyTextSize", 20)));

        // Reads "myFont", "isCustomFont" and "customFontId" again, so choices stored while the
        // screen was away show up in both labels.
        updateFontLabel();

    }

    /**
     * Without notification-listener access, opens the system settings screen with 5471 and lets
     * onActivityResult show the list after the user returns. With access, shows the same list as
     * showSocialDialog, with the same item-to-key mapping and socialChecked updates.
     */
    public void selectSocialNetwork (View v) {
        if (!isNotificationListenerEnabled ()) {
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 5471);
        }
        else {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getResources().getString(R.string.selectNetwork));
            dialog.setMultiChoiceItems(socialNames, socialChecked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {

                    if (item == 0) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_facebook", true).apply();
                        else
                            preferences.edit().putBoolean("s_facebook", false).apply();
                        socialChecked[0] = isChecked;
                    }
                    else if (item == 1) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_whatsapp", true).apply();
                        else
                            preferences.edit().putBoolean("s_whatsapp", false).apply();
                        socialChecked[1] = isChecked;
                    }
                    else if (item == 2) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_twitter", true).apply();
                        else
                            preferences.edit().putBoolean("s_twitter", false).apply();
                        socialChecked[2] = isChecked;
                    }
                    else if (item == 3) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_instagram", true).apply();
                        else
                            preferences.edit().putBoolean("s_instagram", false).apply();
                        socialChecked[3] = isChecked;
                    }
                    else if (item == 4) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_gooleplus", true).apply();
                        else
                            preferences.edit().putBoolean("s_gooleplus", false).apply();
                        socialChecked[4] = isChecked;
                    }
                    else if (item == 5) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_youtube", true).apply();
                        else
                            preferences.edit().putBoolean("s_youtube", false).apply();
                        socialChecked[5] = isChecked;
                    }
                    else if (item == 6) {
                        if (isChecked)
                            preferences.edit().putBoolean("s_snapchat", true).apply();
                        else
                            preferences.edit().putBoolean("s_snapchat", false).apply();
                        socialChecked[6] = isChecked;
                    }
                    else if (item == 7){
                        if (isChecked)
                            preferences.edit().putBoolean("s_others", true).apply();
                        else
                            preferences.edit().putBoolean("s_others", false).apply();
                        socialChecked[7] = isChecked;
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.ok, null);
            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Single-choice dialog of ten battery icons, stored as "selectedBatteryIcon" from 1 to 10,
     * with 1 as default.
     */
    public void setBatteryIcon(View v) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_battery, new FrameLayout(this));
        RadioButton radio1 = view.findViewById(R.id.radiob_1);
        RadioButton radio2 = view.findViewById(R.id.radiob_2);
        RadioButton radio3 = view.findViewById(R.id.radiob_3);
        RadioButton radio4 = view.findViewById(R.id.radiob_4);
        RadioButton radio5 = view.findViewById(R.id.radiob_5);
        RadioButton radio6 = view.findViewById(R.id.radiob_6);
        RadioButton radio7 = view.findViewById(R.id.radiob_7);
        RadioButton radio8 = view.findViewById(R.id.radiob_8);
        RadioButton radio9 = view.findViewById(R.id.radiob_9);
        RadioButton radio10 = view.findViewById(R.id.radiob_10);
        int selectedIcon = preferences.getInt("selectedBatteryIcon", 1);
        // Preselection runs before the group listener is attached, so it neither stores nor closes
        // the dialog. A stored value outside 1 to 10 leaves no button checked.
        if (selectedIcon == 1)
            radio1.setChecked(true);
        else if (selectedIcon == 2)
            radio2.setChecked(true);
        else if (selectedIcon == 3)
            radio3.setChecked(true);
        else if (selectedIcon == 4)
            radio4.setChecked(true);
        else if (selectedIcon == 5)
            radio5.setChecked(true);
        else if (selectedIcon == 6)
            radio6.setChecked(true);
        else if (selectedIcon == 7)
            radio7.setChecked(true);
        else if (selectedIcon == 8)
            radio8.setChecked(true);
        else if (selectedIcon == 9)
            radio9.setChecked(true);
        else if (selectedIcon == 10)
            radio10.setChecked(true);
        builderSingle.setView(view);
        builderSingle.setTitle(getResources().getString(R.string.battery_icons));
        builderSingle.setNegativeButton(android.R.string.cancel, null);
        builderSingle.setCancelable(true);
        final AlertDialog alertdialog = builderSingle.create();
        alertdialog.setCanceledOnTouchOutside(true);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup_battery);
        // A tap stores the icon number and closes the dialog at once; only Cancel is offered as a
        // button. An id that is not recognised stores 1.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radiob_1) {
                    preferences.edit().putInt("selectedBatteryIcon", 1).apply();
                } else if (checkedId == R.id.radiob_2) {
                    preferences.edit().putInt("selectedBatteryIcon", 2).apply();
                } else if (checkedId == R.id.radiob_3) {
                    preferences.edit().putInt("selectedBatteryIcon", 3).apply();
                } else if (checkedId == R.id.radiob_4) {
                    preferences.edit().putInt("selectedBatteryIcon", 4).apply();
                } else if (checkedId == R.id.radiob_5) {
                    preferences.edit().putInt("selectedBatteryIcon", 5).apply();
                } else if (checkedId == R.id.radiob_6) {
                    preferences.edit().putInt("selectedBatteryIcon", 6).apply();
                } else if (checkedId == R.id.radiob_7) {
                    preferences.edit().putInt("selectedBatteryIcon", 7).apply();
                } else if (checkedId == R.id.radiob_8) {
                    preferences.edit().putInt("selectedBatteryIcon", 8).apply();
                } else if (checkedId == R.id.radiob_9) {
                    preferences.edit().putInt("selectedBatteryIcon", 9).apply();
                } else if (checkedId == R.id.radiob_10) {
                    preferences.edit().putInt("selectedBatteryIcon", 10).apply();
                } else
                    preferences.edit().putInt("selectedBatteryIcon", 1).apply();
                // Dismissed after the store, using the dialog captured as final above.
                alertdialog.dismiss();
            }

        });
        alertdialog.show();
    }

    /**
     * Launches CustomFonts through the handler instead of directly. onPause and onDestroy cancel a
     * launch that is still waiting in the queue.
     */
    public void setCustomFontsNew(View v) {
        handler.post(new Runnable() {
            public void run() {
                Intent intent = new Intent(getApplication(), CustomFonts.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Dialog of 55 asset fonts; each radio button is labelled from customFontNames and drawn in
     * its own typeface. The stored "myFont" path preselects a button before the listener is
     * attached, so opening the dialog stores nothing. Picking a button stores its path, clears the
     * uploaded-font flags, refreshes both labels through updateFontLabel and closes the dialog.
     */
    public void setFonts(View v) {
        // Reloaded on each opening; onCreate has already loaded the same array.
        customFontNames = getResources().getStringArray(R.array.customFonts);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_fonts, new FrameLayout(this));
        builderSingle.setView(view);
        RadioButton radio1 = view.findViewById(R.id.radio_1);
        radio1.setText(customFontNames[0]);
        // Radio n uses the asset path that updateFontLabel maps to customFontNames[n-1]. A path
        // change has to be made here, in updateFontLabel and in the click handler below.
        radio1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/01. I am not .ttf"));
        RadioButton radio2 = view.findViewById(R.id.radio_2);
        radio2.setText(customFontNames[1]);
        radio2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/02. In danger,.ttf"));
        RadioButton radio3 = view.findViewById(R.id.radio_3);
        radio3.setText(customFontNames[2]);
        radio3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/03. Skyler..ttf"));
        RadioButton radio4 = view.findViewById(R.id.radio_4);
        radio4.setText(customFontNames[3]);
        radio4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/04. I am the.ttf"));
        RadioButton radio5 = view.findViewById(R.id.radio_5);
        radio5.setText(customFontNames[4]);
        radio5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/05. Danger..ttf"));
        RadioButton radio6 = view.findViewById(R.id.radio_6);
        radio6.setText(customFontNames[5]);
        radio6.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/06. A guy opens.ttf"));
        RadioButton radio7 = view.findViewById(R.id.radio_7);
        radio7.setText(customFontNames[6]);
        radio7.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/07. His door and.ttf"));
        RadioButton radio8 = view.findViewById(R.id.radio_8);
        radio8.setText(customFontNames[7]);
        radio8.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/08. Gets shot.ttf"));
        RadioButton radio9 = view.findViewById(R.id.radio_9);
        radio9.setText(customFontNames[8]);
        radio9.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/09. And you think.ttf"));
        RadioButton radio10 = view.findViewById(R.id.radio_10);
        radio10.setText(customFontNames[9]);
        radio10.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/10. That of me.ttf"));
        RadioButton radio11 = view.findViewById(R.id.radio_11);
        radio11.setText(customFontNames[10]);
        radio11.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/11. No! I am.ttf"));
        RadioButton radio12 = view.findViewById(R.id.radio_12);
        radio12.setText(customFontNames[11]);
        radio12.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/12. The one.ttf"));
        RadioButton radio13 = view.findViewById(R.id.radio_13);
        radio13.setText(customFontNames[12]);
        radio13.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/13. Who .ttf"));
        RadioButton radio14 = view.findViewById(R.id.radio_14);
        radio14.setText(customFontNames[13]);
        radio14.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/14. Knocks!.ttf"));
        RadioButton radio15 = view.findViewById(R.id.radio_15);
        radio15.setText(customFontNames[14]);
        radio15.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/15. W.W.otf"));
        RadioButton radio16 = view.findViewById(R.id.radio_16);
        radio16.setText(customFontNames[15]);
        radio16.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/16. Caveman.ttf"));
        RadioButton radio17 = view.findViewById(R.id.radio_17);
        radio17.setText(customFontNames[16]);
        radio17.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/17. Wiggle.ttf"));
        RadioButton radio18 = view.findViewById(R.id.radio_18);
        radio18.setText(customFontNames[17]);
        radio18.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/18. Bernier.ttf"));
        RadioButton radio19 = view.findViewById(R.id.radio_19);
        radio19.setText(customFontNames[18]);
        radio19.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/19. Hater.ttf"));
        RadioButton radio20 = view.findViewById(R.id.radio_20);
        radio20.setText(customFontNames[19]);
        radio20.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/20. Homestead.ttf"));
        RadioButton radio21 = view.findViewById(R.id.radio_21);
        radio21.setText(customFontNames[20]);
        radio21.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/21. Long Shot.ttf"));
        RadioButton radio22 = view.findViewById(R.id.radio_22);
        radio22.setText(customFontNames[21]);
        radio22.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/22. Metro.ttf"));
        RadioButton radio23 = view.findViewById(R.id.radio_23);
        radio23.setText(customFontNames[22]);
        radio23.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/23. Paralines.ttf"));
        RadioButton radio24 = view.findViewById(R.id.radio_24);
        radio24.setText(customFontNames[23]);
        radio24.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/24. Phage Rough.ttf"));
        RadioButton radio25 = view.findViewById(R.id.radio_25);
        radio25.setText(customFontNames[24]);
        radio25.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/25. PopCap.ttf"));
        RadioButton radio26 = view.findViewById(R.id.radio_26);
        radio26.setText(customFontNames[25]);
        radio26.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/26. Quirko.ttf"));
        RadioButton radio27 = view.findViewById(R.id.radio_27);
        radio27.setText(customFontNames[26]);
        radio27.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/27. Moabhoers.ttf"));
        RadioButton radio28 = view.findViewById(R.id.radio_28);
        radio28.setText(customFontNames[27]);
        radio28.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/28. Syabab.ttf"));
        RadioButton radio29 = view.findViewById(R.id.radio_29);
        radio29.setText(customFontNames[28]);
        radio29.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/29. Timber.ttf"));
        RadioButton radio30 = view.findViewById(R.id.radio_30);
        radio30.setText(customFontNames[29]);
        radio30.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/30. Plume.ttf"));
        RadioButton radio31 = view.findViewById(R.id.radio_31);
        radio31.setText(customFontNames[30]);
        radio31.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/31. Kilauea.ttf"));
        RadioButton radio32 = view.findViewById(R.id.radio_32);
        radio32.setText(customFontNames[31]);
        radio32.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/32. Electroharmonix.ttf"));
        RadioButton radio33 = view.findViewById(R.id.radio_33);
        radio33.setText(customFontNames[32]);
        radio33.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/33. Anodyne.ttf"));
        RadioButton radio34 = view.findViewById(R.id.radio_34);
        radio34.setText(customFontNames[33]);
        radio34.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/34. Bearhand.ttf"));
        RadioButton radio35 = view.findViewById(R.id.radio_35);
        radio35.setText(customFontNames[34]);
        radio35.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/35. Bourton.ttf"));
        RadioButton radio36 = view.findViewById(R.id.radio_36);
        radio36.setText(customFontNames[35]);
        radio36.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/36. Ghosttown.ttf"));
        RadioButton radio37 = view.findViewById(R.id.radio_37);
        radio37.setText(customFontNames[36]);
        radio37.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/37. Dacota.ttf"));
        RadioButton radio38 = view.findViewById(R.id.radio_38);
        radio38.setText(customFontNames[37]);
        radio38.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/38. Divinerazier.ttf"));
        RadioButton radio39 = view.findViewById(R.id.radio_39);
        radio39.setText(customFontNames[38]);
        radio39.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/39. Doblo.ttf"));
        RadioButton radio40 = view.findViewById(R.id.radio_40);
        radio40.setText(customFontNames[39]);
        radio40.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/40. Dreadful.ttf"));
        RadioButton radio41 = view.findViewById(R.id.radio_41);
        radio41.setText(customFontNames[40]);
        radio41.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/41. Diadema.ttf"));
        RadioButton radio42 = view.findViewById(R.id.radio_42);
        radio42.setText(customFontNames[41]);
        radio42.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/42. Handters.ttf"));
        RadioButton radio43 = view.findViewById(R.id.radio_43);
        radio43.setText(customFontNames[42]);
        radio43.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/43. Pandora.ttf"));
        RadioButton radio44 = view.findViewById(R.id.radio_44);
        radio44.setText(customFontNames[43]);
        radio44.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/44. Ico.ttf"));
        RadioButton radio45 = view.findViewById(R.id.radio_45);
        radio45.setText(customFontNames[44]);
        radio45.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/45. Insomnia.ttf"));
        RadioButton radio46 = view.findViewById(R.id.radio_46);
        radio46.setText(customFontNames[45]);
        radio46.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/46. Fenrir.ttf"));
        RadioButton radio47 = view.findViewById(R.id.radio_47);
        radio47.setText(customFontNames[46]);
        radio47.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/47. Metropolis.ttf"));
        RadioButton radio48 = view.findViewById(R.id.radio_48);
        radio48.setText(customFontNames[47]);
        radio48.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/48. Noir.ttf"));
        RadioButton radio49 = view.findViewById(R.id.radio_49);
        radio49.setText(customFontNames[48]);
        radio49.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/49. Obey.ttf"));
        RadioButton radio50 = view.findViewById(R.id.radio_50);
        radio50.setText(customFontNames[49]);
        radio50.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/50. Pala.ttf"));
        RadioButton radio51 = view.findViewById(R.id.radio_51);
        radio51.setText(customFontNames[50]);
        radio51.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/51. Decurion.ttf"));
        RadioButton radio52 = view.findViewById(R.id.radio_52);
        radio52.setText(customFontNames[51]);
        radio52.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/52. Tearsa.ttf"));
        RadioButton radio53 = view.findViewById(R.id.radio_53);
        radio53.setText(customFontNames[52]);
        radio53.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/53. Freakycircus.ttf"));
        RadioButton radio54 = view.findViewById(R.id.radio_54);
        radio54.setText(customFontNames[53]);
        radio54.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/54. Tokyosam.ttf"));
        RadioButton radio55 = view.findViewById(R.id.radio_55);
        radio55.setText(customFontNames[54]);
        radio55.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/55. Varisty.ttf"));
        // A stored "0" (uploaded font in use) or an unknown path matches no branch and leaves
        // every button unchecked.
        String Font = preferences.getString("myFont", "fonts/01. I am not .ttf");

        if (Font.equals("fonts/01. I am not .ttf")) {
            radio1.setChecked(true);
        }
        else if (Font.equals("fonts/02. In danger,.ttf")) {
            radio2.setChecked(true);
        }
        else if (Font.equals("fonts/03. Skyler..ttf")) {
            radio3.setChecked(true);
        }
        else if (Font.equals("fonts/04. I am the.ttf")) {
            radio4.setChecked(true);
        }
        else if (Font.equals("fonts/05. Danger..ttf")) {
            radio5.setChecked(true);
        }
        else if (Font.equals("fonts/06. A guy opens.ttf")) {
            radio6.setChecked(true);
        }
        else if (Font.equals("fonts/07. His door and.ttf")) {
            radio7.setChecked(true);
        }
        else if (Font.equals("fonts/08. Gets shot.ttf")) {
            radio8.setChecked(true);
        }
        else if (Font.equals("fonts/09. And you think.ttf")) {
            radio9.setChecked(true);
        }
        else if (Font.equals("fonts/10. That of me.ttf")) {
            radio10.setChecked(true);
        }
        else if (Font.equals("fonts/11. No! I am.ttf")) {
            radio11.setChecked(true);
        }
        else if (Font.equals("fonts/12. The one.ttf")) {
            radio12.setChecked(true);
        }
        else if (Font.equals("fonts/13. Who .ttf")) {
            radio13.setChecked(true);
        }
        else if (Font.equals("fonts/14. Knocks!.ttf")) {
            radio14.setChecked(true);
        }
        else if (Font.equals("fonts/15. W.W.otf")) {
            radio15.setChecked(true);
        }
        else if (Font.equals("fonts/16. Caveman.ttf")) {
            radio16.setChecked(true);
        }
        else if (Font.equals("fonts/17. Wiggle.ttf")) {
            radio17.setChecked(true);
        }
        else if (Font.equals("fonts/18. Bernier.ttf")) {
            radio18.setChecked(true);
        }
        else if (Font.equals("fonts/19. Hater.ttf")) {
            radio19.setChecked(true);
        }
        else if (Font.equals("fonts/20. Homestead.ttf")) {
            radio20.setChecked(true);
        }
        else if (Font.equals("fonts/21. Long Shot.ttf")) {
            radio21.setChecked(true);
        }
        else if (Font.equals("fonts/22. Metro.ttf")) {
            radio22.setChecked(true);
        }
        else if (Font.equals("fonts/23. Paralines.ttf")) {
            radio23.setChecked(true);
        }
        else if (Font.equals("fonts/24. Phage Rough.ttf")) {
            radio24.setChecked(true);
        }
        else if (Font.equals("fonts/25. PopCap.ttf")) {
            radio25.setChecked(true);
        }
        else if (Font.equals("fonts/26. Quirko.ttf")) {
            radio26.setChecked(true);
        }
        else if (Font.equals("fonts/27. Moabhoers.ttf")) {
            radio27.setChecked(true);
        }
        else if (Font.equals("fonts/28. Syabab.ttf")) {
            radio28.setChecked(true);
        }
        else if (Font.equals("fonts/29. Timber.ttf")) {
            radio29.setChecked(true);
        }
        else if (Font.equals("fonts/30. Plume.ttf")) {
            radio30.setChecked(true);
        }
        else if (Font.equals("fonts/31. Kilauea.ttf")) {
            radio31.setChecked(true);
        }
        else if (Font.equals("fonts/32. Electroharmonix.ttf")) {
            radio32.setChecked(true);
        }
        else if (Font.equals("fonts/33. Anodyne.ttf")) {
            radio33.setChecked(true);
        }
        else if (Font.equals("fonts/34. Bearhand.ttf")) {
            radio34.setChecked(true);
        }
        else if (Font.equals("fonts/35. Bourton.ttf")) {
            radio35.setChecked(true);
        }
        else if (Font.equals("fonts/36. Ghosttown.ttf")) {
            radio36.setChecked(true);
        }
        else if (Font.equals("fonts/37. Dacota.ttf")) {
            radio37.setChecked(true);
        }
        else if (Font.equals("fonts/38. Divinerazier.ttf")) {
            radio38.setChecked(true);
        }
        else if (Font.equals("fonts/39. Doblo.ttf")) {
            radio39.setChecked(true);
        }
        else if (Font.equals("fonts/40. Dreadful.ttf")) {
            radio40.setChecked(true);
        }
        else if (Font.equals("fonts/41. Diadema.ttf")) {
            radio41.setChecked(true);
        }
        else if (Font.equals("fonts/42. Handters.ttf")) {
            radio42.setChecked(true);
        }
        else if (Font.equals("fonts/43. Pandora.ttf")) {
            radio43.setChecked(true);
        }
        else if (Font.equals("fonts/44. Ico.ttf")) {
            radio44.setChecked(true);
        }
        else if (Font.equals("fonts/45. Insomnia.ttf")) {
            radio45.setChecked(true);
        }
        else if (Font.equals("fonts/46. Fenrir.ttf")) {
            radio46.setChecked(true);
        }
        else if (Font.equals("fonts/47. Metropolis.ttf")) {
            radio47.setChecked(true);
        }
        else if (Font.equals("fonts/48. Noir.ttf")) {
            radio48.setChecked(true);
        }
        else if (Font.equals("fonts/49. Obey.ttf")) {
            radio49.setChecked(true);
        }
        else if (Font.equals("fonts/50. Pala.ttf")) {
            radio50.setChecked(true);
        }
        else if (Font.equals("fonts/51. Decurion.ttf")) {
            radio51.setChecked(true);
        }
        else if (Font.equals("fonts/52. Tearsa.ttf")) {
            radio52.setChecked(true);
        }
        else if (Font.equals("fonts/53. Freakycircus.ttf")) {
            radio53.setChecked(true);
        }
        else if (Font.equals("fonts/54. Tokyosam.ttf")) {
            radio54.setChecked(true);
        }
        else if (Font.equals("fonts/55. Varisty.ttf")) {
            radio55.setChecked(true);
        }
        builderSingle.setTitle(getResources().getString(R.string.prefs_fonts));
        builderSingle.setNegativeButton(android.R.string.cancel, null);
        builderSingle.setCancelable(true);
        final AlertDialog alertdialog = builderSingle.create();
        alertdialog.setCanceledOnTouchOutside(true);
        RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radio_n stores the nth asset path and shows customFontNames[n-1] at once, before
                // updateFontLabel runs.
                if (checkedId == R.id.radio_1) {
                    fontText.setText(customFontNames[0]);
                    preferences.edit().putString("myFont", "fonts/01. I am not .ttf").apply();
                } else if (checkedId == R.id.radio_2) {
                    fontText.setText(customFontNames[1]);
                    preferences.edit().putString("myFont", "fonts/02. In danger,.ttf").apply();
                } else if (checkedId == R.id.radio_3) {
                    fontText.setText(customFontNames[2]);
                    preferences.edit().putString("myFont", "fonts/03. Skyler..ttf").apply();
                } else if (checkedId == R.id.radio_4) {
                    fontText.setText(customFontNames[3]);
                    preferences.edit().putString("myFont", "fonts/04. I am the.ttf").apply();
                } else if (checkedId == R.id.radio_5) {
                    fontText.setText(customFontNames[4]);
                    preferences.edit().putString("myFont", "fonts/05. Danger..ttf").apply();
                } else if (checkedId == R.id.radio_6) {
                    fontText.setText(customFontNames[5]);
                    preferences.edit().putString("myFont", "fonts/06. A guy opens.ttf").apply();
                } else if (checkedId == R.id.radio_7) {
                    fontText.setText(customFontNames[6]);
                    preferences.edit().putString("myFont", "fonts/07. His door and.ttf").apply();
                } else if (checkedId == R.id.radio_8) {
                    fontText.setText(customFontNames[7]);
                    preferences.edit().putString("myFont", "fonts/08. Gets shot.ttf").apply();
                } else if (checkedId == R.id.radio_9) {
                    fontText.setText(customFontNames[8]);
                    preferences.edit().putString("myFont", "fonts/09. And you think.ttf").apply();
                } else if (checkedId == R.id.radio_10) {
                    fontText.setText(customFontNames[9]);
                    preferences.edit().putString("myFont", "fonts/10. That of me.ttf").apply();
                } else if (checkedId == R.id.radio_11) {
                    fontText.setText(customFontNames[10]);
                    preferences.edit().putString("myFont", "fonts/11. No! I am.ttf").apply();
                } else if (checkedId == R.id.radio_12) {
                    fontText.setText(customFontNames[11]);
                    preferences.edit().putString("myFont", "fonts/12. The one.ttf").apply();
                } else if (checkedId == R.id.radio_13) {
                    fontText.setText(customFontNames[12]);
                    preferences.edit().putString("myFont", "fonts/13. Who .ttf").apply();
                } else if (checkedId == R.id.radio_14) {
                    fontText.setText(customFontNames[13]);
                    preferences.edit().putString("myFont", "fonts/14. Knocks!.ttf").apply();
                } else if (checkedId == R.id.radio_15) {
                    fontText.setText(customFontNames[14]);
                    preferences.edit().putString("myFont", "fonts/15. W.W.otf").apply();
                } else if (checkedId == R.id.radio_16) {
                    fontText.setText(customFontNames[15]);
                    preferences.edit().putString("myFont", "fonts/16. Caveman.ttf").apply();
                } else if (checkedId == R.id.radio_17) {
                    fontText.setText(customFontNames[16]);
                    preferences.edit().putString("myFont", "fonts/17. Wiggle.ttf").apply();
                } else if (checkedId == R.id.radio_18) {
                    fontText.setText(customFontNames[17]);
                    preferences.edit().putString("myFont", "fonts/18. Bernier.ttf").apply();
                } else if (checkedId == R.id.radio_19) {
                    fontText.setText(customFontNames[18]);
                    preferences.edit().putString("myFont", "fonts/19. Hater.ttf").apply();
                } else if (checkedId == R.id.radio_20) {
                    fontText.setText(customFontNames[19]);
                    preferences.edit().putString("myFont", "fonts/20. Homestead.ttf").apply();
                } else if (checkedId == R.id.radio_21) {
                    fontText.setText(customFontNames[20]);
                    preferences.edit().putString("myFont", "fonts/21. Long Shot.ttf").apply();
                } else if (checkedId == R.id.radio_22) {
                    fontText.setText(customFontNames[21]);
                    preferences.edit().putString("myFont", "fonts/22. Metro.ttf").apply();
                } else if (checkedId == R.id.radio_23) {
                    fontText.setText(customFontNames[22]);
                    preferences.edit().putString("myFont", "fonts/23. Paralines.ttf").apply();
                } else if (checkedId == R.id.radio_24) {
                    fontText.setText(customFontNames[23]);
                    preferences.edit().putString("myFont", "fonts/24. Phage Rough.ttf").apply();
                } else if (checkedId == R.id.radio_25) {
                    fontText.setText(customFontNames[24]);
                    preferences.edit().putString("myFont", "fonts/25. PopCap.ttf").apply();
                } else if (checkedId == R.id.radio_26) {
                    fontText.setText(customFontNames[25]);
                    preferences.edit().putString("myFont", "fonts/26. Quirko.ttf").apply();
                } else if (checkedId == R.id.radio_27) {
                    fontText.setText(customFontNames[26]);
                    preferences.edit().putString("myFont", "fonts/27. Moabhoers.ttf").apply();
                } else if (checkedId == R.id.radio_28) {
                    fontText.setText(customFontNames[27]);
                    preferences.edit().putString("myFont", "fonts/28. Syabab.ttf").apply();
                } else if (checkedId == R.id.radio_29) {
                    fontText.setText(customFontNames[28]);
                    preferences.edit().putString("myFont", "fonts/29. Timber.ttf").apply();
                } else if (checkedId == R.id.radio_30) {
                    fontText.setText(customFontNames[29]);
                    preferences.edit().putString("myFont", "fonts/30. Plume.ttf").apply();
                } else if (checkedId == R.id.radio_31) {
                    fontText.setText(customFontNames[30]);
                    preferences.edit().putString("myFont", "fonts/31. Kilauea.ttf").apply();
                } else if (checkedId == R.id.radio_32) {
                    fontText.setText(customFontNames[31]);
                    preferences.edit().putString("myFont", "fonts/32. Electroharmonix.ttf").apply();
                } else if (checkedId == R.id.radio_33) {
                    fontText.setText(customFontNames[32]);
                    preferences.edit().putString("myFont", "fonts/33. Anodyne.ttf").apply();
                } else if (checkedId == R.id.radio_34) {
                    fontText.setText(customFontNames[33]);
                    preferences.edit().putString("myFont", "fonts/34. Bearhand.ttf").apply();
                } else if (checkedId == R.id.radio_35) {
                    fontText.setText(customFontNames[34]);
                    preferences.edit().putString("myFont", "fonts/35. Bourton.ttf").apply();
                } else if (checkedId == R.id.radio_36) {
                    fontText.setText(customFontNames[35]);
                    preferences.edit().putString("myFont", "fonts/36. Ghosttown.ttf").apply();
                } else if (checkedId == R.id.radio_37) {
                    fontText.setText(customFontNames[36]);
                    preferences.edit().putString("myFont", "fonts/37. Dacota.ttf").apply();
                } else if (checkedId == R.id.radio_38) {
                    fontText.setText(customFontNames[37]);
                    preferences.edit().putString("myFont", "fonts/38. Divinerazier.ttf").apply();
                } else if (checkedId == R.id.radio_39) {
                    fontText.setText(customFontNames[38]);
                    preferences.edit().putString("myFont", "fonts/39. Doblo.ttf").apply();
                } else if (checkedId == R.id.radio_40) {
                    fontText.setText(customFontNames[39]);
                    preferences.edit().putString("myFont", "fonts/40. Dreadful.ttf").apply();
                } else if (checkedId == R.id.radio_41) {
                    fontText.setText(customFontNames[40]);
                    preferences.edit().putString("myFont", "fonts/41. Diadema.ttf").apply();
                } else if (checkedId == R.id.radio_42) {
                    fontText.setText(customFontNames[41]);
                    preferences.edit().putString("myFont", "fonts/42. Handters.ttf").apply();
                } else if (checkedId == R.id.radio_43) {
                    fontText.setText(customFontNames[42]);
                    preferences.edit().putString("myFont", "fonts/43. Pandora.ttf").apply();
                } else if (checkedId == R.id.radio_44) {
                    fontText.setText(customFontNames[43]);
                    preferences.edit().putString("myFont", "fonts/44. Ico.ttf").apply();
                } else if (checkedId == R.id.radio_45) {
                    fontText.setText(customFontNames[44]);
                    preferences.edit().putString("myFont", "fonts/45. Insomnia.ttf").apply();
                } else if (checkedId == R.id.radio_46) {
                    fontText.setText(customFontNames[45]);
                    preferences.edit().putString("myFont", "fonts/46. Fenrir.ttf").apply();
                } else if (checkedId == R.id.radio_47) {
                    fontText.setText(customFontNames[46]);
                    preferences.edit().putString("myFont", "fonts/47. Metropolis.ttf").apply();
                } else if (checkedId == R.id.radio_48) {
                    fontText.setText(customFontNames[47]);
                    preferences.edit().putString("myFont", "fonts/48. Noir.ttf").apply();
                } else if (checkedId == R.id.radio_49) {
                    fontText.setText(customFontNames[48]);
                    preferences.edit().putString("myFont", "fonts/49. Obey.ttf").apply();
                } else if (checkedId == R.id.radio_50) {
                    fontText.setText(customFontNames[49]);
                    preferences.edit().putString("myFont", "fonts/50. Pala.ttf").apply();
                } else if (checkedId == R.id.radio_51) {
                    fontText.setText(customFontNames[50]);
                    preferences.edit().putString("myFont", "fonts/51. Decurion.ttf").apply();
                } else if (checkedId == R.id.radio_52) {
                    fontText.setText(customFontNames[51]);
                    preferences.edit().putString("myFont", "fonts/52. Tearsa.ttf").apply();
                } else if (checkedId == R.id.radio_53) {
                    fontText.setText(customFontNames[52]);
                    preferences.edit().putString("myFont", "fonts/53. Freakycircus.ttf").apply();
                } else if (checkedId == R.id.radio_54) {
                    fontText.setText(customFontNames[53]);
                    preferences.edit().putString("myFont", "fonts/54. Tokyosam.ttf").apply();
                } else if (checkedId == R.id.radio_55) {
                    fontText.setText(customFontNames[54]);
                    preferences.edit().putString("myFont", "fonts/55. Varisty.ttf").apply();
                }

                // Any pick clears the uploaded-font flags, so updateFontLabel then takes its else
                // branch and shows the app-fonts text in customFontText.
                preferences.edit().putBoolean("isCustomFont", false).apply();
                preferences.edit().putString("customFontId", "0").apply();

                updateFontLabel();
                // Dismissed after updateFontLabel, so both labels are current when the dialog
                // closes.
                alertdialog.dismiss();
            }

        });
        alertdialog.show();
    }

    /**
     * Single-choice dialog for "frequency". The stored value picks the preselected row. A tap
     * stores the row's value, rebuilds the summary text and closes the dialog.
     */
    public void setFrequency(View v) {
        frequencyValue = 0;
        frequencyIndex = 0;
        // -1, 1, 20, 30, 60, 300, 600, 900, 1200 and 9999 map to rows 0 to 9. Unknown values
        // preselect row 5, the row of the default 300.
        frequencyValue = preferences.getInt("frequency", 300);
        if (frequencyValue == -1) {
            frequencyIndex = 0;
        } else if (frequencyValue == 1) {
            frequencyIndex = 1;
        } else if (frequencyValue == 20) {
            frequencyIndex = 2;
        } else if (frequencyValue == 30) {
            frequencyIndex = 3;
        } else if (frequencyValue == 60) {
            frequencyIndex = 4;
        } else if (frequencyValue == 300) {
            frequencyIndex = 5;
        } else if (frequencyValue == 600) {
            frequencyIndex = 6;
        } else if (frequencyValue == 900) {
            frequencyIndex = 7;
        } else if (frequencyValue == 1200) {
            frequencyIndex = 8;
        } else if (frequencyValue == 9999) {
            frequencyIndex = 9;
        } else {
            frequencyIndex = 5;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.prefs_freq));
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The summary is rebuilt from the prefix string on each tap, so repeated picks do
                // not stack up names.
                frequencySummary = getResources().getString(R.string.prefs_freq_summ);
                if (which == 0) {
                    preferences.edit().putInt("frequency", -1).apply();
                    frequencySummary = frequencySummary + frequencyNames[0];
                } else if (which == 1) {
                    preferences.edit().putInt("frequency", 1).apply();
                    frequencySummary = frequencySummary + frequencyNames[1];
                } else if (which == 2) {
                    preferences.edit().putInt("frequency", 20).apply();
                    frequencySummary = frequencySummary + frequencyNames[2];
                } else if (which == 3) {
                    preferences.edit().putInt("frequency", 30).apply();
                    frequencySummary = frequencySummary + frequencyNames[3];
                } else if (which == 4) {
                    preferences.edit().putInt("frequency", 60).apply();
                    frequencySummary = frequencySummary + frequencyNames[4];
                } else if (which == 5) {
                    preferences.edit().putInt("frequency", 300).apply();
                    frequencySummary = frequencySummary + frequencyNames[5];
                } else if (which == 6) {
                    preferences.edit().putInt("frequency", 600).apply();
                    frequencySummary = frequencySummary + frequencyNames[6];
                } else if (which == 7) {
                    preferences.edit().putInt("frequency", 900).apply();
                    frequencySummary = frequencySummary + frequencyNames[7];
                } else if (which == 8) {
                    preferences.edit().putInt("frequency", 1200).apply();
                    frequencySummary = frequencySummary + frequencyNames[8];
                } else if (which == 9) {
                    preferences.edit().putInt("frequency", 9999).apply();
                    frequencySummary = frequencySummary + frequencyNames[9];
                } else {
                    preferences.edit().putInt("frequency", 300).apply();
                    frequencySummary = frequencySummary + frequencyNames[5];
                }
                // While AppSettings.customGifSelected is true, the 20 and 30 choices are refused when
                // AppSettings.gifDuration is larger than the chosen number. Frequency then falls back
                // to 300 with a warning toast. Example: gifDuration 25 with choice 20 stores 300,
                // while choice 30 keeps 30. Choices other than 20 and 30 are never checked.
                if (AppSettings.customGifSelected) {
                    if (which == 3) {
                        if (AppSettings.gifDuration > 30) {
                            preferences.edit().putInt("frequency", 300).apply();
                            frequencySummary = getResources().getString(R.string.prefs_freq_summ);
                            frequencySummary = frequencySummary + frequencyNames[5];
                            ToastHelper.warning(meSettings.this, getResources().getString(R.string.gif_duration)).show();
                        }
                    } else if (which == 2) {
                        if (AppSettings.gifDuration > 20) {
                            preferences.edit().putInt("frequency", 300).apply();
                            frequencySummary = getResources().getString(R.string.prefs_freq_summ);
                            frequencySummary = frequencySummary + frequencyNames[5];
                            ToastHelper.warning(meSettings.this, getResources().getString(R.string.gif_duration)).show();
                        }
                    }
                }
                // The label shows the stored choice, or the 300 fallback when the check above
                // refused the choice.
                frequencyText.setText(frequencySummary);
                dialog.dismiss();
            }
        };
        // Each tap calls clickListener with the row index; the list has one row per frequencyNames
        // entry.
        builder.setSingleChoiceItems(frequencyNames, frequencyIndex, clickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Single-choice dialog for "selectedSize". The label is refreshed from the stored value first,
     * which also sets the preselected row. A tap stores row+1 for rows 0 and 1, and 3 for any
     * other row.
     */
    public void setGifSize(View v) {

        gifSizeIndex = 0;
        int selectedSize = preferences.getInt("selectedSize", 1);
        if (selectedSize == 1) {
            gifSizeText.setText(gifSizeNames[0]);
            gifSizeIndex = 0;
        } else if (selectedSize == 2) {
            gifSizeText.setText(gifSizeNames[1]);
            gifSizeIndex = 1;
        } else {
            gifSizeText.setText(gifSizeNames[2]);
            gifSizeIndex = 2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.settingSizeTitle));
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    gifSizeText.setText(gifSizeNames[0]);
                    preferences.edit().putInt("selectedSize", 1).apply();
                } else if (which == 1) {
                    gifSizeText.setText(gifSizeNames[1]);
                    preferences.edit().putInt("selectedSize", 2).apply();
                } else {
                    gifSizeText.setText(gifSizeNames[2]);
                    preferences.edit().putInt("selectedSize", 3).apply();
                }
                dialog.dismiss();
            }
        };
        builder.setSingleChoiceItems(gifSizeNames, gifSizeIndex, clickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    public void setGradientModes(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.gradient_modes));
        // The preselected row is the stored value minus one; for example, the default 2 selects
        // row 1. A tap stores row+1 at once without closing the dialog, and the OK button only
        // closes it.
        builder.setSingleChoiceItems(gradientModeNames, preferences.getInt("op_gradient_modes", 2) - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                preferences.edit().putInt("op_gradient_modes", item + 1).apply();
            }
        });
        builder.setNegativeButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setGradientTargets(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.gradient_targets));
        // Initial ticks come from gradientTargetChecked as loaded in onCreate. Each tap stores its
        // own key at once: clock, date, user text and battery for items 0 to 3.
        builder.setMultiChoiceItems(gradientTargetNames, gradientTargetChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {

                if (item == 0) {
                    if (isChecked)
                        preferences.edit().putBoolean("op_gradient_target_clock", true).apply();
                    else
                        preferences.edit().putBoolean("op_gradient_target_clock", false).apply();
                }
                else if (item == 1) {
                    if (isChecked)
                        preferences.edit().putBoolean("op_gradient_target_date", true).apply();
                    else
                        preferences.edit().putBoolean("op_gradient_target_date", false).apply();
                }
                else if (item == 2) {
                    if (isChecked)
                        preferences.edit().putBoolean("op_gradient_target_mytext", true).apply();
                    else
                        preferences.edit().putBoolean("op_gradient_target_mytext", false).apply();
                }
                else if (item == 3) {
                    if (isChecked)
                        preferences.edit().putBoolean("op_gradient_target_battery", true).apply();
                    else
                        preferences.edit().putBoolean("op_gradient_target_battery", false).apply();
                }
            }
        });
        // OK is set as the negative button and only closes the dialog; the choices are already
        // stored.
        builder.setNegativeButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The entered text goes to the label, the preview, AppSettings.myText and "myText". An empty entry
     * is stored as an empty string.
     */
    public void setMyText(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.yourText));
        // The field starts empty instead of holding the current "myText".
        final EditText input = new EditText(this);
        alert.setView(input);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                myTextValue = input.getText().toString();
                myTextLabel.setText(myTextValue);
                // AppSettings.myText is a static field read through the class; it is updated here
                // together with the preference.
                AppSettings.myText = myTextValue;
                myTextView.setText(myTextValue);
                preferences.edit().putString("myText", myTextValue).apply();
            }
        });
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.create().show();
    }

    /**
     * Array sizes for loadSocials, loadGradientModes and loadGradientTargets. Each must cover the
     * highest index those methods write: 7, 3 and 3.
     */
    private static final int SOCIAL_COUNT = 8;
    private static final int GRADIENT_MODE_COUNT = 4;
    private static final int GRADIENT_TARGET_COUNT = 4;
}
