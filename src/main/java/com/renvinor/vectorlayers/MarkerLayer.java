package com.renvinor.vectorlayers;

import com.renvinor.geometry.Marker;
import com.renvinor.projections.Projection;

/**
 * Vector layer of markers. A z-ordered layer is drawn together with the other z-ordered layers,
 * sorted by depth, instead of on its own.
 */
public class MarkerLayer extends VectorLayer<Marker> {
    private final boolean zOrdered;

    public MarkerLayer(Projection projection) {
        this(projection, false);
    }

    public MarkerLayer(Projection projection, boolean zOrdered) {
        super(projection);
        this.zOrdered = zOrdered;
    }

    public boolean isZOrdered() {
        return zOrdered;
    }
}
