package com.renvinor.components;

/**
 * Axis-aligned bounding box in internal coordinates. It is a JTS envelope, so the layers'
 * quadtrees index it directly.
 */
public class Envelope extends com.vividsolutions.jts.geom.Envelope {
  private static final long serialVersionUID = 1L;

  public Envelope() {
  }

  /**
   * A single point.
   */
  public Envelope(double x, double y) {
    super(x, x, y, y);
  }

  public Envelope(double minX, double maxX, double minY, double maxY) {
    super(minX, maxX, minY, maxY);
  }

  public Envelope(com.vividsolutions.jts.geom.Envelope envelope) {
    super(envelope);
  }
}
