package com.renvinor.geometry;

import com.renvinor.projections.Projection;
import com.renvinor.style.Style;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

/**
 * Represents any object that can be added to the vector layer.
 */
public abstract class VectorElement {
	public final Label label;
	protected final StyleSet<?> styleSet;
	public final Object userData;
	protected Envelope envelope;
	/**
	 * This is null until setActiveStyle runs. It stays null for zooms that have no style. Access
	 * goes through synchronized methods.
	 */
	protected Style activeStyle;

	/**
	 * Constructor of the base object.
	 * 
	 * @param label
	 *            label for the object
	 * @param userData
	 *            optional user data
	 */
	public VectorElement(final Label label, final StyleSet<?> styleSet, final Object userData) {
		this.label = label;
		this.styleSet = styleSet;
		this.userData = userData;
	}

	/**
	 * Returns the envelope of the geometry object in some unspecified projection coordinate system. Useful for spatial
	 * indexing. Will be null before the calculateInternalPos method is called.
	 * 
	 * @return the bounding box of the object
	 */
	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Returns the label object for the geometry.
	 * 
	 * @return label that was set for this geometry object
	 */
	public Label getLabel() {
		return label;
	}

	/**
	 * Implementations must set envelope. getEnvelope returns null until then.
	 */
	public abstract void calculateInternalPos(final Projection proj);
	
	/**
	 * Set the active style for the given zoom level.
	 * @param zoom	appropriate zoom level
	 */
	public synchronized void setActiveStyle(int zoom) {
		// The result may be null for zooms without a style. Subclasses such as Text check for
		// that.
		activeStyle = styleSet.getZoomStyle(zoom);
	}
	
	/**
	 * Returns the currently active style.
	 * @return	currently active style
	 */
	public synchronized Style getActiveStyle() {
		return activeStyle;
	}
}
