/*
 * Feeds a spinner of colour choices in which each row, open or closed, is inflated from the same
 * layout and shows labels[position] as text and colors[position] as an image background. labels
 * and colors are parallel arrays, so colors must be at least as long as labels.
 */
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
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // With a non-null root, inflate attaches the row to that new FrameLayout and
                // returns the FrameLayout, so convertView is the wrapper; findViewById still
                // reaches the inner views.
                convertView = layoutInflater.inflate(R.layout.colorspinner, new FrameLayout(context));
            }
        }
        // If no inflater is available, the row returned is null.
        if (convertView != null) {
            TextView txt = (TextView) convertView.findViewById(R.id.txt_inner_color);
            ImageView img = (ImageView) convertView.findViewById(R.id.sp_inner_color);
            txt.setText(labels[position]);
            img.setBackgroundColor(colors[position]);
        }
        return convertView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                convertView = layoutInflater.inflate(R.layout.colorspinner, new FrameLayout(context));
            }
        }
        if (convertView != null) {
            TextView txt = (TextView) convertView.findViewById(R.id.txt_inner_color);
            ImageView img = (ImageView) convertView.findViewById(R.id.sp_inner_color);
            txt.setText(labels[position]);
            img.setBackgroundColor(colors[position]);
        }
        return convertView;
    }
}
