/*
 * Builds short toasts whose view is a white, centred, padded TextView on a ToastDrawableHelper
 * background in the colour each public method passes. The caller must still call show() on the
 * returned toast.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Coloured toasts: green for success, red for errors, blue for information, orange for
 * warnings, on the toast_frame background of ToastDrawableHelper.
 */
public class ToastHelper {
    public static Toast success(Context context, String message) {
        return make(context, message, Color.parseColor("#388E3C"));
    }

    public static Toast error(Context context, String message) {
        return make(context, message, Color.parseColor("#D32F2F"));
    }

    public static Toast info(Context context, String message) {
        return make(context, message, Color.parseColor("#1976D2"));
    }

    public static Toast warning(Context context, String message) {
        return make(context, message, Color.parseColor("#F57C00"));
    }

    private static Toast make(Context context, String message, int color) {
        // makeText supplies the duration; its default view is replaced below by the custom
        // TextView.
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setPadding(32, 16, 32, 16);
        // The shape and colour of the background come from ToastDrawableHelper, and the padding
        // set above keeps the text off its edges.
        ToastDrawableHelper.setViewBackground(text,
                ToastDrawableHelper.createToastBackground(context, color));
        toast.setView(text);
        return toast;
    }
}
