/*
 * Draws a glowing frame: four bars of thickness edgeWidth filled by a LinearGradient. An endless
 * ValueAnimator rebuilds that gradient on every frame at a new offset, so the colors slide around
 * the border. Size, colors and the mix flag are read once from shared preferences during
 * construction, and the animator is started there too.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class edgeLighting extends View implements ValueAnimator.AnimatorUpdateListener {
    public int colorOne, colorTwo, animationTime;
    public float edgeWidth = 15f, edgeSize;
    public boolean mixColors;
    public ValueAnimator animator;
    public Paint paint;
    public LinearGradient gradient;
    public int[] colors;
    public SharedPreferences preferences;

    public edgeLighting(Context context) {
        super(context);
        initialize(context);
    }

    public edgeLighting(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public edgeLighting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void updateGradient(float width, float height, float offset) {
        // The gradient spans one view diagonal and repeats, so each whole unit of offset shifts it
        // by exactly one period. On a 1000x500 view, offset 0.5 runs it from (500, 250) to (1500,
        // 750).
        float dx = width * offset;
        float dy = height * offset;

        LinearGradient gradient = new LinearGradient(dx, dy, dx + width, dy + height, colors,
                new float[]{0f, 0.5f, 1.0f}, Shader.TileMode.REPEAT);

        paint.setShader(gradient);
    }

    private void initialize(Context context) {
        preferences = context.getSharedPreferences("com.lorveza.animated.alwaysondisplay", Context.MODE_PRIVATE);
        edgeSize = preferences.getInt("edgeSize", 15);
        colorOne = preferences.getInt("edgeColotBir", Color.parseColor("#00FFBE"));
        colorTwo = preferences.getInt("edgeColorIki", Color.parseColor("#FF0161"));
        mixColors = preferences.getBoolean("edgeWorkMix", false);
        animationTime = preferences.getInt("edgeAnimationTime", 3000);

        // The middle stop is color 0, which is fully transparent, so the frame shows color, a
        // clear gap, then color again. Without mixing, both ends use colorOne.
        if (mixColors)
            colors = new int[]{colorOne, 0, colorTwo};
        else
            colors = new int[]{colorOne, 0, colorOne};

        // A stored size of 0 becomes 1, so the frame never disappears.
        if (edgeSize == 0f)
            edgeSize = 1f;

        edgeWidth = edgeSize;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(gradient);

        startAnimation();
    }

    public void startAnimation() {
        // The offset runs from -2.5 to 5 over 10 seconds, which moves the pattern 7.5 periods per
        // loop, and the animation repeats forever.
        animator = ValueAnimator.ofFloat(-2.5f, 5f);
        animator.setDuration(10000L);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(this);
        animator.start();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // An update while detached cancels the animator. After that, only a visibility change to
        // VISIBLE starts it again.
        if (isAttachedToWindow()) {
            updateGradient(getWidth(), getHeight(), (Float) valueAnimator.getAnimatedValue());
            invalidate();
        } else
            valueAnimator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The top and bottom bars span the full width, and the side bars fill only the space
        // between them. Each corner is therefore painted once, so translucent parts of the
        // gradient are not doubled.
        canvas.drawRect(0f, 0f, getWidth(), edgeWidth, paint);
        canvas.drawRect(0f, getHeight() - edgeWidth, getWidth(), getHeight(), paint);
        canvas.drawRect(0f, edgeWidth, edgeWidth, getHeight() - edgeWidth, paint);
        canvas.drawRect(getWidth() - edgeWidth, edgeWidth, getWidth(), getHeight() - edgeWidth, paint);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only GONE cancels the animator; INVISIBLE leaves it running.
        if (visibility == View.VISIBLE) {
            animator.start();
        } else if (visibility == View.GONE)
            animator.cancel();
    }
}
