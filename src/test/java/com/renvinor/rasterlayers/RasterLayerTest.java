package com.renvinor.rasterlayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renvinor.components.Color;
import com.renvinor.components.Components;
import com.renvinor.components.MapTile;
import com.renvinor.projections.EPSG4326;
import com.renvinor.renderers.MapRenderer;
import com.renvinor.renderers.RasterLayerRenderer;
import com.renvinor.stubs.RecordingGL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A raster layer whose tile source draws its tiles in code, shown through the map
 * renderer and the GL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RasterLayerTest {
  /** Tiles in one flat colour per zoom level; counts the fetches of each tile. */
  static class CodeTiles extends RasterLayer {
    final Map<MapTile, Integer> fetches = new HashMap<MapTile, Integer>();

    CodeTiles(int minZoom, int maxZoom) {
      super(new EPSG4326(), minZoom, maxZoom);
    }

    @Override
    public Bitmap fetchTile(MapTile tile) {
      // zoom 3 never loads, so its tiles keep their parents standing in
      if (tile.zoom == 3) {
        return null;
      }
      synchronized (this) {
        fetches.put(tile, fetches.containsKey(tile) ? fetches.get(tile) + 1 : 1);
      Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.argb(255, tile.zoom * 20, 0, 0));
      return bitmap;
      }
    }
  }

  private static void frames(MapRenderer renderer, GL10 gl, int count) throws InterruptedException {
    for (int i = 0; i < count; i++) {
      renderer.onDrawFrame(gl);
      Thread.sleep(20);
    }
  }

  @Test
  public void theViewsTilesAreFetchedOnceAndDrawnWithTheParentStandingIn() throws Exception {
    Components components = new Components();
    MapRenderer renderer = components.mapRenderers.getMapRenderer();
    RecordingGL gl = new RecordingGL();
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 400, 300);
    CodeTiles layer = new CodeTiles(0, 5);
    components.layers.addLayer(layer);
    renderer.updateZoom(2);
    frames(renderer, gl, 30);

    // Zoom 2 tiles under the view, each fetched once, drawn with their own texture.
    List<RasterLayer.TileDrawData> tiles = layer.getVisibleTiles();
    assertTrue(tiles.size() > 0);
    for (RasterLayer.TileDrawData tile : tiles) {
      assertEquals(1e6 / 4, tile.maxX - tile.minX, 1e-6);
      assertNotEquals(0, components.textureMemoryCache.getWithoutMod(tile.fullTileId));
    }
    for (int count : layer.fetches.values()) {
      assertEquals(1, count);
    }
    assertTrue(layer.fetches.containsKey(new MapTile(1, 1, 2)));

    // A new zoom level: its tiles stand in with a quarter of their loaded parent until fetched.
    renderer.updateZoom(3);
    frames(renderer, gl, 5);
    // the cull runs in the background: wait for it to see the new zoom
    for (int i = 0; i < 200 && layer.getVisibleTiles().get(0).maxX - layer.getVisibleTiles().get(0).minX > 1e6 / 8 + 1; i++) {
      frames(renderer, gl, 1);
    }
    List<RasterLayer.TileDrawData> standIns = layer.getVisibleTiles();
    RasterLayer.TileDrawData tile = standIns.get(0);
    assertEquals(1e6 / 8, tile.maxX - tile.minX, 1e-6);
    int parentX = (int) Math.floor((tile.minX + 5e5) / 2.5e5);
    int parentY = (int) Math.floor((5e5 - tile.maxY) / 2.5e5);
    assertEquals(layer.getFullTileId(new MapTile(parentX, parentY, 2)), tile.fullTileId);
    float[] texCoords = new float[8];
    tile.texBuf.get(texCoords).position(0);
    assertEquals(0.5f, Math.abs(texCoords[2] - texCoords[0]), 1e-6);
  }

  @Test
  public void newTilesFadeInOverAboutTenSynchronizations() {
    Components components = new Components();
    CodeTiles layer = new CodeTiles(0, 5);
    RasterLayerRenderer renderer = new RasterLayerRenderer(layer, components.textureMemoryCache, components.options);
    RecordingGL gl = new RecordingGL();
    List<RasterLayer.TileDrawData> first = new ArrayList<RasterLayer.TileDrawData>();
    layer.setVisibleTiles(first);
    renderer.synchronize(gl);
    assertTrue(renderer.isSynchronized());

    layer.setVisibleTiles(new ArrayList<RasterLayer.TileDrawData>(java.util.Arrays.asList(new RasterLayer.TileDrawData(1, 0, 0, 1, 1, null))));
    int syncs = 1;
    renderer.synchronize(gl);
    while (!renderer.isSynchronized()) {
      renderer.synchronize(gl);
      syncs++;
    }
    assertTrue(syncs >= 9 && syncs <= 11);

    // No fading when fading is off or the tiles are translucent.
    components.options.setTileFading(false);
    layer.setVisibleTiles(new ArrayList<RasterLayer.TileDrawData>());
    renderer.synchronize(gl);
    assertTrue(renderer.isSynchronized());
    components.options.setTileFading(true);
    layer.setTileColor(new Color(0x80ffffff));
    layer.setVisibleTiles(new ArrayList<RasterLayer.TileDrawData>(first));
    layer.setVisibleTiles(java.util.Arrays.asList(new RasterLayer.TileDrawData(2, 0, 0, 1, 1, null)));
    renderer.synchronize(gl);
    assertTrue(renderer.isSynchronized());
  }
}
