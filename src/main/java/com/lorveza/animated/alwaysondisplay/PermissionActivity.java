/*
 * Base activity that asks for runtime permissions and reports success through onPermissionGranted.
 * Subclasses call requestAppPermissions with a request code. If every permission is already held,
 * the callback fires at once. Otherwise the system dialog is shown, or first a Snackbar when a
 * rationale is due. The result arrives in onRequestPermissionsResult, which also records per-code
 * flags in private SharedPreferences. Both fields are created in onCreate, so requests must come
 * after it.
 */
package com.lorveza.animated.alwaysondisplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.View;

public abstract class PermissionActivity extends Activity {

    /**
     * Maps each request code to the state passed with it. It is created in onCreate, so
     * requestAppPermissions fails before that.
     */
    private SparseIntArray pendingStates;
    /**
     * Holds the flags "p_3", "p_4" and "notify" that the result handler switches on or off.
     */
    private SharedPreferences prefs = null;

    /**
     * The state argument is a string resource id. It is used as the Snackbar text when a rationale
     * is shown.
     */
    public void requestAppPermissions(final String[] permissions, final int state, final int requestCode) {

        pendingStates.put(requestCode,state);
        int hasDenied = 0;
        boolean shouldShowRequestPermissionRationale = false;

        for (final String permission : permissions) {
            // checkSelfPermission returns 0 when granted and -1 when denied, so a non-zero sum
            // means at least one is missing. For example, two permissions with one denied give -1.
            hasDenied += ContextCompat.checkSelfPermission(
                    this, permission);
            // Once any permission asks for a rationale, the flag stays true for the rest of the
            // loop.
            if (shouldShowRequestPermissionRationale || ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                shouldShowRequestPermissionRationale = true;
            }
        }

        if (hasDenied != 0) {
            // Request code 13 always goes straight to the system dialog and never shows the
            // Snackbar.
            if(requestCode==13)
            ActivityCompat.requestPermissions(
                    this, permissions, requestCode);
            else if (shouldShowRequestPermissionRationale) {

                Snackbar.make(findViewById(android.R.id.content), state, Snackbar.LENGTH_LONG)
                        .setAction("Grant", new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {

                                // The Grant action repeats the same request with the same code, so
                                // the result reaches the same handler.
                                ActivityCompat.requestPermissions(
                                        PermissionActivity.this, permissions, requestCode);
                            }
                        }).show();

            } else {

                ActivityCompat.requestPermissions(
                        this, permissions, requestCode);
            }

        } else {

            // All permissions are already held, so no preference flag is written on this path.
            onPermissionGranted(requestCode);
        }

    }

    /**
     * Receives the request code once every requested permission is granted, either immediately or
     * after the system dialog.
     */
    public abstract void onPermissionGranted(final int permissionCode);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pendingStates = new SparseIntArray();
        prefs = getSharedPreferences("com.lorveza.animated.alwaysondisplay", MODE_PRIVATE);
        }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        int sum = 0;

        // Each result is 0 (granted) or -1 (denied), so a sum of 0 means all were granted. The
        // length check rejects an empty array, which comes from a cancelled request.
        for (final int grantResult : grantResults) {
            sum = sum + grantResult;
        }

        if (grantResults.length > 0 && sum == PackageManager.PERMISSION_GRANTED) {


            // The callback runs before the matching flag is saved. Codes 10 and 13 set "p_3", and
            // codes 11 and 12 set "p_4".
            onPermissionGranted(requestCode);
            if(requestCode==10)
                prefs.edit().putBoolean("p_3", true).apply();
            if(requestCode==11)
                prefs.edit().putBoolean("p_4", true).apply();
            if(requestCode==12)
                prefs.edit().putBoolean("p_4", true).apply();
            if(requestCode==13)
                prefs.edit().putBoolean("p_3", true).apply();

        } else {

            // On denial or cancellation, codes 11 and 12 clear both "p_4" and "notify", and codes
            // 10 and 13 clear "p_3". Any other code leaves the preferences untouched.
            if(requestCode != 13) { //booleans off when permission denied
                if (requestCode == 12) {
                    prefs.edit().putBoolean("p_4", false).apply();
                    prefs.edit().putBoolean("notify", false).apply();
                }
                if (requestCode == 11) {
                    prefs.edit().putBoolean("p_4", false).apply();
                    prefs.edit().putBoolean("notify", false).apply();
                }
                if (requestCode == 10)
                    prefs.edit().putBoolean("p_3", false).apply();
            } else
                prefs.edit().putBoolean("p_3", false).apply();

    }


}

}
