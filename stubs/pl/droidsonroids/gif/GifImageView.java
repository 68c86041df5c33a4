// Stand-in for android-gif-drawable's GifImageView: an ImageView that plays a GifDrawable set
// on it (the served library's native decoder cannot load here).
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
