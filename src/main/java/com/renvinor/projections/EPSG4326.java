package com.renvinor.projections;

import com.renvinor.components.MapPos;
import com.renvinor.utils.Const;

/**
 * WGS84 longitude/latitude in degrees, mapped linearly to internal coordinates
 * (Const.LAT_LON_TO_INTERNAL units a degree).
 */
public class EPSG4326 extends Projection {
  /**
   * Metres in one degree of latitude (WGS84 equatorial radius times pi / 180).
   */
  private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

  @Override
  public MapPos toInternal(double x, double y) {
    return new MapPos(x * Const.LAT_LON_TO_INTERNAL, y * Const.LAT_LON_TO_INTERNAL);
  }

  @Override
  public MapPos fromInternal(double x, double y) {
    return new MapPos(x * Const.INTERNAL_TO_LAT_LON, y * Const.INTERNAL_TO_LAT_LON);
  }

  @Override
  public float[] internalTransformationMatrix(double x, double y, double z) {
    MapPos pos = toInternal(x, y);
    double scale = Const.LAT_LON_TO_INTERNAL / METERS_PER_DEGREE;
    double scaleX = scale / Math.cos(y * Const.DEG_TO_RAD);
    return new float[] {
        (float) scaleX, 0, 0, 0,
        0, (float) scale, 0, 0,
        0, 0, (float) scale, 0,
        (float) pos.x, (float) pos.y, (float) (z * scale), 1 };
  }
}
