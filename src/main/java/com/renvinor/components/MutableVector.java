package com.renvinor.components;

/**
 * 3D vector whose coordinates are changed in place, for per-frame calculations without
 * allocation.
 */
public class MutableVector {
  public double x;
  public double y;
  public double z;

  public MutableVector() {
  }

  public void setCoords(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  /**
   * Sets this vector to the cross product v1 x v2. v1 may be this vector.
   */
  public void crossProduct(MutableVector v1, Vector v2) {
    double cx = v1.y * v2.z - v1.z * v2.y;
    double cy = v1.z * v2.x - v1.x * v2.z;
    double cz = v1.x * v2.y - v1.y * v2.x;
    setCoords(cx, cy, cz);
  }

  /**
   * Scales this vector to unit length. A zero vector is left as it is.
   */
  public void normalize3D() {
    double length = Math.sqrt(x * x + y * y + z * z);
    if (length > 0) {
      x /= length;
      y /= length;
      z /= length;
    }
  }

  /**
   * Multiplies every coordinate by the factor.
   */
  public void multiply(double factor) {
    x *= factor;
    y *= factor;
    z *= factor;
  }

  @Override
  public String toString() {
    return "MutableVector [x=" + x + ", y=" + y + ", z=" + z + "]";
  }
}
