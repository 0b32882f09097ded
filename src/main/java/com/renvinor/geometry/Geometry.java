package com.renvinor.geometry;

import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;

/**
 * Base of the flat geometries that a GeometryLayer holds: points, lines and polygons.
 */
public abstract class Geometry extends VectorElement {

	public Geometry(Label label, StyleSet<?> styles, Object userData) {
		super(label, styles, userData);
	}
}
