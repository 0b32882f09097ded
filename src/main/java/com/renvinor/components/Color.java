package com.renvinor.components;

/**
 * Immutable colour made from an ARGB int, with its components also as floats from 0 to 1 (not
 * premultiplied).
 */
public class Color {
  public final float r;
  public final float g;
  public final float b;
  public final float a;
  /**
   * The ARGB int the colour was made from, as android.graphics takes it.
   */
  public final int colorInt;

  public Color(int argb) {
    colorInt = argb;
    a = ((argb >>> 24) & 0xff) / 255.0f;
    r = ((argb >> 16) & 0xff) / 255.0f;
    g = ((argb >> 8) & 0xff) / 255.0f;
    b = (argb & 0xff) / 255.0f;
  }

  /**
   * Packs components from 0 to 255 into an ARGB int.
   */
  public static int argb(int alpha, int red, int green, int blue) {
    return (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Color && ((Color) o).colorInt == colorInt;
  }

  @Override
  public int hashCode() {
    return colorInt;
  }

  @Override
  public String toString() {
    return String.format("Color [#%08X]", colorInt);
  }
}
