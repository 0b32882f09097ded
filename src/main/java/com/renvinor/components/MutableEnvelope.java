package com.renvinor.components;

/**
 * Envelope that grows as points are added; empty until the first add.
 */
public class MutableEnvelope extends Envelope {
  private static final long serialVersionUID = 1L;

  public MutableEnvelope() {
  }

  public void add(double x, double y) {
    expandToInclude(x, y);
  }
}
