/*
 * Draws a light-grey full ring with a coloured arc over it that starts at twelve o'clock and
 * sweeps clockwise through progress percent of a turn. setProgress caps the value, redraws and
 * calls the listener whenever the stored value is 100.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0 to 100) and tells its listener once it is
 * full.
 */
public class RingProgressBar extends View {
    public interface OnProgressCompleteListener {
        void onProgressComplete();
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private OnProgressCompleteListener listener;

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    public void setOnProgressListener(OnProgressCompleteListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        // Values above 100 are stored as 100, so the arc never passes a full turn;
        // setProgress(150) stores 100 and fires the listener.
        this.progress = Math.min(progress, 100);
        invalidate();
        // Fires on every call that reaches 100, not only the first, so repeated setProgress(100)
        // calls notify again.
        if (this.progress == 100 && listener != null) {
            listener.onProgressComplete();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by 8 px, the stroke width, so the stroke, which is drawn centred on the oval,
        // stays inside the view bounds.
        oval.set(8, 8, getWidth() - 8, getHeight() - 8);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.parseColor("#FF4081"));
        // Starts at -90 degrees, the top; for example progress 25 gives 360 * 25 / 100 = 90
        // degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
