package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Subclass of AppCompatTextView; onMeasure and onDraw add nothing beyond the superclass calls.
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
        // The text is measured by super.onMeasure, so wrap_content and unspecified specs size to it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
