/*
 * Shows a colour picker in an AlertDialog, with a hue and saturation wheel on top, a brightness
 * bar below it and a preview strip at the bottom. A touch on the wheel sends a full-brightness
 * colour to the bar, which keeps its own brightness. The bar's listener stores the combined colour
 * in selectedColor and paints the preview. Dragging the bar changes only the brightness and goes
 * through the same listener. Only OK passes selectedColor to the caller's listener; Cancel closes
 * the dialog without calling it.
 */
package com.lorveza.animated.alwaysondisplay.addons;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lorveza.animated.alwaysondisplay.R;

public class ColorPickerDialog extends AlertDialog {
    private final OnColorChangedListener listener;
    /**
     * Starts as the colour passed in and is replaced on each callback from the bar; OK reports
     * whatever it holds at that moment.
     */
    private int selectedColor;
    public ColorWheelView colorWheel;
    private ValueBarView valueBar;
    private View preview;

    public ColorPickerDialog(Context context, int color, OnColorChangedListener listener) {
        super(context);
        this.selectedColor = color;
        this.listener = listener;
        this.colorWheel = new ColorWheelView(context);
        this.valueBar = new ValueBarView(context);
        // Spacing in pixels: 20dp around the content and a 1dp black border around the bar and the
        // preview, so at density 2 these are 40 and 2.
        int screenPadding = (int)(20 * context.getResources().getDisplayMetrics().density);
        int insetPadding = (int)(1 * context.getResources().getDisplayMetrics().density);
        RelativeLayout view = new RelativeLayout(context);
        // Each child gets a new params object because addView keeps the one it is given.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.bottomMargin = (int)(20 * context.getResources().getDisplayMetrics().density);
        // The wheel only forwards to the bar; passing true makes the bar keep its current
        // brightness and take hue and saturation from the wheel's colour.
        this.colorWheel.setOnColorChangedListener(new OnColorChangedListener() {
            public void onColorChanged(Integer newColor) {
                ColorPickerDialog.this.valueBar.setColor(newColor, true);
            }
        });
        // Only places the marker; the wheel's setColor does not call its listener.
        this.colorWheel.setColor(color);
        this.colorWheel.setId(R.id.colorid1);
        view.addView(this.colorWheel, lp);
        int valueBarHeight = (int)(50.0F * context.getResources().getDisplayMetrics().density);
        FrameLayout valueBarFrame = new FrameLayout(context);
        valueBarFrame.setBackgroundColor(Color.BLACK);
        valueBarFrame.setPadding(insetPadding, insetPadding, insetPadding, insetPadding);
        valueBarFrame.setId(R.id.colorid2);
        // The frame is two insets taller than the bar, so after its padding the bar gets exactly
        // valueBarHeight and the black shows as a border; at density 2 that is 2 + 100 + 2 = 104
        // pixels.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, insetPadding*2 + valueBarHeight);
        lp.bottomMargin = (int)(20 * context.getResources().getDisplayMetrics().density);
        lp.addRule(RelativeLayout.BELOW, R.id.colorid1);
        view.addView(valueBarFrame, lp);
        // Runs before the bar's listener is set, so it copies the full colour, brightness
        // included, without a callback. It must stay ahead of setOnColorChangedListener, because
        // that listener paints preview, which is only created further down.
        this.valueBar.setColor(color, false);
        this.valueBar.setOnColorChangedListener(new OnColorChangedListener() {
            public void onColorChanged(Integer newColor) {
                ColorPickerDialog.this.selectedColor = newColor;
                ColorPickerDialog.this.preview.setBackgroundColor(ColorPickerDialog.this.selectedColor);
            }
        });
        // Added without params, which a FrameLayout turns into match-parent in both directions, so
        // the bar fills the frame inside its padding.
        valueBarFrame.addView(this.valueBar);
        FrameLayout previewFrame = new FrameLayout(context);
        previewFrame.setBackgroundColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, valueBarHeight + insetPadding*2);
        previewFrame.setPadding(insetPadding, insetPadding, insetPadding, insetPadding);
        lp.addRule(RelativeLayout.BELOW, R.id.colorid2);
        view.addView(previewFrame, lp);
        this.preview = new View(context);
        this.preview.setBackgroundColor(this.selectedColor);
        previewFrame.addView(this.preview);

