package com.lorveza.animated.alwaysondisplay.addons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;

/**
 * A spinner row shows a label beside a colour swatch. labels and colors are parallel arrays.
 */
public class ColorSpinnerAdapter extends ArrayAdapter<String> {

    private String[] labels;
    private int[] colors;
    private Context context;

    public ColorSpinnerAdapter(Context context, String[] objects, int[] colors) {
        super(context, R.layout.colorspinner, objects);
        this.context = context;
        this.labels = objects;
        this.colors = colors;
    }
    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        if(cnvtView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // inflate with a non-null root attaches to it and returns that FrameLayout. The
                // row view is that wrapper, and findViewById searches inside it.
                cnvtView = layoutInflater.inflate(R.layout.colorspinner, new FrameLayout(context));
            }
        }
        // If no inflater is available and no view is recycled, null is returned.
        if (cnvtView != null) {
            TextView txt = (TextView) cnvtView.findViewById(R.id.txt_inner_color);
            ImageView img = (ImageView) cnvtView.findViewById(R.id.sp_inner_color);
            // colors must be at least as long as labels.
            txt.setText(labels[position]);
            img.setBackgroundColor(colors[position]);
        }
        return cnvtView;
    }
    @Override
    public View getView(int position, View cnvtView, ViewGroup prnt) {
        if(cnvtView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                cnvtView = layoutInflater.inflate(R.layout.colorspinner, new FrameLayout(context));
            }
        }
        if (cnvtView != null) {
            TextView txt = (TextView) cnvtView.findViewById(R.id.txt_inner_color);
            ImageView img = (ImageView) cnvtView.findViewById(R.id.sp_inner_color);
            txt.setText(labels[position]);
            img.setBackgroundColor(colors[position]);
        }
        return cnvtView;
    }
}
