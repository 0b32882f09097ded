package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Keeps the projection from the last calculateInternalPos so setMapPos can reproject at once;
 * until then only the unprojected position is stored.
 */
public class DynamicMarker extends Marker {
    private Projection projection;
    private ImmutableMapPos mapPosOrig;

    public DynamicMarker(ImmutableMapPos mapPos, Label label,
                         MarkerStyle markerStyle, Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    public DynamicMarker(ImmutableMapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        super(mapPos, label, styleSet, userData);
        mapPosOrig = mapPos;
    }

    /**
     * Before any projection is known this only stores the position; it is converted on the next
     * calculateInternalPos.
     */
    public void setMapPos(ImmutableMapPos mapPos) {
        mapPosOrig = mapPos;
        // Recalculate if projection already set
        if (this.projection != null) {
            this.mapPos = projection.toInternal(mapPosOrig.x, mapPosOrig.y);
        }
    }

    @Override
    public void calculateInternalPos(Projection projection) {
        this.projection = projection;
        this.mapPos = projection.toInternal(mapPosOrig.x,mapPosOrig.y);
    }
}
