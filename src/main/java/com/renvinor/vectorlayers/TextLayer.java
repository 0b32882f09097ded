package com.renvinor.vectorlayers;

import com.renvinor.geometry.Text;
import com.renvinor.projections.Projection;

/**
 * Vector layer of texts. A z-ordered layer is drawn together with the other z-ordered layers,
 * sorted by depth, instead of on its own.
 */
public class TextLayer extends VectorLayer<Text> {
    private final boolean zOrdered;

    public TextLayer(Projection projection) {
        this(projection, false);
    }

    public TextLayer(Projection projection, boolean zOrdered) {
        super(projection);
        this.zOrdered = zOrdered;
    }

    public boolean isZOrdered() {
        return zOrdered;
    }
}
