package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Subclass of AppCompatTextView that changes only measuring; onDraw adds nothing beyond the superclass call.
 */
public class AutoFitText extends AppCompatTextView {

    public AutoFitText(Context context) {
        super(context);
    }

    public AutoFitText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the full size its specs offer, and super.onMeasure is not called.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
