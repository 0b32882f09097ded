package com.renvinor.geometry;

import com.renvinor.components.EdgeInfo;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.vividsolutions.jts.geom.Envelope;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the unprojected vertices and label position; edges, envelope and internal label position
 * exist only after calculateInternalPos.
 */
public class Line extends Geometry {
	private final List<EdgeInfo> lines;
	private final List<ImmutableMapPos> mapPosesOrig;
	private ImmutableMapPos labelMapPosOrig;
	private ImmutableMapPos labelMapPos;

	public Line(final List<ImmutableMapPos> mapPoses, final Label label,
			final LineStyle LineStyle, final Object userData) {
		this(mapPoses, label, new StyleSet<LineStyle>(LineStyle), userData);
	}

	public Line(final List<ImmutableMapPos> mapPoses, final Label label,
			final StyleSet<LineStyle> styleSet, final Object userData) {
		super(label, styleSet, userData);
		lines = new LinkedList<EdgeInfo>();

		// With fewer than two vertices there is no edge, and the middle-segment lookup below would
		// index out of range.
		if (mapPoses.size() < 2) {
			throw new RuntimeException("LineString requires at least 2 vertices!");
		}
		this.mapPosesOrig = mapPoses;

		// TODO - This should be weighted so that true middles are found
		if (mapPoses.size() % 2 == 0) {
			// Even number
			final int middleIndex = mapPoses.size() / 2 - 1;

			// Even count puts the label halfway along the middle segment, e.g. 4 vertices give
			// middleIndex 1, between vertices 1 and 2.
			final ImmutableMapPos mapPos1 = mapPoses.get(middleIndex);
			final ImmutableMapPos mapPos2 = mapPoses.get(middleIndex + 1);
			this.labelMapPosOrig = new ImmutableMapPos(mapPos1.x + (mapPos2.x - mapPos1.x) / 2, mapPos1.y + (mapPos2.y - mapPos1.y) / 2);
		} else {
			// Odd number
			final ImmutableMapPos mapPos = mapPoses.get(mapPoses.size() / 2);
			// Odd count puts the label on the middle vertex, e.g. 5 vertices give index 2.
			this.labelMapPosOrig = new ImmutableMapPos(mapPos.x, mapPos.y);
		}


	}

	@Override
	public void calculateInternalPos(final Projection projection) {
		this.labelMapPos = projection.toInternal(labelMapPosOrig.x, labelMapPosOrig.y);

		// Envelope bounds start from ±500000, so internal coordinates are expected inside that
		// range.
		float minX = +500000;
		float minY = +500000;
		float maxX = -500000;
		float maxY = -500000;
		ImmutableMapPos prevMapPos = null;

		for (final ImmutableMapPos origMapPos : mapPosesOrig) {
			final ImmutableMapPos mapPos = projection.toInternal(origMapPos.x, origMapPos.y);
			minX = Math.min(minX, mapPos.x);
			minY = Math.min(minY, mapPos.y);
			maxX = Math.max(maxX, mapPos.x);
			maxY = Math.max(maxY, mapPos.y);
			if (prevMapPos != null) {
				// Edge i runs from vertex i to i+1; after the loop one more entry with a null end
				// is added for the last vertex.
				lines.add(new EdgeInfo(prevMapPos, mapPos));
			}
			prevMapPos = mapPos;
		}
		// TODO - Check if needed
		lines.add(new EdgeInfo(prevMapPos, null));

		this.envelope = new Envelope(minX, maxX, minY, maxY);
	}

	public ImmutableMapPos getLabelMapPos() {
		return labelMapPos;
	}
	
	public List<EdgeInfo> getEdgeInfo() {
		return lines;
	}
}
