/*
 * Holds one map position and, once a layer calls calculateInternalState, projects it with that
 * layer's projection into a PointInternalState with the internal x and y and a zero-size envelope
 * at that spot. Clicks then resolve to that projected position.
 */
package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * The position is kept as given; its internal form and envelope are in the internal state, which
 * stays null until the point is attached to a layer.
 */
public class Point extends Geometry {

	private MapPos mapPosOrig;

	public Point(MapPos mapPos, Label label, PointStyle pointStyle, Object userData) {
		this(mapPos, label, new StyleSet<PointStyle>(pointStyle), userData);
	}
	
	public Point(MapPos mapPos, Label label, final StyleSet<PointStyle> styles, final Object userData) {
		super(label, styles, userData);
		this.mapPosOrig = mapPos;
	}

	public MapPos getMapPos() {
		return mapPosOrig;
	}

	@Override
	public PointInternalState getInternalState() {
		return (PointInternalState) internalState;
	}

	@Override
	public void calculateInternalState() {
		// Only x and y go through the projection, so any z in the given position is dropped from
		// the internal state.
		MapPos mapPos = layer.getProjection().toInternal(mapPosOrig.x,mapPosOrig.y);
		setInternalState(new PointInternalState(mapPos.x, mapPos.y, new Envelope(mapPos.x, mapPos.y)));
	}

	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		PointInternalState internalState = getInternalState();
		// A new MapPos is built from the stored coordinates, and the click position is ignored, so
		// any click on the point reports the same internal spot.
		return internalState != null ? new MapPos(internalState.mapPosX, internalState.mapPosY) : null;
	}

	public static class PointInternalState extends VectorElement.InternalState {
		public final double mapPosX;
		public final double mapPosY;

		PointInternalState(double mapPosX, double mapPosY, Envelope envelope) {
			super(envelope);
			this.mapPosX = mapPosX;
			this.mapPosY = mapPosY;
		}
	}
}
