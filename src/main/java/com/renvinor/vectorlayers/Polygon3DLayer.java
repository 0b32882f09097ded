/*
 * Vector layer typed to hold 3D polygons, with its projection passed to the base class.
 */
package com.renvinor.vectorlayers;

import com.renvinor.geometry.Polygon3D;
import com.renvinor.projections.Projection;

/**
 * Vector layer of 3D polygons.
 */
public class Polygon3DLayer extends VectorLayer<Polygon3D> {

    public Polygon3DLayer(Projection projection) {
        super(projection);
    }
}
