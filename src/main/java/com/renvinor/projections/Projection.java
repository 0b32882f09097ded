package com.renvinor.projections;

import com.renvinor.components.MapPos;

/**
 * Converts between a layer's coordinates and the map's internal coordinates, where the world
 * spans -Const.UNIT_SIZE .. Const.UNIT_SIZE in x.
 */
public abstract class Projection {

  public abstract MapPos toInternal(double x, double y);

  public abstract MapPos fromInternal(double x, double y);

  /**
   * Returns the column-major 4x4 matrix that takes a model's local metres at (x, y, z) in this
   * projection to internal coordinates.
   */
  public abstract float[] internalTransformationMatrix(double x, double y, double z);
}
