package com.renvinor.components;

/**
 * Settings of one map that its renderers read: the clear colour, the stereo mode and its
 * strength, tile fading, kinetic motions and the size of the tile texture cache. The stereo mode
 * takes effect when the map renderer is created (the first MapRenderers.getMapRenderer call); the
 * others are read every frame.
 */
public class Options {
  private volatile Color clearColor = new Color(0xffffffff);
  private volatile boolean stereoMode = false;
  private volatile float stereoModeStrength = 1.0f;
  private volatile boolean tileFading = true;
  private volatile boolean kineticPanning = true;
  private volatile boolean kineticRotation = true;
  private volatile int textureMemoryCacheSize = 16 * 1024 * 1024;

  /**
   * The colour the screen is cleared with before each frame (not premultiplied).
   */
  public Color getClearColor() {
    return clearColor;
  }

  public void setClearColor(Color clearColor) {
    this.clearColor = clearColor;
  }

  /**
   * Whether the map asks for the stereo renderer (MapRenderer3DFlatStereo), which draws one image
   * per eye where a stereo display is present and falls back to mono elsewhere.
   */
  public boolean isStereoMode() {
    return stereoMode;
  }

  public void setStereoMode(boolean stereoMode) {
    this.stereoMode = stereoMode;
  }

  /**
   * Scales the eye separation of the stereo renderer; 1 is the default, 0 gives no depth.
   */
  public float getStereoModeStrength() {
    return stereoModeStrength;
  }

  public void setStereoModeStrength(float stereoModeStrength) {
    this.stereoModeStrength = stereoModeStrength;
  }

  /**
   * Whether raster layers fade new tiles in over the old ones (each layer may also turn it off).
   */
  public boolean isTileFading() {
    return tileFading;
  }

  public void setTileFading(boolean tileFading) {
    this.tileFading = tileFading;
  }

  /**
   * Whether a pan gesture keeps moving the map after the finger is lifted.
   */
  public boolean isKineticPanning() {
    return kineticPanning;
  }

  public void setKineticPanning(boolean kineticPanning) {
    this.kineticPanning = kineticPanning;
  }

  /**
   * Whether a rotation gesture keeps rotating the map after the fingers are lifted.
   */
  public boolean isKineticRotation() {
    return kineticRotation;
  }

  public void setKineticRotation(boolean kineticRotation) {
    this.kineticRotation = kineticRotation;
  }

  /**
   * The most bytes of tile textures kept in GL memory (4 bytes a pixel); the least recently used
   * tiles are freed beyond it.
   */
  public int getTextureMemoryCacheSize() {
    return textureMemoryCacheSize;
  }

  public void setTextureMemoryCacheSize(int textureMemoryCacheSize) {
    this.textureMemoryCacheSize = textureMemoryCacheSize;
  }
}
