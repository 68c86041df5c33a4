/*
 * An ImageView that measures itself with the width spec in place of the height spec, so height is
 * constrained exactly as width is. For example, an exact width of 200 px lays the view out 200 by
 * 200.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class OwnImageV extends ImageView {
    public OwnImageV(Context context) {
        super(context);
    }

    public OwnImageV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnImageV(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

}
