package com.renvinor.vectorlayers;

import com.renvinor.geometry.NMLModel;
import com.renvinor.projections.Projection;

/**
 * Vector layer of 3D models (NML).
 */
public class NMLModelLayer extends VectorLayer<NMLModel> {

    public NMLModelLayer(Projection projection) {
        super(projection);
    }
}
