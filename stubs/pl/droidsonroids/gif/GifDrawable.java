// Stand-in for android-gif-drawable's GifDrawable: the served library decodes with a native
// Android library that cannot load here. This one decodes the frames with Glide's pure-Java
// gifdecoder and plays them with the GIF's own frame delays.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable, Runnable {
    private final StandardGifDecoder decoder = new StandardGifDecoder(new GifDecoder.BitmapProvider() {
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        public void release(Bitmap bitmap) {
        }

        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        public void release(byte[] bytes) {
        }

        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        public void release(int[] array) {
        }
    });
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private int loopCount;
    private int loopsDone;
    private boolean running;

    public GifDrawable(byte[] bytes) throws IOException {
        if (decoder.read(bytes) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            // On unreadable data this stub throws a plain IOException, while the library throws
            // its GifIOException subclass, which carries the error reason.
            throw new IOException("Not a readable GIF");
        }
        decoder.advance();
        frame = decoder.getNextFrame();
        start();
    }

    public GifDrawable(File file) throws IOException {
        this(readAll(new FileInputStream(file)));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        this(readAll(res.openRawResource(id)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Plays the animation this many times and then stops on the last frame; 0 is endless. */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    /** The length of one loop in milliseconds. */
    public int getDuration() {
        int duration = 0;
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            duration += decoder.getDelay(i);
        }
        return duration;
    }

    /** Rewinds to the first frame and plays again. */
    public void reset() {
        loopsDone = 0;
        seekToFrame(0);
        start();
    }

    public void seekTo(int position) {
        int frameIndex = 0;
        for (int time = decoder.getDelay(0); time <= position && frameIndex < decoder.getFrameCount() - 1;
                time += decoder.getDelay(++frameIndex)) {
        }
        seekToFrame(frameIndex);
    }

    public Bitmap seekToFrameAndGet(int frameIndex) {
        seekToFrame(frameIndex);
        return frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void seekToFrame(int frameIndex) {
        decoder.resetFrameIndex();
        for (int i = 0; i <= frameIndex; i++) {
            decoder.advance();
            frame = decoder.getNextFrame();
        }
        invalidateSelf();
    }

    public boolean isPlaying() {
        return running;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    /** Keeps playing once a view shows the drawable (scheduling needs its callback). */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (visible && running) {
            unscheduleSelf(this);
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
        return changed;
    }

    /** Shows the next frame; at the end of a loop, stops when the loop count is reached. */
    @Override
    public void run() {
        if (!running) {
            return;
        }
        if (decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1
                && loopCount > 0 && ++loopsDone >= loopCount) {
            running = false;
            return;
        }
        decoder.advance();
        frame = decoder.getNextFrame();
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
