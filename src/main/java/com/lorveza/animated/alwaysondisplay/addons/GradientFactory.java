package com.lorveza.animated.alwaysondisplay.addons;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;

import java.util.Random;

/**
 * Builds shaders from either the fixed start/end colors or 3 to 15 random hues.
 */
public class GradientFactory {
  private Point    size;
  private Random   random     = new Random();
  private boolean  multiColor;
  private int      colorEnd,
      colorStart;

  // CONSTRUCTORS
  public GradientFactory(Point size, boolean multi, int colorStart, int colorEnd) {
    this.size = size;
    multiColor = multi;
    this.colorEnd = colorEnd;
    this.colorStart = colorStart;
  }

  // Create a linear gradient with random colors and tile mode
  public LinearGradient createLinearGradient() {
    int x = 0;
    int y = 0;
    int x1 = size.x;
    int y1 = size.y;

    // Make sure gradient is visible
    if (x1 < 1) {
      x1 = 1;
    }
    if (y1 < 1) {
      y1 = 1;
    }

    return new LinearGradient(x, y, x1, y1, randomColors(), null, randomTileMode());
  }

  // Create a random radial gradient
  public RadialGradient createRadialGradient() {
    // size.x and size.y must be positive; Random.nextInt throws IllegalArgumentException for a
    // bound of zero or less.
    int x = random.nextInt(size.x);
    int y = random.nextInt(size.y);
    int r = random.nextInt(size.x);

    // Make sure gradient is visible
    if (x < 1) {
      x = 1;
    }
    if (y < 1) {
      y = 1;
    }
    // RadialGradient requires a radius above zero.
    if (r < 1) {
      r = 1;
    }

    return new RadialGradient(x, y, r, randomColors(), null, randomTileMode());
  }

  // Create a random sweep gradient
  public SweepGradient createSweepGradient() {
    int x = random.nextInt(size.x);
    int y = random.nextInt(size.y);

    // Make sure gradient is visible
    if (x < 1) {
      x = 1;
    }
    if (y < 1) {
      y = 1;
    }

    // Passing null positions spaces the colors evenly around the sweep.
    return new SweepGradient(x, y, randomColors(), null);
  }

  // Get a random tile mode
  protected Shader.TileMode randomTileMode() {
    // Each of the three tile modes is picked with equal chance.
    int r = random.nextInt(3);
    return r == 0 ? Shader.TileMode.CLAMP : (r == 1) ? Shader.TileMode.MIRROR : Shader.TileMode.REPEAT;
  }

  // Get array of random colors
  protected int[] randomColors() {
    int[] colors;
    if (multiColor) {
      // nextInt(13) gives 0 to 12, so 3 to 15 colors.
      int nColors = random.nextInt(13) + 3;
      colors = new int[nColors];
      for (int i = 0; i < nColors; i++) {
        colors[i] = randomColor();
      }
    } else {
      colors = new int[] {colorStart, colorEnd};
    }
    return colors;
  }

  // Get a random color
  protected int randomColor() {
    // The hue runs from 0 to 360, and both ends give the same red. Saturation and value are full,
    // so there are no greys.
    return Color.HSVToColor(0xFF, new float[] {random.nextInt(361), 1, 1});
  }
}
