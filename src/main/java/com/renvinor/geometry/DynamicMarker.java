package com.renvinor.geometry;

import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * A marker that can be moved. On a layer, setMapPos reprojects it at once with the layer's
 * projection; until then only the unprojected position is stored.
 */
public class DynamicMarker extends Marker {

    public DynamicMarker(MapPos mapPos, Label label,
                         MarkerStyle markerStyle, Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    public DynamicMarker(MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        super(mapPos, label, styleSet, userData);
    }

    /**
     * Before the marker is on a layer this only stores the position; it is converted when the
     * marker is attached.
     */
    public void setMapPos(MapPos mapPos) {
        mapPosOrig = mapPos;
        // Recalculate if already on a layer
        notifyLayerUpdated();
    }
}
