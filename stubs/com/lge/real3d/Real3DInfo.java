package com.lge.real3d;

/**
 * STAND-IN for LG's Real3D display setting (a device): whether 3D is on and its type and order.
 */
public class Real3DInfo {
  final boolean enabled;
  final int type;
  final int order;

  public Real3DInfo(boolean enabled, int type, int order) {
    this.enabled = enabled;
    this.type = type;
    this.order = order;
  }
}
