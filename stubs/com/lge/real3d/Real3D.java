package com.lge.real3d;

import android.view.SurfaceHolder;

/**
 * STAND-IN for LG's Real3D display (a device): it holds the surface's 3D setting. Tests find it
 * only through com.renvinor.stubs.StereoDisplayClassLoader, when the property
 * renvinor.stereoDisplay is "lge".
 */
public class Real3D {
  private final SurfaceHolder holder;
  private Real3DInfo info;

  public Real3D(SurfaceHolder holder) {
    this.holder = holder;
  }

  public boolean setReal3DInfo(Real3DInfo info) {
    this.info = info;
    return holder != null;
  }
}
