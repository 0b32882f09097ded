/*
 * Answers OpenGL ES 1.x calls from Java fields: matrix, pointer, texture and buffer calls change
 * that state, and each glDrawArrays or glDrawElements copies the state then in force into a
 * DrawCall. Pointers, client states and matrices must therefore be set before the draw that uses
 * them. glReadPixels replays the DrawCalls kept since the last colour clear in software, and none
 * of the no-op calls at the end affect what it returns.
 */
package com.renvinor.stubs;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * STAND-IN for the GPU device: an OpenGL ES 1.x (GL10/GL11) context without a GPU, for tests and
 * the example. It records what the code does, so that a test can read it back:
 * <ul>
 * <li>{@link #draws}: each glDrawArrays/glDrawElements since the last glClear of the colour buffer,
 * with the vertices, colours and texture coordinates that the bound pointers and the count
 * address, the current colour, the bound texture and the matrices and viewport in force;</li>
 * <li>{@link #textures}: textures made by glGenTextures, their glTexImage2D pixels and parameters
 * (glDeleteTextures removes them, {@link #deletedTextures} lists the ids);</li>
 * <li>{@link #matrixLoads} and {@link #viewports}: matrices loaded and viewports set, in order;</li>
 * <li>glReadPixels: the recorded triangles are rasterized into the pixels read (vertex colour,
 * or the current colour; depth test as enabled; textures and blending are not applied), so a
 * picking test reads back the colour the code drew under a point.</li>
 * </ul>
 * Queries answer from the state set here; {@link #integers} holds the glGetIntegerv answers a
 * test may change (GL_MAX_TEXTURE_SIZE and so on). Buffer objects (glGenBuffers, glBufferData,
 * glBindBuffer) work as vertex and index sources. Every other call is a no-op.
 */
public class RecordingGL implements GL10, GL11 {

  /** One recorded draw call. Arrays hold the addressed elements in draw order (indices expanded). */
  public static class DrawCall {
    public int mode;
    public int count;
    /** Components per vertex (the glVertexPointer size), and count * vertexSize values; null if the vertex array was off. */
    public int vertexSize;
    public float[] vertices;
    /** count * 4 values in 0..1, null if the colour array was off. */
    public float[] colors;
    /** Components per texture coordinate, and count * texCoordSize values; null if the texcoord array was off. */
    public int texCoordSize;
    public float[] texCoords;
    /** Current colour (glColor4f) at the draw. */
    public float[] color;
    /** Texture bound to GL_TEXTURE_2D, or 0 when GL_TEXTURE_2D was disabled. */
    public int texture;
    public float[] modelview;
    public float[] projection;
    public int[] viewport;
    boolean depthTest;
    int depthFunc;
    boolean depthMask;
  }

  /** A texture object. */
  public static class Texture {
    public final int id;
    public int width;
    public int height;
    public int format;
    /** Level 0 pixels as handed to glTexImage2D (null if none were given). */
    public byte[] pixels;
    public final Map<Integer, Float> parameters = new HashMap<Integer, Float>();

    Texture(int id) {
      this.id = id;
    }
  }

  /** A glLoadMatrixf, glMultMatrixf or glLoadIdentity call, with the matrix mode then in force. */
  public static class MatrixLoad {
    public final String call;
    public final int mode;
    public final float[] matrix;

    MatrixLoad(String call, int mode, float[] matrix) {
      this.call = call;
      this.mode = mode;
      this.matrix = matrix;
    }
  }

  /** Vertex attribute pointer: client buffer, or a buffer object plus byte offset. */
  private static class Pointer {
    int size;
    int type;
    int stride;
    Buffer buffer;
    int position;
    ByteBuffer vbo;
  }

  public final List<DrawCall> draws = new ArrayList<DrawCall>();
  public final Map<Integer, Texture> textures = new HashMap<Integer, Texture>();
  public final List<Integer> deletedTextures = new ArrayList<Integer>();
  public final List<MatrixLoad> matrixLoads = new ArrayList<MatrixLoad>();
  public final List<int[]> viewports = new ArrayList<int[]>();
  public final Map<Integer, Integer> integers = new HashMap<Integer, Integer>();
  public final Set<Integer> enabled = new HashSet<Integer>();
  public final Set<Integer> clientStates = new HashSet<Integer>();
  public final float[] color = { 1, 1, 1, 1 };
  public final float[] clearColor = { 0, 0, 0, 0 };
  public final int[] viewport = new int[4];
  public int boundTexture;

  private int matrixMode = GL_MODELVIEW;
  private final Map<Integer, ArrayList<float[]>> matrixStacks = new HashMap<Integer, ArrayList<float[]>>();
  private int nextName = 1;
  private final Map<Integer, ByteBuffer> buffers = new HashMap<Integer, ByteBuffer>();
  private int arrayBuffer;
  private int elementBuffer;
  private final Pointer vertexPointer = new Pointer();
  private final Pointer colorPointer = new Pointer();
  private final Pointer texCoordPointer = new Pointer();
  private int alphaFunc = GL_ALWAYS;
  private float alphaRef;
  private int depthFunc = GL_LESS;
  private boolean depthMask = true;

  public RecordingGL() {
    integers.put(GL_MAX_TEXTURE_SIZE, 2048);
    integers.put(GL_MAX_TEXTURE_UNITS, 2);
    integers.put(GL_MAX_MODELVIEW_STACK_DEPTH, 16);
    integers.put(GL_MAX_PROJECTION_STACK_DEPTH, 2);
    integers.put(GL_MAX_LIGHTS, 8);
    integers.put(GL_DEPTH_BITS, 16);
    for (int mode : new int[] { GL_MODELVIEW, GL_PROJECTION, GL_TEXTURE }) {
      ArrayList<float[]> stack = new ArrayList<float[]>();
      stack.add(identity());
      matrixStacks.put(mode, stack);
    }
  }

  /** Current top of the modelview stack (a copy). */
  public float[] getModelviewMatrix() {
    return top(GL_MODELVIEW).clone();
  }

  /** Current top of the projection stack (a copy). */
  public float[] getProjectionMatrix() {
    return top(GL_PROJECTION).clone();
  }

  // ---- Matrices

  private static float[] identity() {
    float[] m = new float[16];
    m[0] = m[5] = m[10] = m[15] = 1;
    return m;
  }

  private float[] top(int mode) {
    ArrayList<float[]> stack = matrixStacks.get(mode);
    return stack.get(stack.size() - 1);
  }

  /** Column-major a * b. */
  private static float[] multiply(float[] a, float[] b) {
    float[] r = new float[16];
    for (int col = 0; col < 4; col++) {
      for (int row = 0; row < 4; row++) {
        float s = 0;
        for (int k = 0; k < 4; k++) {
          s += a[k * 4 + row] * b[col * 4 + k];
        }
        r[col * 4 + row] = s;
      }
    }
    return r;
  }

  private void multTop(float[] m) {
    float[] t = top(matrixMode);
    System.arraycopy(multiply(t, m), 0, t, 0, 16);
  }

  public void glMatrixMode(int mode) { matrixMode = mode; }
  public void glLoadIdentity() {
    System.arraycopy(identity(), 0, top(matrixMode), 0, 16);
    matrixLoads.add(new MatrixLoad("glLoadIdentity", matrixMode, identity()));
  }
  public void glLoadMatrixf(float[] m, int offset) {
    System.arraycopy(m, offset, top(matrixMode), 0, 16);
    matrixLoads.add(new MatrixLoad("glLoadMatrixf", matrixMode, top(matrixMode).clone()));
  }
  public void glLoadMatrixf(FloatBuffer m) {
    float[] a = new float[16];
    m.duplicate().get(a);
    glLoadMatrixf(a, 0);
  }
  public void glMultMatrixf(float[] m, int offset) {
    float[] a = new float[16];
    System.arraycopy(m, offset, a, 0, 16);
    multTop(a);
    matrixLoads.add(new MatrixLoad("glMultMatrixf", matrixMode, a));
  }
  public void glMultMatrixf(FloatBuffer m) {
    float[] a = new float[16];
    m.duplicate().get(a);
    glMultMatrixf(a, 0);
  }
  /**
   * The stack grows without limit here, although integers reports depths of 16 and 2; OpenGL ES
   * ignores a push beyond the maximum depth and reports GL_STACK_OVERFLOW.
   */
  public void glPushMatrix() { matrixStacks.get(matrixMode).add(top(matrixMode).clone()); }
  public void glPopMatrix() {
    ArrayList<float[]> stack = matrixStacks.get(matrixMode);
    if (stack.size() > 1) {
      stack.remove(stack.size() - 1);
    }
  }
  public void glTranslatef(float x, float y, float z) {
    float[] m = identity();
    m[12] = x;
    m[13] = y;
    m[14] = z;
    multTop(m);
  }
  public void glScalef(float x, float y, float z) {
    float[] m = identity();
    m[0] = x;
    m[5] = y;
    m[10] = z;
    multTop(m);
  }
  public void glRotatef(float angle, float x, float y, float z) {
    float len = (float) Math.sqrt(x * x + y * y + z * z);
    x /= len;
    y /= len;
    z /= len;
    float c = (float) Math.cos(Math.toRadians(angle));
    float s = (float) Math.sin(Math.toRadians(angle));
    float nc = 1 - c;
    float[] m = identity();
    m[0] = x * x * nc + c;
    m[1] = y * x * nc + z * s;
    m[2] = x * z * nc - y * s;
    m[4] = x * y * nc - z * s;
    m[5] = y * y * nc + c;
    m[6] = y * z * nc + x * s;
    m[8] = x * z * nc + y * s;
    m[9] = y * z * nc - x * s;
    m[10] = z * z * nc + c;
    multTop(m);
  }
  public void glFrustumf(float l, float r, float b, float t, float n, float f) {
    float[] m = new float[16];
    m[0] = 2 * n / (r - l);
    m[5] = 2 * n / (t - b);
    m[8] = (r + l) / (r - l);
    m[9] = (t + b) / (t - b);
    m[10] = -(f + n) / (f - n);
    m[11] = -1;
    m[14] = -2 * f * n / (f - n);
    multTop(m);
  }
  public void glOrthof(float l, float r, float b, float t, float n, float f) {
    float[] m = identity();
    m[0] = 2 / (r - l);
    m[5] = 2 / (t - b);
    m[10] = -2 / (f - n);
    m[12] = -(r + l) / (r - l);
    m[13] = -(t + b) / (t - b);
    m[14] = -(f + n) / (f - n);
    multTop(m);
  }

  public void glViewport(int x, int y, int width, int height) {
    viewport[0] = x;
    viewport[1] = y;
    viewport[2] = width;
    viewport[3] = height;
    viewports.add(viewport.clone());
  }

  // ---- State

  public void glEnable(int cap) { enabled.add(cap); }
  public void glDisable(int cap) { enabled.remove(cap); }
  public boolean glIsEnabled(int cap) { return enabled.contains(cap); }
  public void glEnableClientState(int array) { clientStates.add(array); }
  public void glDisableClientState(int array) { clientStates.remove(array); }
  public void glColor4f(float r, float g, float b, float a) {
    color[0] = r;
    color[1] = g;
    color[2] = b;
    color[3] = a;
  }
  public void glColor4x(int r, int g, int b, int a) { glColor4f(r / 65536f, g / 65536f, b / 65536f, a / 65536f); }
  public void glColor4ub(byte r, byte g, byte b, byte a) { glColor4f((r & 0xff) / 255f, (g & 0xff) / 255f, (b & 0xff) / 255f, (a & 0xff) / 255f); }
  public void glClearColor(float r, float g, float b, float a) {
    clearColor[0] = r;
    clearColor[1] = g;
    clearColor[2] = b;
    clearColor[3] = a;
  }
  /** Clearing the colour buffer empties {@link #draws}: they are what the framebuffer holds. */
  public void glClear(int mask) {
    if ((mask & GL_COLOR_BUFFER_BIT) != 0) {
      draws.clear();
    }
  }
  public void glAlphaFunc(int func, float ref) {
    alphaFunc = func;
    alphaRef = ref;
  }
  public void glDepthFunc(int func) { depthFunc = func; }
  public void glDepthMask(boolean flag) { depthMask = flag; }

  // ---- Queries

  public void glGetIntegerv(int pname, int[] params, int offset) {
    if (pname == GL_ALPHA_TEST_FUNC) {
      params[offset] = alphaFunc;
    } else if (pname == GL_VIEWPORT) {
      System.arraycopy(viewport, 0, params, offset, 4);
    } else if (pname == GL_MATRIX_MODE) {
      params[offset] = matrixMode;
    } else if (pname == GL_TEXTURE_BINDING_2D) {
      params[offset] = boundTexture;
    } else if (pname == GL_ARRAY_BUFFER_BINDING) {
      params[offset] = arrayBuffer;
    } else if (integers.containsKey(pname)) {
      params[offset] = integers.get(pname);
    }
    // Unknown names leave params unchanged, as a driver does on GL_INVALID_ENUM.
  }
  public void glGetIntegerv(int pname, IntBuffer params) {
    int[] a = new int[4];
    glGetIntegerv(pname, a, 0);
    for (int i = 0; i < Math.min(4, params.remaining()); i++) {
      params.put(params.position() + i, a[i]);
    }
  }
  public void glGetFloatv(int pname, float[] params, int offset) {
    if (pname == GL_ALPHA_TEST_REF) {
      params[offset] = alphaRef;
    } else if (pname == GL_CURRENT_COLOR) {
      System.arraycopy(color, 0, params, offset, 4);
    } else if (pname == GL_MODELVIEW_MATRIX) {
      System.arraycopy(top(GL_MODELVIEW), 0, params, offset, 16);
    } else if (pname == GL_PROJECTION_MATRIX) {
      System.arraycopy(top(GL_PROJECTION), 0, params, offset, 16);
    }
  }
  public void glGetFloatv(int pname, FloatBuffer params) {
    float[] a = new float[16];
    glGetFloatv(pname, a, 0);
    params.duplicate().put(a, 0, Math.min(16, params.remaining()));
  }
  public String glGetString(int name) {
    switch (name) {
    case GL_VENDOR: return "renvinor stand-in";
    case GL_RENDERER: return "RecordingGL";
    case GL_VERSION: return "OpenGL ES-CM 1.1";
    case GL_EXTENSIONS: return "";
    default: return null;
    }
  }
  /**
   * Always reports no error, even for calls that OpenGL ES would flag, so a test cannot rely on
   * glGetError to catch a wrong call.
   */
  public int glGetError() { return GL_NO_ERROR; }

  // ---- Textures

  public void glGenTextures(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) {
      int id = nextName++;
      textures.put(id, new Texture(id));
      ids[offset + i] = id;
    }
  }
  public void glGenTextures(int n, IntBuffer ids) {
    int[] a = new int[n];
    glGenTextures(n, a, 0);
    ids.duplicate().put(a);
  }
  public void glDeleteTextures(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) {
      if (textures.remove(ids[offset + i]) != null) {
        deletedTextures.add(ids[offset + i]);
      }
      if (boundTexture == ids[offset + i]) {
        boundTexture = 0;
      }
    }
  }
  public void glDeleteTextures(int n, IntBuffer ids) {
    int[] a = new int[n];
    ids.duplicate().get(a);
    glDeleteTextures(n, a, 0);
  }
  public boolean glIsTexture(int id) { return textures.containsKey(id); }
  public void glBindTexture(int target, int id) {
    boundTexture = id;
    if (id != 0 && !textures.containsKey(id)) {
      textures.put(id, new Texture(id));
    }
  }
  public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
    Texture texture = textures.get(boundTexture);
    // Only level 0 is stored; OpenGL ES keeps the other mipmap levels as well.
    if (texture == null || level != 0) {
      return;
    }
    texture.width = width;
    texture.height = height;
    texture.format = format;
    texture.pixels = pixels instanceof ByteBuffer ? copyBytes((ByteBuffer) pixels, pixels.remaining()) : null;
  }
  public void glTexParameterf(int target, int pname, float param) {
    Texture texture = textures.get(boundTexture);
    if (texture != null) {
      texture.parameters.put(pname, param);
    }
  }
  public void glTexParameterx(int target, int pname, int param) { glTexParameterf(target, pname, param); }
  public void glTexParameteri(int target, int pname, int param) { glTexParameterf(target, pname, param); }

  // ---- Buffer objects

  public void glGenBuffers(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) {
      int id = nextName++;
      buffers.put(id, ByteBuffer.allocate(0));
      ids[offset + i] = id;
    }
  }
  public void glGenBuffers(int n, IntBuffer ids) {
    int[] a = new int[n];
    glGenBuffers(n, a, 0);
    ids.duplicate().put(a);
  }
  public void glDeleteBuffers(int n, int[] ids, int offset) {
    for (int i = 0; i < n; i++) {
      // The array and element bindings are left as they were; OpenGL ES resets a binding to 0 when
      // its bound buffer is deleted.
      buffers.remove(ids[offset + i]);
    }
  }
  public void glDeleteBuffers(int n, IntBuffer ids) {
    int[] a = new int[n];
    ids.duplicate().get(a);
    glDeleteBuffers(n, a, 0);
  }
  public boolean glIsBuffer(int id) { return buffers.containsKey(id); }
  public void glBindBuffer(int target, int id) {
    if (target == GL_ARRAY_BUFFER) {
      arrayBuffer = id;
    } else if (target == GL_ELEMENT_ARRAY_BUFFER) {
      elementBuffer = id;
    }
  }
  public void glBufferData(int target, int size, Buffer data, int usage) {
    ByteBuffer store = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    if (data != null) {
      store.put(toBytes(data, size));
    }
    buffers.put(target == GL_ARRAY_BUFFER ? arrayBuffer : elementBuffer, store);
  }
  public void glBufferSubData(int target, int offset, int size, Buffer data) {
    ByteBuffer store = buffers.get(target == GL_ARRAY_BUFFER ? arrayBuffer : elementBuffer);
    store.position(offset);
    store.put(toBytes(data, size));
  }

  /** The first size bytes of a buffer from its position, in native byte order. */
  private static byte[] toBytes(Buffer data, int size) {
    ByteBuffer bytes = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    if (data instanceof ByteBuffer) {
      return copyBytes((ByteBuffer) data, size);
    } else if (data instanceof FloatBuffer) {
      FloatBuffer src = ((FloatBuffer) data).duplicate();
      while (bytes.remaining() >= 4) {
        bytes.putFloat(src.get());
      }
    } else if (data instanceof ShortBuffer) {
      ShortBuffer src = ((ShortBuffer) data).duplicate();
      while (bytes.remaining() >= 2) {
        bytes.putShort(src.get());
      }
    } else if (data instanceof IntBuffer) {
      IntBuffer src = ((IntBuffer) data).duplicate();
      while (bytes.remaining() >= 4) {
        bytes.putInt(src.get());
      }
    }
    return bytes.array();
  }

  private static byte[] copyBytes(ByteBuffer data, int size) {
    byte[] a = new byte[size];
    data.duplicate().get(a);
    return a;
  }

  // ---- Vertex arrays and drawing

  private void setPointer(Pointer p, int size, int type, int stride, Buffer buffer, int offset) {
    p.size = size;
    p.type = type;
    p.stride = stride;
    p.buffer = buffer;
    p.position = buffer != null ? buffer.position() : offset;
    // The pointer keeps the ByteBuffer that the bound buffer holds at this moment, so a later
    // glBufferData on that buffer is not seen by draws; in OpenGL ES the pointer refers to the
    // buffer object and draws read its new data.
    p.vbo = buffer != null ? null : buffers.get(arrayBuffer);
  }

  public void glVertexPointer(int size, int type, int stride, Buffer pointer) { setPointer(vertexPointer, size, type, stride, pointer, 0); }
  public void glVertexPointer(int size, int type, int stride, int offset) { setPointer(vertexPointer, size, type, stride, null, offset); }
  public void glColorPointer(int size, int type, int stride, Buffer pointer) { setPointer(colorPointer, size, type, stride, pointer, 0); }
  public void glColorPointer(int size, int type, int stride, int offset) { setPointer(colorPointer, size, type, stride, null, offset); }
  public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) { setPointer(texCoordPointer, size, type, stride, pointer, 0); }
  public void glTexCoordPointer(int size, int type, int stride, int offset) { setPointer(texCoordPointer, size, type, stride, null, offset); }

  private static int typeSize(int type) {
    switch (type) {
    case GL_BYTE: case GL_UNSIGNED_BYTE: return 1;
    case GL_SHORT: case GL_UNSIGNED_SHORT: return 2;
    default: return 4;
    }
  }

  /** Reads component c of element i; normalized integer types map to 0..1 (colours). */
  private static float read(Pointer p, int i, int c, boolean normalized) {
    int ts = typeSize(p.type);
    if (p.vbo != null || p.buffer instanceof ByteBuffer) {
      ByteBuffer b = (p.vbo != null ? p.vbo : (ByteBuffer) p.buffer).duplicate().order(ByteOrder.nativeOrder());
      int at = p.position + i * (p.stride == 0 ? p.size * ts : p.stride) + c * ts;
      switch (p.type) {
      case GL_FLOAT: return b.getFloat(at);
      case GL_FIXED: return b.getInt(at) / 65536f;
      case GL_SHORT: return normalized ? b.getShort(at) / 32767f : b.getShort(at);
      case GL_UNSIGNED_BYTE: return normalized ? (b.get(at) & 0xff) / 255f : (b.get(at) & 0xff);
      default: return normalized ? b.get(at) / 127f : b.get(at);
      }
    }
    int step = p.stride == 0 ? p.size : p.stride / ts;
    int at = p.position + i * step + c;
    if (p.buffer instanceof FloatBuffer) {
      return ((FloatBuffer) p.buffer).get(at);
    } else if (p.buffer instanceof ShortBuffer) {
      short s = ((ShortBuffer) p.buffer).get(at);
      return normalized ? s / 32767f : s;
    } else {
      return ((IntBuffer) p.buffer).get(at) / 65536f;
    }
  }

  private float[] readArray(int array, Pointer p, int[] indices, int size, boolean normalized) {
    if (!clientStates.contains(array) || (p.buffer == null && p.vbo == null)) {
      return null;
    }
    float[] values = new float[indices.length * size];
    for (int i = 0; i < indices.length; i++) {
      for (int c = 0; c < size; c++) {
        // A colour pointer of size 3 leaves alpha at 1.
        values[i * size + c] = c < p.size ? read(p, indices[i], c, normalized) : 1;
      }
    }
    return values;
  }

  private void record(int mode, int[] indices) {
    DrawCall draw = new DrawCall();
    draw.mode = mode;
    draw.count = indices.length;
    draw.vertexSize = vertexPointer.size;
    draw.vertices = readArray(GL_VERTEX_ARRAY, vertexPointer, indices, vertexPointer.size, false);
    draw.colors = readArray(GL_COLOR_ARRAY, colorPointer, indices, 4, colorPointer.type != GL_FLOAT && colorPointer.type != GL_FIXED);
    draw.texCoordSize = texCoordPointer.size;
    draw.texCoords = readArray(GL_TEXTURE_COORD_ARRAY, texCoordPointer, indices, texCoordPointer.size, false);
    draw.color = color.clone();
    draw.texture = enabled.contains(GL_TEXTURE_2D) ? boundTexture : 0;
    draw.modelview = getModelviewMatrix();
    draw.projection = getProjectionMatrix();
    draw.viewport = viewport.clone();
    draw.depthTest = enabled.contains(GL_DEPTH_TEST);
    draw.depthFunc = depthFunc;
    draw.depthMask = depthMask;
    draws.add(draw);
  }

  public void glDrawArrays(int mode, int first, int count) {
    int[] indices = new int[count];
    for (int i = 0; i < count; i++) {
      indices[i] = first + i;
    }
    record(mode, indices);
  }
  public void glDrawElements(int mode, int count, int type, Buffer indices) {
    Pointer p = new Pointer();
    p.size = 1;
    p.type = type;
    p.buffer = indices;
    p.position = indices.position();
    record(mode, readIndices(p, count));
  }
  public void glDrawElements(int mode, int count, int type, int offset) {
    Pointer p = new Pointer();
    p.size = 1;
    p.type = type;
    p.vbo = buffers.get(elementBuffer);
    p.position = offset;
    record(mode, readIndices(p, count));
  }

  private static int[] readIndices(Pointer p, int count) {
    int[] indices = new int[count];
    for (int i = 0; i < count; i++) {
      int v = (int) read(p, i, 0, false);
      indices[i] = p.type == GL_UNSIGNED_SHORT ? v & 0xffff : v;
    }
    return indices;
  }

  // ---- Reading pixels back

  /**
   * Rasterizes the recorded triangles into the rectangle read (window coordinates, origin at the
   * bottom left) and writes RGBA bytes, to a ByteBuffer or packed into an IntBuffer.
   */
  public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
    // format and type are ignored and RGBA bytes are always written; OpenGL ES converts to the
    // requested format, such as GL_RGB.
    float[] rgba = new float[width * height * 4];
    float[] depth = new float[width * height];
    for (int i = 0; i < width * height; i++) {
      System.arraycopy(clearColor, 0, rgba, i * 4, 4);
      // Depth always starts at 1, since glClearDepthf does nothing here; OpenGL ES starts from the
      // clear depth value that was set.
      depth[i] = 1;
    }
    for (DrawCall draw : draws) {
      rasterize(draw, x, y, width, height, rgba, depth);
    }
    for (int i = 0; i < width * height; i++) {
      byte[] px = new byte[4];
      for (int c = 0; c < 4; c++) {
        px[c] = (byte) Math.round(Math.max(0, Math.min(1, rgba[i * 4 + c])) * 255);
      }
      if (pixels instanceof ByteBuffer) {
        ((ByteBuffer) pixels).put(pixels.position() + i * 4, px, 0, 4);
      } else {
        ((IntBuffer) pixels).put(pixels.position() + i, ByteBuffer.wrap(px).order(ByteOrder.nativeOrder()).getInt());
      }
    }
  }

  private static void rasterize(DrawCall draw, int rx, int ry, int rw, int rh, float[] rgba, float[] depth) {
    if (draw.vertices == null || (draw.mode != GL_TRIANGLES && draw.mode != GL_TRIANGLE_STRIP && draw.mode != GL_TRIANGLE_FAN)) {
      return;
    }
    float[] mvp = multiply(draw.projection, draw.modelview);
    // Window x, y, depth and clip w of each vertex
    float[] win = new float[draw.count * 4];
    for (int i = 0; i < draw.count; i++) {
      float vx = draw.vertices[i * draw.vertexSize];
      float vy = draw.vertices[i * draw.vertexSize + 1];
      float vz = draw.vertexSize > 2 ? draw.vertices[i * draw.vertexSize + 2] : 0;
      float[] clip = new float[4];
      for (int r = 0; r < 4; r++) {
        clip[r] = mvp[r] * vx + mvp[4 + r] * vy + mvp[8 + r] * vz + mvp[12 + r];
      }
      win[i * 4] = draw.viewport[0] + (clip[0] / clip[3] + 1) * 0.5f * draw.viewport[2];
      win[i * 4 + 1] = draw.viewport[1] + (clip[1] / clip[3] + 1) * 0.5f * draw.viewport[3];
      win[i * 4 + 2] = (clip[2] / clip[3] + 1) * 0.5f;
      win[i * 4 + 3] = clip[3];
    }
    int triangles = draw.mode == GL_TRIANGLES ? draw.count / 3 : Math.max(0, draw.count - 2);
    for (int t = 0; t < triangles; t++) {
      int a, b, c;
      if (draw.mode == GL_TRIANGLES) {
        a = t * 3; b = t * 3 + 1; c = t * 3 + 2;
      } else if (draw.mode == GL_TRIANGLE_STRIP) {
        a = t; b = t + 1; c = t + 2;
      } else {
        a = 0; b = t + 1; c = t + 2;
      }
      // Triangles reaching behind the eye are not drawn.
      if (win[a * 4 + 3] <= 0 || win[b * 4 + 3] <= 0 || win[c * 4 + 3] <= 0) {
        continue;
      }
      float ax = win[a * 4], ay = win[a * 4 + 1], bx = win[b * 4], by = win[b * 4 + 1], cx = win[c * 4], cy = win[c * 4 + 1];
      float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
      if (area == 0) {
        continue;
      }
      int x0 = Math.max(rx, Math.max(draw.viewport[0], (int) Math.floor(Math.min(ax, Math.min(bx, cx)))));
      int x1 = Math.min(rx + rw - 1, Math.min(draw.viewport[0] + draw.viewport[2] - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx)))));
      int y0 = Math.max(ry, Math.max(draw.viewport[1], (int) Math.floor(Math.min(ay, Math.min(by, cy)))));
      int y1 = Math.min(ry + rh - 1, Math.min(draw.viewport[1] + draw.viewport[3] - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy)))));
      for (int py = y0; py <= y1; py++) {
        for (int px = x0; px <= x1; px++) {
          float sx = px + 0.5f, sy = py + 0.5f;
          // Barycentric weights; all share the sign of area inside the triangle.
          float wa = ((bx - sx) * (cy - sy) - (by - sy) * (cx - sx)) / area;
          float wb = ((cx - sx) * (ay - sy) - (cy - sy) * (ax - sx)) / area;
          float wc = 1 - wa - wb;
          if (wa < 0 || wb < 0 || wc < 0) {
            continue;
          }
          int i = (py - ry) * rw + (px - rx);
          float z = wa * win[a * 4 + 2] + wb * win[b * 4 + 2] + wc * win[c * 4 + 2];
          if (draw.depthTest && !depthPasses(draw.depthFunc, z, depth[i])) {
            continue;
          }
          if (draw.depthTest && draw.depthMask) {
            depth[i] = z;
          }
          // The alpha test set by glAlphaFunc is not applied here, so fragments OpenGL ES would
          // discard still colour the pixel.
          for (int k = 0; k < 4; k++) {
            rgba[i * 4 + k] = draw.colors == null ? draw.color[k]
                : wa * draw.colors[a * 4 + k] + wb * draw.colors[b * 4 + k] + wc * draw.colors[c * 4 + k];
          }
        }
      }
    }
  }

  private static boolean depthPasses(int func, float z, float stored) {
    switch (func) {
    case GL_NEVER: return false;
    case GL_LESS: return z < stored;
    case GL_EQUAL: return z == stored;
    case GL_LEQUAL: return z <= stored;
    case GL_GREATER: return z > stored;
    case GL_NOTEQUAL: return z != stored;
    case GL_GEQUAL: return z >= stored;
    default: return true;
    }
  }

  // ---- Fixed-point forms of the recorded calls

  public void glLoadMatrixx(int[] m, int offset) { glLoadMatrixf(fromFixed(m, offset), 0); }
  public void glLoadMatrixx(IntBuffer m) { int[] a = new int[16]; m.duplicate().get(a); glLoadMatrixx(a, 0); }
  public void glMultMatrixx(int[] m, int offset) { glMultMatrixf(fromFixed(m, offset), 0); }
  public void glMultMatrixx(IntBuffer m) { int[] a = new int[16]; m.duplicate().get(a); glMultMatrixx(a, 0); }
  public void glTranslatex(int x, int y, int z) { glTranslatef(x / 65536f, y / 65536f, z / 65536f); }
  public void glScalex(int x, int y, int z) { glScalef(x / 65536f, y / 65536f, z / 65536f); }
  public void glRotatex(int angle, int x, int y, int z) { glRotatef(angle / 65536f, x / 65536f, y / 65536f, z / 65536f); }
  public void glFrustumx(int l, int r, int b, int t, int n, int f) { glFrustumf(l / 65536f, r / 65536f, b / 65536f, t / 65536f, n / 65536f, f / 65536f); }
  public void glOrthox(int l, int r, int b, int t, int n, int f) { glOrthof(l / 65536f, r / 65536f, b / 65536f, t / 65536f, n / 65536f, f / 65536f); }
  public void glClearColorx(int r, int g, int b, int a) { glClearColor(r / 65536f, g / 65536f, b / 65536f, a / 65536f); }
  public void glAlphaFuncx(int func, int ref) { glAlphaFunc(func, ref / 65536f); }

  private static float[] fromFixed(int[] m, int offset) {
    float[] a = new float[16];
    for (int i = 0; i < 16; i++) {
      a[i] = m[offset + i] / 65536f;
    }
    return a;
  }

  // ---- No-ops

  public void glActiveTexture(int texture) {}
  public void glBlendFunc(int sfactor, int dfactor) {}
  public void glClearDepthf(float depth) {}
  public void glClearDepthx(int depth) {}
  public void glClearStencil(int s) {}
  public void glClientActiveTexture(int texture) {}
  public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
  public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) {}
  public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) {}
  public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) {}
  public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) {}
  /**
   * Face culling is ignored, so glReadPixels fills back-facing triangles that OpenGL ES would cull
   * when GL_CULL_FACE is enabled.
   */
  public void glCullFace(int mode) {}
  public void glDepthRangef(float zNear, float zFar) {}
  public void glDepthRangex(int zNear, int zFar) {}
  public void glFinish() {}
  public void glFlush() {}
  public void glFogf(int pname, float param) {}
  public void glFogfv(int pname, float[] params, int offset) {}
  public void glFogfv(int pname, FloatBuffer params) {}
  public void glFogx(int pname, int param) {}
  public void glFogxv(int pname, int[] params, int offset) {}
  public void glFogxv(int pname, IntBuffer params) {}
  public void glFrontFace(int mode) {}
  public void glHint(int target, int mode) {}
  public void glLightModelf(int pname, float param) {}
  public void glLightModelfv(int pname, float[] params, int offset) {}
  public void glLightModelfv(int pname, FloatBuffer params) {}
  public void glLightModelx(int pname, int param) {}
  public void glLightModelxv(int pname, int[] params, int offset) {}
  public void glLightModelxv(int pname, IntBuffer params) {}
  public void glLightf(int light, int pname, float param) {}
  public void glLightfv(int light, int pname, float[] params, int offset) {}
  public void glLightfv(int light, int pname, FloatBuffer params) {}
  public void glLightx(int light, int pname, int param) {}
  public void glLightxv(int light, int pname, int[] params, int offset) {}
  public void glLightxv(int light, int pname, IntBuffer params) {}
  public void glLineWidth(float width) {}
  public void glLineWidthx(int width) {}
  public void glLogicOp(int opcode) {}
  public void glMaterialf(int face, int pname, float param) {}
  public void glMaterialfv(int face, int pname, float[] params, int offset) {}
  public void glMaterialfv(int face, int pname, FloatBuffer params) {}
  public void glMaterialx(int face, int pname, int param) {}
  public void glMaterialxv(int face, int pname, int[] params, int offset) {}
  public void glMaterialxv(int face, int pname, IntBuffer params) {}
  public void glMultiTexCoord4f(int target, float s, float t, float r, float q) {}
  public void glMultiTexCoord4x(int target, int s, int t, int r, int q) {}
  public void glNormal3f(float nx, float ny, float nz) {}
  public void glNormal3x(int nx, int ny, int nz) {}
  public void glNormalPointer(int type, int stride, Buffer pointer) {}
  public void glNormalPointer(int type, int stride, int offset) {}
  public void glPixelStorei(int pname, int param) {}
  public void glPointSize(float size) {}
  public void glPointSizex(int size) {}
  public void glPolygonOffset(float factor, float units) {}
  public void glPolygonOffsetx(int factor, int units) {}
  public void glSampleCoverage(float value, boolean invert) {}
  public void glSampleCoveragex(int value, boolean invert) {}
  /**
   * The scissor box is ignored, so glReadPixels shows drawing outside it; OpenGL ES clips
   * fragments to the box when GL_SCISSOR_TEST is enabled.
   */
  public void glScissor(int x, int y, int width, int height) {}
  public void glShadeModel(int mode) {}
  public void glStencilFunc(int func, int ref, int mask) {}
  public void glStencilMask(int mask) {}
  public void glStencilOp(int fail, int zfail, int zpass) {}
  public void glTexEnvf(int target, int pname, float param) {}
  public void glTexEnvfv(int target, int pname, float[] params, int offset) {}
  public void glTexEnvfv(int target, int pname, FloatBuffer params) {}
  public void glTexEnvx(int target, int pname, int param) {}
  public void glTexEnvxv(int target, int pname, int[] params, int offset) {}
  public void glTexEnvxv(int target, int pname, IntBuffer params) {}
  public void glTexEnvi(int target, int pname, int param) {}
  public void glTexEnviv(int target, int pname, int[] params, int offset) {}
  public void glTexEnviv(int target, int pname, IntBuffer params) {}
  /**
   * Texture.pixels is not updated; OpenGL ES replaces the given region of the texture image.
   */
  public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) {}
  public void glTexParameterfv(int target, int pname, float[] params, int offset) {}
  public void glTexParameterfv(int target, int pname, FloatBuffer params) {}
  public void glTexParameteriv(int target, int pname, int[] params, int offset) {}
  public void glTexParameteriv(int target, int pname, IntBuffer params) {}
  public void glTexParameterxv(int target, int pname, int[] params, int offset) {}
  public void glTexParameterxv(int target, int pname, IntBuffer params) {}
  public void glGetPointerv(int pname, Buffer[] params) {}
  public void glClipPlanef(int plane, float[] equation, int offset) {}
  public void glClipPlanef(int plane, FloatBuffer equation) {}
  public void glClipPlanex(int plane, int[] equation, int offset) {}
  public void glClipPlanex(int plane, IntBuffer equation) {}
  /**
   * params are left unchanged; OpenGL ES fills them with the queried state.
   */
  public void glGetBooleanv(int pname, boolean[] params, int offset) {}
  public void glGetBooleanv(int pname, IntBuffer params) {}
  public void glGetBufferParameteriv(int target, int pname, int[] params, int offset) {}
  public void glGetBufferParameteriv(int target, int pname, IntBuffer params) {}
  public void glGetClipPlanef(int pname, float[] eqn, int offset) {}
  public void glGetClipPlanef(int pname, FloatBuffer eqn) {}
  public void glGetClipPlanex(int pname, int[] eqn, int offset) {}
  public void glGetClipPlanex(int pname, IntBuffer eqn) {}
  public void glGetFixedv(int pname, int[] params, int offset) {}
  public void glGetFixedv(int pname, IntBuffer params) {}
  public void glGetLightfv(int light, int pname, float[] params, int offset) {}
  public void glGetLightfv(int light, int pname, FloatBuffer params) {}
  public void glGetLightxv(int light, int pname, int[] params, int offset) {}
  public void glGetLightxv(int light, int pname, IntBuffer params) {}
  public void glGetMaterialfv(int face, int pname, float[] params, int offset) {}
  public void glGetMaterialfv(int face, int pname, FloatBuffer params) {}
  public void glGetMaterialxv(int face, int pname, int[] params, int offset) {}
  public void glGetMaterialxv(int face, int pname, IntBuffer params) {}
  public void glGetTexEnviv(int env, int pname, int[] params, int offset) {}
  public void glGetTexEnviv(int env, int pname, IntBuffer params) {}
  public void glGetTexEnvxv(int env, int pname, int[] params, int offset) {}
  public void glGetTexEnvxv(int env, int pname, IntBuffer params) {}
  public void glGetTexParameterfv(int target, int pname, float[] params, int offset) {}
  public void glGetTexParameterfv(int target, int pname, FloatBuffer params) {}
  public void glGetTexParameteriv(int target, int pname, int[] params, int offset) {}
  public void glGetTexParameteriv(int target, int pname, IntBuffer params) {}
  public void glGetTexParameterxv(int target, int pname, int[] params, int offset) {}
  public void glGetTexParameterxv(int target, int pname, IntBuffer params) {}
  public void glPointParameterf(int pname, float param) {}
  public void glPointParameterfv(int pname, float[] params, int offset) {}
  public void glPointParameterfv(int pname, FloatBuffer params) {}
  public void glPointParameterx(int pname, int param) {}
  public void glPointParameterxv(int pname, int[] params, int offset) {}
  public void glPointParameterxv(int pname, IntBuffer params) {}
  public void glPointSizePointerOES(int type, int stride, Buffer pointer) {}
}
