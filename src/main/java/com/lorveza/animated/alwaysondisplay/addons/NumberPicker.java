/*
 * A NumberPicker that restyles its EditText children as they are added. Each addView overload
 * first lets the superclass add the child, then loads TheCrowGrunge from assets into typeface. If
 * the child is an EditText, it gets that typeface, text size 40 sp and a fixed color.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    Typeface typeface;

    private void styleEditText(View child) {
        if (child instanceof EditText){
            ((EditText) child).setTypeface(typeface);
            ((EditText) child).setTextSize(40);
            ((EditText) child).setTextColor(Color.parseColor("#542437"));
        }
    }
    @Override
    public void addView(View child) {
        super.addView(child);
        // The typeface is loaded here rather than in the constructor because the superclass
        // constructor adds its children before this class's constructor body runs. The asset is
        // decoded again on every add.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
        styleEditText(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
        styleEditText(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
        styleEditText(child);
    }
}
