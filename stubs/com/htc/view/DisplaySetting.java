package com.htc.view;

import android.view.Surface;

/**
 * STAND-IN for HTC's stereo display (a device): it takes the surface into the 3D format asked
 * for, 0 (2D) or 1 (side by side), and refuses any other. Tests find it only through
 * com.renvinor.stubs.StereoDisplayClassLoader, when the property renvinor.stereoDisplay is "htc".
 */
public class DisplaySetting {
  public static boolean setStereoscopic3DFormat(Surface surface, int format) {
    return format == 0 || format == 1;
  }
}