        // clickListener is a field initialiser, which Java runs right after super(context), so it
        // is already set when these buttons are registered.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this.clickListener);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this.clickListener);
        setView(view, screenPadding, screenPadding, screenPadding, screenPadding);
    }
    /**
     * Cancel dismisses without calling the listener; OK hands selectedColor to it.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case BUTTON_NEGATIVE:
                    dialog.dismiss();
                    return;
                case BUTTON_POSITIVE:
                    ColorPickerDialog.this.listener.onColorChanged(ColorPickerDialog.this.selectedColor);
                    return;
                case BUTTON_NEUTRAL:
                    dialog.dismiss();
                    ColorPickerDialog.this.listener.onColorChanged(-1);
                    return;
            }
        }
    };
    /**
     * Draws the hue and saturation disc from a bitmap rebuilt on each size change, plus a cross
     * marker placed from hsv; the brightness in hsv is kept but never affects the drawing.
     */
    private static class ColorWheelView extends View {
        private Context context;
        private Paint paint = new Paint();
        private Rect bounds;
        private Bitmap bitmap;
        private float outerRadius;
        private float center;
        /**
         * Hue, saturation and value behind the marker, written by setColor and, on touch, by
         * colorAt.
         */
        float[] hsv = new float[]{0.0F, 0.0F, 1.0F};
        private Point markerPoint = new Point();
        private int markerRadius;
        /**
         * cellSize, columns and rows describe the coarse grid the wheel is computed on;
         * gridRadius, innerRadius and ringWidth are measured in cells, while center and
         * outerRadius are in pixels.
         */
        private int cellSize;
        private int columns;
        private int rows;
        private float gridRadius;
        private int[] gridColors;
        private int[] pixels;
        private float innerRadius;
        private float ringWidth;
        private OnColorChangedListener listener;
        private int padding;

        public ColorWheelView(Context context) {
            super(context);
            this.context = context;
            this.initSizes();
        }

        private void initSizes() {
            float density = this.context.getResources().getDisplayMetrics().density;
            // Cells are 2dp, so one HSV conversion covers a block of pixels; at density 3 cellSize
            // is 6, markerRadius 30 and padding 15.
            this.cellSize = (int)(2.0F * density);
            this.markerRadius = (int)(10.0F * density);
            this.paint.setStrokeWidth((int)(2.0F * density));
            // The wheel is inset by this on every side; bounds and the touch coordinates in
            // colorAt both account for it.
            this.padding = markerRadius/2;
        }

        private void updateWheelBitmap() {
            int width = this.bounds.width();
            int height = this.bounds.height();
            float[] hsv = new float[]{0.0F, 0.0F, 1.0F};
            int gridCount = this.gridColors.length;
            // prevX and prevY are cell offsets from the centre; the first pass moves prevY to
            // -gridRadius + 1, and each row runs prevX upward from -gridRadius.
            int prevX = (int)(-this.gridRadius);
            int prevY = (int)(-this.gridRadius);

            // compute the wheel on a coarse grid, fading out the outer ring
            for(int i = 0; i < gridCount; ++i) {
                if(i % this.columns == 0) {
                    ++prevY;
                    prevX = (int)(-this.gridRadius);
                } else {
                    ++prevX;
                }

                double dist = Math.sqrt((double)(prevX * prevX + prevY * prevY));
                if(dist <= (double)this.gridRadius) {
                    // Same hue formula as colorAt: atan2 in degrees plus 180 gives 0 to 360, so a
                    // cell and a touch in the same direction from the centre get the same hue.
                    hsv[0] = (float)(Math.atan2((double)prevY, (double)prevX)/Math.PI*180.0D) + 180.0F;
                    hsv[1] = (float)(dist / (double)this.innerRadius);
                    // Inside innerRadius the cell is opaque; across the ring out to gridRadius
                    // alpha falls linearly, e.g. with innerRadius 45.59 and ringWidth 1.41 a cell
                    // at distance 46.3 gets 255 - 128 = 127.
                    int alpha = dist <= (double)this.innerRadius?255:255 - (int)((dist - (double)this.innerRadius)/(double)this.ringWidth*255.0D);
                    this.gridColors[i] = Color.HSVToColor(alpha, hsv);
                } else {
                    this.gridColors[i] = Color.TRANSPARENT;
                }
            }

            // scale the grid up to the bitmap size
            for(int x = 0; x < width; ++x) {
                int column = x / this.cellSize;
                if(column >= this.columns) {
                    column = this.columns - 1;
                }

                for(int y = 0; y < height; ++y) {
                    int cy = y / this.cellSize;
                    if(cy >= this.rows) {
                        cy = this.rows - 1;
                    }

                    this.pixels[x * height + y] = this.gridColors[cy + this.rows * column];
                }
            }

            this.bitmap.setPixels(this.pixels, 0, width, 0, 0, width, height);
            this.invalidate();
        }

        /**
         * Writes hue and saturation into the given array and keeps its brightness. x and y are
         * view coordinates, measured against center after the padding inset. The returned colour
         * has full brightness, so the bar can read the hue and saturation back even when the
         * starting colour is black.
         */
        public int colorAt(int x, int y, float[] hsv) {
            // padding is subtracted because bounds, and so the disc's centre, start that far into
            // the view. With padding 15 and center 285, a touch at (400, 300) gives dx 100, dy 0,
            // hue 180 and saturation 100 / 276.45 ≈ 0.36.
            int dx = (int)((float)x - this.padding - this.center);
            int dy = (int)((float)y - this.padding - this.center);
            double dist = Math.sqrt((double)(dx * dx + dy * dy));
            hsv[0] = (float)(Math.atan2((double)dy, (double)dx) / Math.PI * 180.0D) + 180.0F;
            // Clamping means a touch outside the disc yields the rim colour in that direction.
            hsv[1] = Math.max(0.0F, Math.min(1.0F, (float)(dist / (double)this.outerRadius)));
            return Color.HSVToColor(new float[]{hsv[0], hsv[1], 1.0F});
        }

        public void setColor(int color) {
            // Only the marker moves; the bitmap does not depend on the colour and the listener is
            // not called.
            Color.colorToHSV(color, this.hsv);
            this.invalidate();
        }

        public void setOnColorChangedListener(OnColorChangedListener listener) {
            this.listener = listener;
        }

        protected void onDraw(Canvas canvas) {
            if(this.bitmap != null) {
                canvas.drawBitmap(this.bitmap, null, this.bounds, null);
                // Turns the hue back into the touch direction: hue is atan2 plus 180 degrees, and
                // negating cos and sin undoes those 180 degrees. With hue 180 the angle is π and
                // -cos π = 1, so the marker lies right of the centre at saturation × outerRadius.
                float angle = this.hsv[0] / 180.0F * 3.1415927F;
                this.markerPoint.x = this.bounds.left + (int)(-((float)Math.cos((double)angle)) * this.hsv[1] * this.outerRadius + this.center);
                this.markerPoint.y = this.bounds.top + (int)(-((float)Math.sin((double)angle)) * this.hsv[1] * this.outerRadius + this.center);
                // Two lines of 2 × markerRadius form the cross.
                canvas.drawLine((float)(this.markerPoint.x - this.markerRadius), (float)this.markerPoint.y, (float)(this.markerPoint.x + this.markerRadius), (float)this.markerPoint.y, this.paint);
                canvas.drawLine((float)this.markerPoint.x, (float)(this.markerPoint.y - this.markerRadius), (float)this.markerPoint.x, (float)(this.markerPoint.y + this.markerRadius), this.paint);
            }

        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the smaller offered side for both dimensions, keeping the wheel square.
            int minDimension = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            this.setMeasuredDimension(minDimension, minDimension);
        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // All geometry is rebuilt here, and onDraw draws nothing until it has run. At 600 ×
            // 600 and density 3: bounds 15 to 585, bitmap 570 × 570, center 285, outerRadius
            // 276.45, 95 columns and rows, gridRadius 47, innerRadius 45.59, ringWidth 1.41.
            this.bounds = new Rect(this.padding, this.padding, w - this.padding, h - this.padding);
            this.bitmap = Bitmap.createBitmap(w - this.padding*2, h - this.padding*2, Bitmap.Config.ARGB_8888);
            this.center = (float)(Math.min(this.bounds.width(), this.bounds.height()) / 2);
            this.outerRadius = this.center * 0.97F;
            this.columns = this.bounds.width() / this.cellSize;
            this.rows = this.bounds.height() / this.cellSize;
            this.gridRadius = Math.min(this.columns, this.rows) / 2;
            this.innerRadius = this.gridRadius * 0.97F;
            this.ringWidth = this.gridRadius - this.innerRadius;
            this.gridColors = new int[this.columns * this.rows];
            this.pixels = new int[this.bounds.width() * this.bounds.height()];
            this.updateWheelBitmap();
        }

        public boolean onTouchEvent(MotionEvent ev) {
            switch(ev.getActionMasked()) {
                // Returning true on down is what keeps move events coming.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if(this.listener != null) {
                        // colorAt writes hue and saturation into this.hsv, so the invalidate below
                        // moves the marker; because it runs only inside this check, with no
                        // listener the marker stays put.
                        this.listener.onColorChanged(this.colorAt((int)ev.getX(), (int)ev.getY(), this.hsv));
                    }

                    this.invalidate();
                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }
    }
    /**
     * Draws a one-pixel-high brightness gradient for the current hue and saturation, stretched
     * over the whole view, with a three-pixel thumb at the current brightness.
     */
    private static class ValueBarView extends View {
        private OnColorChangedListener listener;
        private Bitmap bitmap;
        private Rect bitmapRect;
        private Rect fullRect;
        float[] hsv = new float[]{0.0F, 0.0F, 1.0F};

        private int[] pixels;

        public ValueBarView(Context context) {
            super(context);
        }

        /**
         * Does nothing before the first layout, so a colour set earlier only lands in hsv and is
         * drawn once onSizeChanged calls this.
         */
        private void updateGradient() {
            if(this.bitmap != null) {
                int barWidth = this.getWidth();
                float[] hsv = new float[]{this.hsv[0], this.hsv[1], 1.0F};
                // With width 300 and brightness 0.5 the thumb covers x 149 to 151.
                int thumbValue = (int)(this.hsv[2] * (float)barWidth);
                float hScale = 1.0F / (float)barWidth;
                float value = 0.0F;

                for(int x = 0; x < barWidth; ++x) {
                    // value is raised before use, so x = 0 shows 1/width and the last pixel shows
                    // full brightness.
                    value += hScale;
                    // At value 0.25 the thumb's grey level is 255 - 63 = 192.
                    if(x >= thumbValue - 1 && x <= thumbValue + 1) {
                        // thumb: opaque grey, inverse to the brightness at this spot
                        this.pixels[x] = (255-(int)(value*255))*65793-16777216;
                    } else {
                        hsv[2] = value;
                        this.pixels[x] = Color.HSVToColor(hsv);
                    }
                }

                this.bitmap.setPixels(this.pixels, 0, barWidth, 0, 0, barWidth, 1);
                this.invalidate();
            }
        }

        /**
         * When notify is true the bar keeps its own brightness and takes only hue and saturation
         * from color; when false it copies all three. The listener is called either way with the
         * combined colour.
         */
        public void setColor(int color, boolean notify) {
            float oldValue = this.hsv[2];
            Color.colorToHSV(color, this.hsv);

            if(notify) {
                this.hsv[2] = oldValue;
            }

            if(this.listener != null) {
                this.listener.onColorChanged(Color.HSVToColor(this.hsv));
            }

            this.updateGradient();
        }

        public void setOnColorChangedListener(OnColorChangedListener listener) {
            this.listener = listener;
        }

        protected void onDraw(Canvas canvas) {
            if(this.bitmap != null) {
                canvas.drawBitmap(this.bitmap, this.bitmapRect, this.fullRect, null);
            }

        }

        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            this.bitmapRect = new Rect(0, 0, w, 1);
            this.fullRect = new Rect(0, 0, w, h);
            // One pixel high; onDraw scales it to fullRect, so each update needs only width HSV
            // conversions.
            this.bitmap = Bitmap.createBitmap(w, 1, Bitmap.Config.ARGB_8888);
            this.pixels = new int[w];
            this.updateGradient();
        }

        public boolean onTouchEvent(MotionEvent ev) {
            switch(ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int width = this.bitmap.getWidth();
                    // x is clamped to the bar, so brightness runs from 0 to (width - 1) / width;
                    // at width 300 a drag past the right edge gives 299 / 300 ≈ 0.997.
                    int x = Math.max(0, Math.min(width - 1, (int)ev.getX()));
                    float newValue = (float)x / (float)width;
                    // Repeated events at the same pixel neither notify nor redraw.
                    if(this.hsv[2] != newValue) {
                        this.hsv[2] = newValue;
                        if(this.listener != null) {
                            this.listener.onColorChanged(Color.HSVToColor(this.hsv));
                        }

                        this.updateGradient();
                        this.invalidate();
                    }

                    return true;
                default:
                    return super.onTouchEvent(ev);
            }
        }
    }
    /**
     * Carries the wheel-to-bar link, the bar-to-dialog link and the result handed to the dialog's
     * caller.
     */
    public interface OnColorChangedListener {
        void onColorChanged(Integer color);
    }
}
