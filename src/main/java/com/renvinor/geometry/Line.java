package com.renvinor.geometry;

import com.renvinor.components.Envelope;
import com.renvinor.components.MapPos;
import com.renvinor.projections.Projection;
import com.renvinor.style.LineStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.ui.Label;
import com.renvinor.utils.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the unprojected vertices and label position; edges, envelope and internal label position
 * exist only in the internal state, once the line is attached to a layer.
 */
public class Line extends Geometry {
	private final List<MapPos> mapPosesOrig;
	private MapPos labelMapPosOrig;

	public Line(final List<MapPos> mapPoses, final Label label,
			final LineStyle lineStyle, final Object userData) {
		this(mapPoses, label, new StyleSet<LineStyle>(lineStyle), userData);
	}

	public Line(final List<MapPos> mapPoses, final Label label,
			final StyleSet<LineStyle> styleSet, final Object userData) {
		super(label, styleSet, userData);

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
			final MapPos mapPos1 = mapPoses.get(middleIndex);
			final MapPos mapPos2 = mapPoses.get(middleIndex + 1);
			this.labelMapPosOrig = new MapPos(mapPos1.x + (mapPos2.x - mapPos1.x) / 2, mapPos1.y + (mapPos2.y - mapPos1.y) / 2);
		} else {
			// Odd number
			final MapPos mapPos = mapPoses.get(mapPoses.size() / 2);
			// Odd count puts the label on the middle vertex, e.g. 5 vertices give index 2.
			this.labelMapPosOrig = new MapPos(mapPos.x, mapPos.y);
		}


	}

	@Override
	public LineInternalState getInternalState() {
		return (LineInternalState) internalState;
	}

	@Override
	public void calculateInternalState() {
		final Projection projection = layer.getProjection();
		final MapPos labelMapPos = projection.toInternal(labelMapPosOrig.x, labelMapPosOrig.y);
		final ArrayList<EdgeInfo> lines = new ArrayList<EdgeInfo>();

		// Envelope bounds start from ±500000, so internal coordinates are expected inside that
		// range.
		double minX = +Const.UNIT_SIZE;
		double minY = +Const.UNIT_SIZE;
		double maxX = -Const.UNIT_SIZE;
		double maxY = -Const.UNIT_SIZE;
		MapPos prevMapPos = null;

		for (final MapPos origMapPos : mapPosesOrig) {
			final MapPos mapPos = projection.toInternal(origMapPos.x, origMapPos.y);
			minX = Math.min(minX, mapPos.x);
			minY = Math.min(minY, mapPos.y);
			maxX = Math.max(maxX, mapPos.x);
			maxY = Math.max(maxY, mapPos.y);
			if (prevMapPos != null) {
				// Edge i runs from vertex i to i+1.
				lines.add(new EdgeInfo(prevMapPos, mapPos));
			}
			prevMapPos = mapPos;
		}

		setInternalState(new LineInternalState(labelMapPos, lines, new Envelope(minX, maxX, minY, maxY)));
	}

	@Override
	public MapPos calculateInternalClickPos(MapPos clickPos) {
		LineInternalState internalState = getInternalState();
		return internalState != null ? internalState.labelMapPos : null;
	}

	/**
	 * One edge in internal coordinates. rotationDeg is the direction of the edge's right-hand
	 * normal, along which the renderer widens the line: an edge towards +x gives -90.
	 */
	public static class EdgeInfo {
		public final double mapPosX1, mapPosY1;
		public final double mapPosX2, mapPosY2;
		public final float rotationDeg;

		public EdgeInfo(MapPos mapPos1, MapPos mapPos2) {
			mapPosX1 = mapPos1.x;
			mapPosY1 = mapPos1.y;
			mapPosX2 = mapPos2.x;
			mapPosY2 = mapPos2.y;
			rotationDeg = (float) Math.atan2(mapPosY2 - mapPosY1, mapPosX2 - mapPosX1) * Const.RAD_TO_DEG - 90.0f;
		}
	}

	public static class LineInternalState extends VectorElement.InternalState {
		public final MapPos labelMapPos;
		public final ArrayList<EdgeInfo> edges;

		LineInternalState(MapPos labelMapPos, ArrayList<EdgeInfo> edges, Envelope envelope) {
			super(envelope);
			this.labelMapPos = labelMapPos;
			this.edges = edges;
		}
	}
}
