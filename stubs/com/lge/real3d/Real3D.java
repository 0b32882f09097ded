package com.lge.real3d;

import android.view.SurfaceHolder;

/**
 * STAND-IN for LG's Real3D display (a device): it takes a 3D setting for the surface it holds.
 * Tests find it only through com.renvinor.stubs.StereoDisplayClassLoader, when the property
 * renvinor.stereoDisplay is "lge".
 */
public class Real3D {
  private final SurfaceHolder holder;

  public Real3D(SurfaceHolder holder) {
    this.holder = holder;
  }

  public boolean setReal3DInfo(Real3DInfo info) {
    return holder != null;
  }
}
