package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Stores the position as given; mapPos and envelope stay null until calculateInternalPos converts
 * it with a projection.
 */
public class Marker extends VectorElement {
    protected ImmutableMapPos mapPosOrig;
    protected ImmutableMapPos mapPos;

    public Marker(ImmutableMapPos mapPos, Label label,
                         MarkerStyle markerStyle, Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    public Marker(ImmutableMapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPosOrig = mapPos;
    }
    
    public ImmutableMapPos getMapPos() {
	    return mapPos;
    }

    @Override
    public void calculateInternalPos(Projection projection) {
        this.mapPos = projection.toInternal(mapPosOrig.x, mapPosOrig.y);
        // The envelope is a single point with zero width and height.
        this.envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
    }
}
