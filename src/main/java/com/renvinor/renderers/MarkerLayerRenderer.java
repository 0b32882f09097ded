/*
 * Draws a marker layer's visible markers as textured quads turned to face the camera, and draws
 * them again with per-element colors for picking. Both draw and drawPicking copy the layer's
 * visible list into sortedElements, sort it by display order and then far-to-near depth, and walk
 * it, gathering consecutive markers that share one active style into drawElements. Each run goes
 * to drawMarkers, which fills reusable vertex, texture coordinate and picking color buffers,
 * issues GL draws in blocks no larger than the GL vertex limit, and clears the buffers. The
 * comparator, both lists and the buffers are instance state reused on every call, so calls must
 * not overlap.
 */
package com.renvinor.renderers;

import com.renvinor.cache.TextureInfoCache;
import com.renvinor.components.Color;
import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Marker;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.MarkerStyle;
import com.renvinor.utils.ByteVertexBuffer;
import com.renvinor.utils.ColorUtils;
import com.renvinor.utils.Const;
import com.renvinor.utils.FloatVertexBuffer;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.MarkerLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Marker layer visible elements renderer implementation.
 * 
 * 
 */
public class MarkerLayerRenderer implements VectorLayerRenderer {

    /**
     * Raw Comparator whose camera field must be set before sorting; sortByDepth assigns it just
     * before each Collections.sort.
     */
    private static class MarkerDepthComparator implements Comparator {
        CameraState camera;

        /**
         * Orders first by display order, then by clip-space w, so farther markers come first and
         * nearer ones are drawn over them.
         */
        public int compareByDepth(Marker marker1, Marker marker2) {
            // Compare by display order first
            int displayOrderDiff = marker1.getDisplayOrder() - marker2.getDisplayOrder();
            if (displayOrderDiff != 0) {
                return displayOrderDiff;
            }
            
            // Perspective / depth sorting
            float[] modelviewProjectionMatrix = camera.modelviewProjectionMatrix;
            MapPos pos1 = marker1.getInternalState().mapPos;
            MapPos pos2 = marker2.getInternalState().mapPos;

            // Under OpenGL's column-major layout, indices 3, 7, 11 and 15 form the fourth row, so
            // each sum is the point's clip-space w, which grows with distance in front of a
            // perspective camera. zdiff is w2 minus w1: with w1 = 10 and w2 = 4, zdiff is -6 and
            // marker1 sorts first.
            double zdiff = -((pos1.x * modelviewProjectionMatrix[3] + pos1.y * modelviewProjectionMatrix[7] + pos1.z * modelviewProjectionMatrix[11] + modelviewProjectionMatrix[15]) 
                    - (pos2.x * modelviewProjectionMatrix[3] + pos2.y * modelviewProjectionMatrix[7] + pos2.z * modelviewProjectionMatrix[11] + modelviewProjectionMatrix[15]));
            if (zdiff != 0) {
                return zdiff < 0 ? -1 : 1;
            }

            // Equal keys return 0, and since Collections.sort is stable such markers keep the
            // layer's order.
            return 0;
        }

        @Override
        public int compare(Object object1, Object object2) {
            // A non-Marker argument fails here with a ClassCastException.
            return compareByDepth((Marker) object1, (Marker) object2);
        }
    }

    private final MarkerLayer layer;
    private final TextureInfoCache styleCache;

    /**
     * One comparator is reused for every sort; only its camera changes.
     */
    private final MarkerDepthComparator markerComparator = new MarkerDepthComparator();
    /**
     * sortedElements is rebuilt on each draw; drawElements holds only the current run of markers
     * with the same style.
     */
    private ArrayList<Marker> sortedElements = new ArrayList<Marker>();
    private ArrayList<Marker> drawElements = new ArrayList<Marker>();

    /**
     * These buffers gather one run's geometry and are emptied at the end of every drawMarkers
     * call.
     */
    private FloatVertexBuffer markerVertices = new FloatVertexBuffer();
    private FloatVertexBuffer markerTexCoords = new FloatVertexBuffer();
    private ByteVertexBuffer pickingColors = new ByteVertexBuffer();
    /**
     * Scratch bytes reused for each marker's encoded picking id.
     */
    private byte[] pickingColor = new byte[4];

    public MarkerLayerRenderer(MarkerLayer layer, TextureInfoCache styleCache) {
        this.layer = layer;
        this.styleCache = styleCache;
    }

    /**
     * Nothing to upload here; textures are fetched from styleCache during drawing.
     */
    @Override
    public void synchronize(GL10 gl) {
    }

    @Override
    public boolean isSynchronized() {
        return true;
    }

    @Override
    public boolean isZOrdered() {
        return layer.isZOrdered();
    }

    /**
     * Textures belong to styleCache, so nothing is released here.
     */
    @Override
    public void dispose(GL10 gl) {
    }

