package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.MarkerStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Stores the position as given; its internal form and envelope are in the internal state, which
 * stays null until the marker is attached to a layer.
 */
public class Marker extends VectorElement {
    protected MapPos mapPosOrig;
    /**
     * Markers with a higher display order are drawn over those with a lower one.
     */
    protected int displayOrder;

    public Marker(MapPos mapPos, Label label,
                         MarkerStyle markerStyle, Object userData) {
        this(mapPos, label, new StyleSet<MarkerStyle>(markerStyle), userData);
    }
    
    public Marker(MapPos mapPos, Label label, StyleSet<MarkerStyle> styleSet, Object userData) {
        super(label, styleSet, userData);
        this.mapPosOrig = mapPos;
    }
    
    public MapPos getMapPos() {
	    return mapPosOrig;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
        refreshRendering();
    }

    @Override
    public MarkerInternalState getInternalState() {
        return (MarkerInternalState) internalState;
    }

    @Override
    public void calculateInternalState() {
        MapPos mapPos = layer.getProjection().toInternal(mapPosOrig.x, mapPosOrig.y);
        // The envelope is a single point with zero width and height.
        setInternalState(new MarkerInternalState(new MapPos(mapPos.x, mapPos.y, mapPosOrig.z), new Envelope(mapPos.x, mapPos.y)));
    }

    @Override
    public MapPos calculateInternalClickPos(MapPos clickPos) {
        MarkerInternalState internalState = getInternalState();
        return internalState != null ? internalState.mapPos : null;
    }

    public static class MarkerInternalState extends VectorElement.InternalState {
        public final MapPos mapPos;

        MarkerInternalState(MapPos mapPos, Envelope envelope) {
            super(envelope);
            this.mapPos = mapPos;
        }
    }
}
