package com.renvinor.style;

import java.util.Map;
import java.util.TreeMap;

/**
 * Styles of one element by zoom level. A style set from a zoom applies at that zoom and above, up
 * to the next zoom that has a style of its own; below the first zoom there is no style, and a
 * null style hides the element from its zoom on.
 *
 * @param <T> the style type
 */
public class StyleSet<T extends Style> {
    private final TreeMap<Integer, T> zoomStyles = new TreeMap<Integer, T>();

    public StyleSet() {
    }

    /**
     * One style for all zoom levels.
     */
    public StyleSet(T style) {
        setZoomStyle(0, style);
    }

    /**
     * Uses the given style from minZoom on.
     */
    public void setZoomStyle(int minZoom, T style) {
        zoomStyles.put(minZoom, style);
    }

    /**
     * Returns the style for the zoom level, or null when there is none.
     */
    public T getZoomStyle(int zoom) {
        Map.Entry<Integer, T> entry = zoomStyles.floorEntry(zoom);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Returns the lowest zoom with a non-null style, or -1 when there is none.
     */
    public int getFirstNonNullZoomStyleZoom() {
        for (Map.Entry<Integer, T> entry : zoomStyles.entrySet()) {
            if (entry.getValue() != null) {
                return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StyleSet && zoomStyles.equals(((StyleSet<?>) o).zoomStyles);
    }

    @Override
    public int hashCode() {
        return zoomStyles.hashCode();
    }
}
