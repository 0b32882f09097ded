package com.renvinor.stubs;

/**
 * STAND-IN for a stereo device's system class loader; surefire's argLine makes it the tests'
 * system class loader. MapRenderer3DFlatStereo looks the HTC and LG display classes up through
 * the system class loader, whose android.view.Surface is not the one that Robolectric's sandbox
 * hands the renderer. This loader finds com.htc.* or com.lge.* classes through the thread's
 * context class loader (the sandbox) when the system property renvinor.stereoDisplay is "htc" or
 * "lge", and finds neither otherwise, as on a device without a stereo display.
 */
public class StereoDisplayClassLoader extends ClassLoader {
  public StereoDisplayClassLoader(ClassLoader parent) {
    super(parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (!name.startsWith("com.htc.") && !name.startsWith("com.lge.")) {
      return super.loadClass(name, resolve);
    }
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    String display = System.getProperty("renvinor.stereoDisplay");
    if (display == null || !name.startsWith("com." + display + ".") || context == null || context == this) {
      throw new ClassNotFoundException(name);
    }
    return context.loadClass(name);
  }
}
