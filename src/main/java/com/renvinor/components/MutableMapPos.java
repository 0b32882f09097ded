/*
 * Position that can be reused in place: setCoords overwrites all three coordinates at once.
 */
package com.renvinor.components;

/**
 * Map position whose coordinates can be changed in place.
 */
public class MutableMapPos {
  public double x;
  public double y;
  public double z;

  /**
   * Starts at 0, 0, 0.
   */
  public MutableMapPos() {
  }

  public MutableMapPos(double x, double y) {
    setCoords(x, y);
  }

  public MutableMapPos(double x, double y, double z) {
    setCoords(x, y, z);
  }

  public void setCoords(double x, double y) {
    // The 2D form resets z to 0; it does not keep the previous z.
    setCoords(x, y, 0);
  }

  public void setCoords(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public String toString() {
    return "MutableMapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
  }
}
