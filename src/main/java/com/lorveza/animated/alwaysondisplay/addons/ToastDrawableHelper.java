/*
 * Builds tinted toast backgrounds: createToastBackground loads the toast_frame nine-patch through
 * the API-level check in getCompatDrawable and tints it.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;

import com.lorveza.animated.alwaysondisplay.R;

final class ToastDrawableHelper {
    static Drawable getCompatDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resId);
        } else {
            return context.getResources().getDrawable(resId);
        }
    }

    static void setViewBackground(View view, Drawable background) {
        {
            view.setBackground(background);
        }
    }

    static Drawable tint(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha shape and fills it with color; the drawable passed in
        // is changed and returned.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    static Drawable createToastBackground(Context context, int color) {
        NinePatchDrawable drawable =
                (NinePatchDrawable) getCompatDrawable(context, R.drawable.toast_frame);
        return tint(drawable, color);
    }
}
