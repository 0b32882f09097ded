/*
 * Immutable tile address with value equality and a hash code, usable as a key in hash maps and
 * sets.
 */
package com.renvinor.components;

/**
 * One map tile: its column x, row y and zoom level.
 */
public class MapTile {
  public final int x;
  public final int y;
  public final int zoom;

  public MapTile(int x, int y, int zoom) {
    this.x = x;
    this.y = y;
    this.zoom = zoom;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MapTile)) {
      return false;
    }
    MapTile other = (MapTile) o;
    // Tiles are equal only when column, row and zoom all match.
    return x == other.x && y == other.y && zoom == other.zoom;
  }

  @Override
  public int hashCode() {
    // For tile (1, 2, zoom 3): (1·31 + 2)·31 + 3 = 33·31 + 3 = 1026.
    return (x * 31 + y) * 31 + zoom;
  }

  @Override
  public String toString() {
    return "MapTile [x=" + x + ", y=" + y + ", zoom=" + zoom + "]";
  }
}
