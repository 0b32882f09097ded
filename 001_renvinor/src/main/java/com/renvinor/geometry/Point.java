package com.renvinor.geometry;

import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.PointStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;

/**
 * mapPos and envelope stay null until calculateInternalPos converts the stored position.
 */
public class Point extends Geometry {

	private ImmutableMapPos mapPosOrig;
	private ImmutableMapPos mapPos;

	public Point(ImmutableMapPos mapPos, Label label, PointStyle pointStyle, Object userData) {
		this(mapPos, label, new StyleSet<PointStyle>(pointStyle), userData);
	}
	
	public Point(ImmutableMapPos mapPos, Label label, final StyleSet<PointStyle> styles, final Object userData) {
		super(label, styles, userData);
		this.mapPosOrig = mapPos;
	}

	public ImmutableMapPos getMapPos() {
		return mapPos;
	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		this.mapPos = projection.toInternal(mapPosOrig.x,mapPosOrig.y);
		// The envelope is a single point with zero width and height.
		this.envelope = new Envelope(new Coordinate(mapPos.x, mapPos.y));
	}

}
