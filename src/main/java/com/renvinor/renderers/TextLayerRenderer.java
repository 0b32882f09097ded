/*
 * Draws the visible texts of a TextLayer as textured quads that face the camera, keeping one GL
 * texture per distinct TextureInfo. synchronize must run on the GL thread before draw: it takes
 * the layer's current visible texts, reuses or builds their textures, deletes textures no text
 * uses any more, and stores the list that draw walks. Two maps are swapped on every sync so that
 * the previous sync's textures can be looked up while the new set is built. dispose deletes every
 * texture still held.
 */
package com.renvinor.renderers;

import com.renvinor.components.MapPos;
import com.renvinor.components.TextureInfo;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.style.TextStyle;
import com.renvinor.utils.GLUtils;
import com.renvinor.vectorlayers.TextLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class TextLayerRenderer implements VectorLayerRenderer {

    private final TextLayer layer;
    /**
     * Texts drawn by draw; replaced as a whole on each sync, never changed in place.
     */
    private List<Text> drawElements = new ArrayList<Text>();
    /**
     * Textures in use after the latest sync, keyed by TextureInfo so texts that share one share a
     * texture.
     */
    private Map<TextureInfo, Integer> textureMap = new HashMap<TextureInfo, Integer>();
    /**
     * Between syncs this map is always empty; during a sync it holds the previous sync's textures.
     */
    private Map<TextureInfo, Integer> oldTextureMap = new HashMap<TextureInfo, Integer>();

   public TextLayerRenderer(TextLayer layer) {
        this.layer = layer;
    }

    @Override
    public boolean isZOrdered() {
        return layer.isZOrdered();
    }

    @Override
    public boolean isSynchronized() {
        return true;
    }

    @Override
    public void synchronize(GL10 gl) {
        // A hidden layer, or a null list from the layer, is treated as empty, so the sync below
        // deletes every texture.
        List<Text> visibleElements = layer.isVisible() ? layer.getVisibleElements() : null;
        if (visibleElements == null) {
            visibleElements = new ArrayList<Text>();
        }

        // Swap textures
        Map<TextureInfo, Integer> tmpTextureMap = oldTextureMap;
        oldTextureMap = textureMap;
        textureMap = tmpTextureMap;

        // Create textures for new texture infos
        for (Text text : visibleElements) {
            if (text.getInternalState().activeStyle == null) {
                // Texts without an active style get no texture; draw skips them too.
                continue;
            }

            TextureInfo textureInfo = text.getInternalState().textureInfo;
            // Look up this sync's map, then the previous one, so a shared or surviving texture is
            // carried over instead of rebuilt.
            Integer textureId = textureMap.containsKey(textureInfo) ? textureMap.get(textureInfo) : oldTextureMap.get(textureInfo);
            if (textureId == null) {
                // Create texture and set parameters
                synchronized (textureInfo) {
                    // Locking the TextureInfo keeps its bitmap from being changed by another
                    // thread while it is uploaded.
                    textureId = GLUtils.buildTexture(gl, textureInfo.bitmap);
                }
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            } 
            textureMap.put(textureInfo, textureId);
        }

        // Destroy textures not used anymore
        for (Map.Entry<TextureInfo, Integer> entry : oldTextureMap.entrySet()) {
            TextureInfo textureInfo = entry.getKey();
            Integer textureId = entry.getValue();
            if (!textureMap.containsKey(textureInfo)) {
                GLUtils.deleteTexture(gl, textureId); 
            }
        }
        // Cleared so the next sync swaps in an empty map.
        oldTextureMap.clear();

        drawElements = visibleElements;
    }

    @Override
    public void dispose(GL10 gl) {
        for (Integer textureId : textureMap.values()) {
            GLUtils.deleteTexture(gl, textureId);
        }
        textureMap.clear();
        drawElements = new ArrayList<Text>();
    }

    @Override
    public void draw(GL10 gl, CameraState camera) {
        // Initialize GL state
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        MapPos cameraPos = camera.cameraPos;
        for (Text text : drawElements) {
            // Each of the three checks skips a text that synchronize gave no texture, for example
            // because its style became null after the sync.
            TextStyle activeStyle = (TextStyle) text.getInternalState().activeStyle;
            if (activeStyle == null) {
                continue;
            }

            TextureInfo textureInfo = text.getInternalState().textureInfo;
            if (textureInfo == null) {
                continue;
            }
            Integer textureId = textureMap.get(textureInfo);
            if (textureId == null) {
                continue;
            }
            
            MapPos mapPos = text.getInternalState().mapPos;
            gl.glPushMatrix();
            {
                // Moves to the text's position relative to the camera, then applies the camera's
                // rotation about Z and tilt about X so the quad faces the viewer.
                gl.glTranslatef((float) (mapPos.x - cameraPos.x), (float) (mapPos.y - cameraPos.y), (float) (activeStyle.offset3DZ - cameraPos.z));
                gl.glRotatef(camera.rotationDeg, 0, 0, 1);
                gl.glRotatef(camera.tiltDeg, 1, 0, 0);
                // Anchor and 2D offsets are in pixels, so they are divided by zoomPow2 to keep a
                // fixed screen size: anchorX 1, width 64, offset2DX 0 and zoomPow2 2 give
                // 1*64*0.5/2 = 16 units.
                gl.glTranslatef((activeStyle.anchorX * textureInfo.width * 0.5f + activeStyle.offset2DX) / camera.zoomPow2, (activeStyle.anchorY * textureInfo.height * 0.5f + activeStyle.offset2DY) / camera.zoomPow2, 0);
                // Scales the quad to the texture's pixel size at the current zoom.
                gl.glScalef(textureInfo.width / camera.zoomPow2, textureInfo.height / camera.zoomPow2, 1);

                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
                gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureInfo.texCoordBuf);
                GLUtils.drawQuad(gl);
            }
            gl.glPopMatrix();
        }

        // Restore GL state
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void drawPicking(GL10 gl, CameraState camera, PickingState picking) {
    }

    @Override
    public MapPos calculateElementLabelPos(VectorElement element, CameraState camera, MapPos clickPos) {
        // Texts report their own map position; any other element falls back to the click position.
        if (element instanceof Text) {
            return ((Text)element).getInternalState().mapPos;
        } else {
            return clickPos;
        }
    }
}