    @Override
    public void draw(GL10 gl, CameraState camera) {
        List<Marker> visibleElements = this.layer.getVisibleElements();
        // A null list returns before any GL state is touched.
        if (visibleElements == null) {
            return;
        }
        sortByDepth(visibleElements, camera);
        MarkerStyle currentStyle = null;
        // Markers with no active style are skipped. Runs split on style identity: styles A, A, B,
        // A give three flushes, [A, A], [B], [A], because depth order wins over style grouping.
        for (Marker visibleElement : sortedElements) {
            MarkerStyle markerStyle = ((MarkerStyle) visibleElement.getInternalState().activeStyle);
            if (markerStyle == null) {
                continue;
            }

            if (currentStyle != markerStyle && currentStyle != null) {
                drawMarkers(gl, drawElements, currentStyle, camera, null);
                drawElements.clear();
                currentStyle = null;
            }
            drawElements.add(visibleElement);
            currentStyle = markerStyle;
        }

        // Flushes the last run; currentStyle stays null only when no marker had a style.
        if (currentStyle != null) {
            drawMarkers(gl, drawElements, currentStyle, camera, null);
            drawElements.clear();
        }

        // Resets the color drawMarkers set from the style so later layers draw unaltered.
        gl.glColor4f(1, 1, 1, 1);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public MapPos calculateElementLabelPos(VectorElement element, CameraState camera, MapPos origin) {
        // Non-Marker elements fall through and get origin back unchanged.
        if (element instanceof Marker) {
            Marker marker = (Marker) element;
            MarkerStyle markerStyle = ((MarkerStyle) marker.getInternalState().activeStyle);
            
            // we need to know 2D height to offset 3D position
            float height2d = markerStyle.textureInfo.height / camera.zoomPow2;
            // offset 2d by vertical vector (vector towards camera in 3D)
            float localOffset2d = height2d * (float) Math.cos(camera.tiltDeg * Const.DEG_TO_RAD); 
            MapPos markerPos = marker.getInternalState().mapPos;
            double x = markerPos.x + camera.upVector.x * localOffset2d;
            double y = markerPos.y + camera.upVector.y * localOffset2d;
            // add 3d height 
            double z = height2d * Math.sin(camera.tiltDeg * Const.DEG_TO_RAD) + markerStyle.offset3DZ; 
            return new MapPos(x, y, z);
        }
        return origin;
    }

    @Override
    public void drawPicking(GL10 gl, CameraState camera, PickingState pickingState) {
        // Same grouping as draw, but passing pickingState so each quad is colored by element id.
        List<Marker> visibleElements = this.layer.getVisibleElements();
        if (visibleElements == null) {
            return;
        }
        sortByDepth(visibleElements, camera);
        MarkerStyle currentStyle = null;
        for (Marker visibleElement : sortedElements) {
            MarkerStyle markerStyle = ((MarkerStyle) visibleElement.getInternalState().activeStyle);
            if (markerStyle == null) {
                continue;
            }

            if (currentStyle != markerStyle && currentStyle != null) {
                drawMarkers(gl, drawElements, currentStyle, camera, pickingState);
                drawElements.clear();
                currentStyle = null;
            }
            drawElements.add(visibleElement);
            currentStyle = markerStyle;
        }

        if (currentStyle != null) {
            drawMarkers(gl, drawElements, currentStyle, camera, pickingState);
            drawElements.clear();
        }

        // No glColor reset is needed here, since the picking path colors vertices from the color
        // array.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    /**
     * Copies into sortedElements, so the layer's own list is never reordered.
     */
    private void sortByDepth(List<Marker> visibleElements, CameraState camera) {
        sortedElements.clear();
        if (visibleElements != null) {
            sortedElements.addAll(visibleElements);
        }
        markerComparator.camera = camera;
        Collections.sort(sortedElements, markerComparator);
    }

    private void drawMarkers(GL10 gl, List<Marker> markers, MarkerStyle markerStyle, CameraState camera, PickingState pickingState) {
        MapPos cameraPos = camera.cameraPos;

        // Picking uses the style's separate picking texture.
        TextureInfo textureInfo = (pickingState != null ? markerStyle.pickingTextureInfo : markerStyle.textureInfo);
        // offset billboards by anchor and 2D offset
        float offsetX = (textureInfo.width * 0.5f * markerStyle.anchorX + markerStyle.offset2DX) / camera.zoomPow2;
        float offsetY = (textureInfo.height * 0.5f * markerStyle.anchorY + markerStyle.offset2DY) / camera.zoomPow2;
        float halfWidth = textureInfo.width * 0.5f / camera.zoomPow2;
        float halfHeight = textureInfo.height * 0.5f / camera.zoomPow2;

        // Eight coordinates give the four corners in the same order as s1 to s4 below: (-,-),
        // (+,-), (-,+), (+,+).
        float tx1 = textureInfo.texCoords[0];
        float ty1 = textureInfo.texCoords[1];
        float tx2 = textureInfo.texCoords[2];
        float ty2 = textureInfo.texCoords[3];
        float tx3 = textureInfo.texCoords[4];
        float ty3 = textureInfo.texCoords[5];
        float tx4 = textureInfo.texCoords[6];
        float ty4 = textureInfo.texCoords[7];

        // Negated angles turn the quad against the camera's tilt and rotation so that it faces the
        // viewer.
        float cosX = (float) Math.cos(-camera.tiltDeg * Const.DEG_TO_RAD);
        float sinX = (float) Math.sin(-camera.tiltDeg * Const.DEG_TO_RAD);
        float cosZ = (float) Math.cos(-camera.rotationDeg * Const.DEG_TO_RAD);
        float sinZ = (float) Math.sin(-camera.rotationDeg * Const.DEG_TO_RAD);

        float sx1 = -halfWidth + offsetX;
        float sy1 = -halfHeight + offsetY;
        float sx2 = halfWidth + offsetX;
        float sy2 = -halfHeight + offsetY;
        float sx3 = -halfWidth + offsetX;
        float sy3 = halfHeight + offsetY;
        float sx4 = halfWidth + offsetX;
        float sy4 = halfHeight + offsetY;

        for (Marker marker : markers) {
            MapPos internalPos = marker.getInternalState().mapPos;
            // Vertices are relative to cameraPos, so they land correctly only under a modelview
            // whose origin is the camera position.
            float dx = (float) (internalPos.x - cameraPos.x);
            float dy = (float) (internalPos.y - cameraPos.y);
            float dz = (float) (markerStyle.offset3DZ - cameraPos.z);

            // billboard rotation by -rotation and -tilt
            float cx1 = sx1 * cosZ + sy1 * (cosX * sinZ) + dx;
            float cy1 = sx1 * -sinZ + sy1 * (cosX * cosZ) + dy;
            float cz1 = sy1 * -sinX + dz;
            float cx2 = sx2 * cosZ + sy2 * (cosX * sinZ) + dx;
            float cy2 = sx2 * -sinZ + sy2 * (cosX * cosZ) + dy;
            float cz2 = sy2 * -sinX + dz;
            float cx3 = sx3 * cosZ + sy3 * (cosX * sinZ) + dx;
            float cy3 = sx3 * -sinZ + sy3 * (cosX * cosZ) + dy;
            float cz3 = sy3 * -sinX + dz;
            float cx4 = sx4 * cosZ + sy4 * (cosX * sinZ) + dx;
            float cy4 = sx4 * -sinZ + sy4 * (cosX * cosZ) + dy;
            float cz4 = sy4 * -sinX + dz;

            // Two triangles, 1-2-3 and 2-4-3, with six vertices per marker and no index buffer.
            markerVertices.add(cx1, cy1, cz1);
            markerTexCoords.add(tx1, ty1);

            markerVertices.add(cx2, cy2, cz2);
            markerTexCoords.add(tx2, ty2);

            markerVertices.add(cx3, cy3, cz3);
            markerTexCoords.add(tx3, ty3);

            markerVertices.add(cx2, cy2, cz2);
            markerTexCoords.add(tx2, ty2);

            markerVertices.add(cx4, cy4, cz4);
            markerTexCoords.add(tx4, ty4);

            markerVertices.add(cx3, cy3, cz3);
            markerTexCoords.add(tx3, ty3);

            if (pickingState != null) {
                int elementId = pickingState.bindElement(marker);
                ColorUtils.encodeIntAsColor(elementId, this.pickingColor);
                // The same id color on all six vertices makes the whole quad read back as one
                // element.
                for (int i = 0; i < 6; i++) {
                    pickingColors.add(pickingColor[0], pickingColor[1], pickingColor[2], pickingColor[3]);
                }
            }
        }

        // Set drawing color and bind texture
        if (pickingState == null) {
            // The color is premultiplied by alpha: (1, 0, 0, 0.5) becomes (0.5, 0, 0, 0.5).
            Color drawColor = markerStyle.color;
            gl.glColor4f(drawColor.r * drawColor.a, drawColor.g * drawColor.a, drawColor.b * drawColor.a, drawColor.a);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, styleCache.getTexture(gl, textureInfo));
        } else {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, styleCache.getTexture(gl, textureInfo));
            // Nearest filtering keeps texel values from being blended at quad edges; it applies to
            // the bound picking texture.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        }

        // Draw markers from vertex buffer
        int maxVertexBufferSize = GLUtils.getMaxVertexBufferSize(gl);
        // Counts are in vertices, while build offsets are in floats or bytes (×3, ×2, ×4). With
        // 900 vertices and a limit of 384, the blocks hold 384, 384 and 132.
        for (int vertexBlock = 0; vertexBlock < this.markerVertices.size() / 3; vertexBlock += maxVertexBufferSize) {
            int blockSize = Math.min(maxVertexBufferSize, this.markerVertices.size() / 3 - vertexBlock);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.markerVertices.build(vertexBlock * 3, blockSize * 3));
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.markerTexCoords.build(vertexBlock * 2, blockSize * 2));
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            if (pickingState != null) {
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, pickingColors.build(vertexBlock * 4, blockSize * 4));
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
            }
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, blockSize);
        }

        // pickingColors is cleared too, even when it was not filled.
        markerVertices.clear();
        markerTexCoords.clear();
        pickingColors.clear();
    }
}
