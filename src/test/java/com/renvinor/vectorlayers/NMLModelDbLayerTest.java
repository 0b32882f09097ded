/*
 * Builds a temporary buildings SQLite file with the BuildingsDatabase test helper, opens an
 * NMLModelDbLayer on it and calls calculateVisibleElements with a 0..10 degree view and a zoom.
 * The tests check which models come back and with what envelope and style, that models are reused
 * across calls, that textures load in the background under a footprint limit, and how the layer
 * behaves below the first styled zoom or on a database it cannot use.
 */
package com.renvinor.vectorlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renvinor.components.Envelope;
import com.renvinor.db.BuildingsDatabase;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.EPSG4326;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.utils.Const;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NMLModelDbLayerTest {
  /**
   * Factor from degrees to internal units, so the asserts can be written in degrees.
   */
  private static final float K = Const.LAT_LON_TO_INTERNAL;
  /** Degrees 0 .. 10 in x and y. */
  private static final Envelope VIEW = new Envelope(0, 10 * K, 0, 10 * K);

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File dbFile;
  private StyleSet<ModelStyle> styles;

  @Before
  public void setUp() throws Exception {
    // The file is created and then deleted, which leaves a free path in the temporary folder for
    // BuildingsDatabase to create.
    dbFile = folder.newFile("buildings.sqlite");
    dbFile.delete();
    // Styles start at zoom 14 only, which sets the lowest zoom at which the layer returns models.
    styles = new StyleSet<ModelStyle>();
    styles.setZoomStyle(14, ModelStyle.builder().build());
  }

  /**
   * The layer reads the file at dbFile with the given texture level and texture footprint limit.
   */
  private NMLModelDbLayer layer(int textureLevel, int maxTextureFootprint) {
    return new NMLModelDbLayer(new EPSG4326(), dbFile.getPath(), 100, textureLevel, maxTextureFootprint, styles);
  }

  /**
   * Keys each model by its label title. A model with no label goes under the null key.
   */
  private static Map<String, NMLModel> byFolder(List<NMLModel> models) {
    Map<String, NMLModel> result = new HashMap<String, NMLModel>();
    for (NMLModel model : models) {
      result.put(model.getLabel() != null ? ((DefaultLabel) model.getLabel()).getTitle() : null, model);
    }
    return result;
  }

  @Test
  public void returnsTheModelsInsideTheViewAndReusesThem() throws Exception {
    try (BuildingsDatabase db = new BuildingsDatabase(dbFile, true)) {
      db.addBuilding(1, "a", 1, 1, BuildingsDatabase.model(0).toByteArray());
      db.addBuilding(2, null, 3, 5, BuildingsDatabase.model(0).toByteArray());
      // Building 3 at (50, 50) lies outside the view, and building 4's bytes are not a valid
      // model.
      db.addBuilding(3, "far", 50, 50, BuildingsDatabase.model(0).toByteArray());
      db.addBuilding(4, "broken", 6, 6, new byte[] { 1, 2, 3 });
    }
    NMLModelDbLayer layer = layer(0, 1000);
    layer.calculateVisibleElements(VIEW, 15);
    Map<String, NMLModel> models = byFolder(layer.getVisibleElements());

    // Only the two buildings inside the view come back. The broken one is skipped after a log
    // line, and the far one is never returned.
    assertEquals(2, models.size());
    // Building 2 was placed at (3, 5), and its envelope spans 3..4 in x and 5..6 in y in degrees.
    Envelope envelope = models.get(null).getInternalState().envelope;
    assertEquals(3 * K, envelope.getMinX(), 0.01);
    assertEquals(4 * K, envelope.getMaxX(), 0.01);
    assertEquals(5 * K, envelope.getMinY(), 0.01);
    assertEquals(6 * K, envelope.getMaxY(), 0.01);
    assertEquals(1 * K, models.get("a").getInternalState().mapPos.x, 0.01);
    // At zoom 15 the model takes the zoom 14 style, the only one set so far.
    assertSame(ModelStyle.class, models.get("a").getInternalState().activeStyle.getClass());
    assertTrue(ShadowLog.getLogsForTag(Log.TAG).stream().anyMatch(item -> item.msg.startsWith("NMLModelDbLayer: Failed to load model!")));

    // Reused at another zoom, the model takes that zoom's style.
    ModelStyle closer = ModelStyle.builder().build();
    styles.setZoomStyle(16, closer);
    layer.calculateVisibleElements(VIEW, 16);
    // The same model object comes back at the new zoom, and its active style is changed to the
    // zoom 16 style.
    assertSame(models.get("a"), byFolder(layer.getVisibleElements()).get("a"));
    assertSame(closer, models.get("a").getInternalState().activeStyle);
  }

  @Test
  public void returnsNothingBelowTheFirstStyledZoom() throws Exception {
    try (BuildingsDatabase db = new BuildingsDatabase(dbFile, true)) {
      db.addBuilding(1, "a", 1, 1, BuildingsDatabase.model(0).toByteArray());
    }
    NMLModelDbLayer layer = layer(0, 1000);
    layer.calculateVisibleElements(VIEW, 13);
    // At zoom 13, below the first styled zoom 14, the visible list is null, not an empty list.
    assertNull(layer.getVisibleElements());
  }

  @Test
  public void loadsTexturesInTheBackgroundWithinTheFootprint() throws Exception {
    try (BuildingsDatabase db = new BuildingsDatabase(dbFile, true)) {
      // "roof" is named by the model but never added as a texture, so only "wall" can load.
      db.addBuilding(1, "a", 1, 1, BuildingsDatabase.model(0, "wall", "roof").toByteArray());
      db.addTexture("wall", 8);
    }
    // Footprints: 8 x 8 gives 42, 4 x 4 gives 10, so levels 1 (4 x 4) to 3 (1 x 1) are loaded.
    NMLModelDbLayer layer = layer(0, 20);
    layer.calculateVisibleElements(VIEW, 15);
    NMLModel model = layer.getVisibleElements().get(0);

    // Textures load on a background thread, so the test polls for up to 5 seconds.
    long deadline = System.currentTimeMillis() + 5000;
    while (model.getInternalState().textureMap.isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    assertEquals(1, model.getInternalState().textureMap.size());
    // The entry is read under the key "mwall".
    NMLPackage.Texture texture = model.getInternalState().textureMap.get("mwall").nmlTexture;
    assertEquals(4, texture.getWidth());
    assertEquals(3, texture.getMipmapsCount());
    assertEquals(1, texture.getMipmaps(0).byteAt(0));
    // Level 3 is 1 x 1, and its 4 bytes are one RGBA pixel.
    assertEquals(4, texture.getMipmaps(2).size());
    assertEquals(1, model.getMipChainMap().get("wall").getMinLevel());
  }

  @Test
  public void aDatabaseWithoutFootprintsLeavesTheLayerEmpty() throws Exception {
    // Creating with false and closing at once leaves a database the layer finds no matching data
    // in.
    new BuildingsDatabase(dbFile, false).close();
    NMLModelDbLayer layer = layer(0, 1000);
    layer.calculateVisibleElements(VIEW, 15);
    assertNull(layer.getVisibleElements());
    assertTrue(ShadowLog.getLogsForTag(Log.TAG).stream().anyMatch(item -> item.msg.equals("NMLModelDbLayer: Could not find a matching DBLayer!")));
  }
}
