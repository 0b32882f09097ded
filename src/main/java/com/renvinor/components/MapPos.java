/*
 * Immutable position with equality by exact coordinate values and a hash code to match, so it can
 * serve as a key in hash maps and sets.
 */
package com.renvinor.components;

/**
 * Immutable map position: x, y and an optional z (0 unless given).
 */
public class MapPos {
  public final double x;
  public final double y;
  public final double z;

  public MapPos(double x, double y) {
    // A 2D position gets z = 0, so it equals the 3D one with z 0.
    this(x, y, 0);
  }

  public MapPos(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MapPos)) {
      return false;
    }
    MapPos other = (MapPos) o;
    // Compares exactly, with no tolerance.
    return x == other.x && y == other.y && z == other.z;
  }

  @Override
  public int hashCode() {
    // Combines the coordinate hashes as x·31² + y·31 + z.
    return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
  }

  @Override
  public String toString() {
    return "MapPos [x=" + x + ", y=" + y + ", z=" + z + "]";
  }
}
