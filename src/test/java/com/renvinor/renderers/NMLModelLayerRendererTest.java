/*
 * Tests NMLModelLayerRenderer on an NMLModelLayer drawn into a recording GL. Each model has one
 * triangle per texture id from the BuildingsDatabase test helper, and each texture is 256 x 256
 * RGBA. setVisibleElementsList stands in for culling. synchronize() uploads textures under a
 * memory budget and may stop partway, so it must run before draw() or drawPicking(). Which models
 * were drawn is read back from each draw's first vertex.
 */
package com.renvinor.renderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.MapPos;
import com.renvinor.components.Vector;
import com.renvinor.db.BuildingsDatabase;
import com.renvinor.geometry.NMLModel;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.EPSG4326;
import com.renvinor.stubs.RecordingGL;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.vectorlayers.NMLModelLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMLModelLayerRendererTest {
  /**
   * A column-major identity used as both camera matrices, so recorded vertices keep their model
   * coordinates.
   */
  private static final float[] IDENTITY = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
  private final NMLModelLayer layer = new NMLModelLayer(new EPSG4326());
  private final NMLModelLayerRenderer renderer = new NMLModelLayerRenderer(layer);
  private final RecordingGL gl = new RecordingGL();

  /**
   * A model at (1, 1) whose triangle is shifted by shiftX metres, with a 256 x 256 RGBA texture
   * (256K) for each texture id.
   */
  private NMLModel model(long id, long[] parentIds, float shiftX, String... textureIds) {
    NMLModel model = new NMLModel(id, parentIds, new MapPos(1, 1), Arrays.asList(new MapPos(1, 1), new MapPos(2, 2)), null,
        new StyleSet<ModelStyle>(ModelStyle.builder().build()), BuildingsDatabase.model(shiftX, textureIds), null);
    layer.add(model);
    for (String textureId : textureIds) {
      // One mip level (level 0) of a 256 x 256 texture filled with byte 0, set as the model's mip
      // chain for that texture id.
      List<NMLPackage.Texture> level = Collections.singletonList(BuildingsDatabase.texture(256, (byte) 0));
      model.updateTexture(textureId, model.new MipChain(0, level));
    }
    return model;
  }

  /**
   * A camera at the model's own position with up vector (0, 1, 0) and zoom 15, with no rotation or
   * tilt.
   */
  private CameraState camera(NMLModel model) {
    return new CameraState(model.getInternalState().mapPos, model.getInternalState().mapPos, new Vector(0, 1, 0), 15, 0, 0,
        IDENTITY, IDENTITY, null);
  }

  /** The shift of each triangle drawn (its first vertex is at shiftX - 100). */
  private List<Float> drawnShifts(NMLModel cameraModel) {
    // Clearing first leaves only this draw pass in the recorder's list.
    gl.glClear(RecordingGL.GL_COLOR_BUFFER_BIT);
    renderer.draw(gl, camera(cameraModel));
    List<Float> shifts = new ArrayList<Float>();
    for (RecordingGL.DrawCall draw : gl.draws) {
      shifts.add(draw.vertices[0] + 100);
    }
    // Sorted because only which triangles are drawn is asserted, not their order.
    Collections.sort(shifts);
    return shifts;
  }

  @Test
  public void uploadsTexturesWithinTheBudgetAndDrawsOnlyReadyModels() {
    NMLModel first = model(1, new long[0], 1, "t1");
    NMLModel second = model(2, new long[0], 2, "t2");
    NMLModel third = model(3, new long[0], 3, "t3");
    layer.setVisibleElementsList(Arrays.asList(first, second, third));

    // 256K + 128K each against 512K: the second upload overdraws the budget and stops the pass.
    renderer.synchronize(gl);
    // The pass uploaded two textures and then stopped, so only the first two models are ready and
    // drawn.
    assertEquals(2, gl.textures.size());
    assertFalse(renderer.isSynchronized());
    assertEquals(2, drawnShifts(first).size());

    // The next pass uploads the remaining texture and completes, so all three models draw.
    renderer.synchronize(gl);
    assertEquals(3, gl.textures.size());
    assertTrue(renderer.isSynchronized());
    assertEquals(Arrays.asList(1f, 2f, 3f), drawnShifts(first));
  }

  @Test
  public void keepsAReadyParentForAModelNotYetReady() {
    // A textureless parent is ready after a single synchronize.
    NMLModel parent = model(1, new long[0], 10);
    layer.setVisibleElementsList(Collections.singletonList(parent));
    renderer.synchronize(gl);

    // Parent ids 5 and 1: no model has id 5, and 1 is the ready parent. Three textures at 384K
    // each cannot all fit in one 512K pass, so after the first pass the child is not ready and its
    // parent's triangle (shift 10) is drawn instead.
    NMLModel child = model(2, new long[] { 5, 1 }, 20, "a", "b", "c");
    layer.setVisibleElementsList(Collections.singletonList(child));
    renderer.synchronize(gl);
    assertEquals(Arrays.asList(10f), drawnShifts(child));

    renderer.synchronize(gl);
    // Once all three textures are in, the child draws its three triangles and the parent is no
    // longer drawn.
    assertEquals(Arrays.asList(20f, 20f, 20f), drawnShifts(child));
  }

  @Test
  public void picksAModelOrItsProxyBackFromItsColour() {
    NMLModel model = model(1, new long[0], 0);
    layer.setVisibleElementsList(Collections.singletonList(model));
    renderer.synchronize(gl);
    // The picking pass draws into a 100 x 100 viewport, and the centre pixel (50, 50) falls on the
    // model's triangle.
    gl.glViewport(0, 0, 100, 100);

    PickingState pickingState = new PickingState();
    renderer.drawPicking(gl, camera(model), pickingState);
    assertSame(model, pickingState.resolve(gl, 50, 50));

    // After proxy 7 is added, the same pixel resolves to the proxy. Its label position is the very
    // MapPos object of its model.
    NMLModel.Proxy proxy = model.addProxy(7, new DefaultLabel("part"), null);
    gl.glClear(RecordingGL.GL_COLOR_BUFFER_BIT);
    pickingState = new PickingState();
    renderer.drawPicking(gl, camera(model), pickingState);
    assertSame(proxy, pickingState.resolve(gl, 50, 50));
    assertSame(model.getInternalState().mapPos, renderer.calculateElementLabelPos(proxy, camera(model), null));
  }
}
