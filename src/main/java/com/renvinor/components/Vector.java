package com.renvinor.components;

/**
 * Immutable 3D vector (a direction, such as the camera's up vector).
 */
public class Vector {
  public final double x;
  public final double y;
  public final double z;

  public Vector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public String toString() {
    return "Vector [x=" + x + ", y=" + y + ", z=" + z + "]";
  }
}
