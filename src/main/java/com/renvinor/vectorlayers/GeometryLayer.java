package com.renvinor.vectorlayers;

import com.renvinor.geometry.Geometry;
import com.renvinor.projections.Projection;

/**
 * Vector layer of points, lines and polygons.
 */
public class GeometryLayer extends VectorLayer<Geometry> {

    public GeometryLayer(Projection projection) {
        super(projection);
    }
}
