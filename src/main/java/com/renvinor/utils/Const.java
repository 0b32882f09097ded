/*
 * Holds shared numeric constants for coordinate conversion, tile numbering, lighting, camera field
 * of view and panning, all computed once when the class loads.
 */
package com.renvinor.utils;

import android.os.Build;

import com.renvinor.components.MapPos;

/**
 * Class which contains constant values (not changeable)
 *
 */
public class Const {
    
    public static final float UNIT_SIZE = 500000f;
    /**
     * Equals UNIT_SIZE / 180 (500000 / 180 ≈ 2777.78); INTERNAL_TO_LAT_LON below is its reciprocal
     * (1 / 2777.78 = 0.00036).
     */
    public static final float LAT_LON_TO_INTERNAL = 2777.7778f;
    public static final float INTERNAL_TO_LAT_LON = 0.00036f;

    public static final float DEG_TO_RAD = 0.017453292f;
    public static final float RAD_TO_DEG = 57.29578f;
    public static final float LOG_E_05 = (float) Math.log(0.5); // Logarithm of 0.5

    public static final int MAX_SUPPORTED_ZOOM_LEVEL = 24;
    /**
     * (4^25 − 1) / 3 is the sum 4^0 + 4^1 + … + 4^24, the count of quadtree tiles on levels 0 to
     * 24; 4^25 = 2^50 fits a long exactly.
     */
    public static final long TILE_ID_OFFSET = (((long) Math.pow(4, MAX_SUPPORTED_ZOOM_LEVEL + 1)) - 1) / 3;
    
    public static final int NR_OF_TEX_COORD_LEVELS = 5;

    /**
     * False only when the platform release string is exactly "1.5".
     */
    public static final boolean OPENGL_11_SUPPORTED = !"1.5".equals(Build.VERSION.RELEASE);
    
    public static final MapPos LIGHT_DIR = new MapPos(0.35f, 0.35f, -0.87f);
    public static final float AMBIENT_FACTOR = 0.45f;
    
    public static final int FOV_ANGLE_Y = 70;
    /**
     * 70 / 2 = 35 degrees, so HALF_FOV_TAN_Y is about 0.700.
     */
    public static final int HALF_FOV_ANGLE_Y = FOV_ANGLE_Y / 2;
    public static final float HALF_FOV_TAN_Y = (float) Math.tan(HALF_FOV_ANGLE_Y * DEG_TO_RAD);
    public static final float HALF_FOV_COS_Y = (float) Math.cos(HALF_FOV_ANGLE_Y * DEG_TO_RAD);

    public static final float PANNING_SPEED = 0.45f;
    
    public static final float MAX_HEIGHT = 600.2401f;
    public static final float MIN_NEAR = 0.5f;
}
