package com.renvinor.vectorlayers;

import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layer;
import com.renvinor.projections.Projection;
import com.renvinor.tasks.VectorCalcVisibleTask;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.index.quadtree.Quadtree;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Abstract class for all vector layer types.
 *
 * @param <T> The type of VectorElement stored in this layer.
 */
public abstract class VectorLayer<T extends VectorElement> extends Layer {
    
    protected final Quadtree quadtree;
    /**
     * This lock guards the quadtree. It is also handed to VectorCalcVisibleTask, so background
     * queries do not run while add or remove changes the index.
     */
    protected final ReentrantLock modifyLock;

    protected List<T> visibleElementsList;

    /**
     * Constructs a new VectorLayer object.
     *
     * @param projection The projection of this layer.
     */
    protected VectorLayer(Projection projection) {
        super(projection);
        quadtree = new Quadtree();
        modifyLock = new ReentrantLock();
    }

    /**
     * Adds an element to this layer.
     *
     * @param element The element to add.
     */
    public void add(T element) {
        // This runs before the element's envelope is read as the index key, and outside the lock.
        element.attachToLayer(this);
        modifyLock.lock();
        quadtree.insert(element.getInternalState().envelope, element);
        modifyLock.unlock();
        // Before the layer is attached, components is null and no redraw is requested.
        if (components != null) {
            components.mapRenderers.getMapRenderer().frustumChanged();
        }
    }

    /**
     * Removes an element from this layer.
     *
     * @param element The element to remove.
     */
    public void remove(T element) {
        modifyLock.lock();
        // The envelope must match the one used at insert, or the quadtree may not find the
        // element.
        quadtree.remove(element.getInternalState().envelope, element);
        modifyLock.unlock();
        element.detachFromLayer();
        if (components != null) {
            components.mapRenderers.getMapRenderer().frustumChanged();
        }
    }

    /**
     * Called by an element of this layer whose geometry changed: its state is calculated again
     * and it is indexed under its new envelope.
     *
     * @param element The changed element.
     */
    @SuppressWarnings("unchecked")
    public void onElementUpdated(VectorElement element) {
        modifyLock.lock();
        quadtree.remove(element.getInternalState().envelope, element);
        element.calculateInternalState();
        quadtree.insert(element.getInternalState().envelope, (T) element);
        modifyLock.unlock();
        if (components != null) {
            components.mapRenderers.getMapRenderer().frustumChanged();
        }
    }

    /**
     * Returns the currently visible elements of this layer.
     *
     * @return The visible elements.
     */
    public List<T> getVisibleElements() {
        // May be null, or may still hold the previous result while a calculation is running.
        return visibleElementsList;
    }

    /**
     * Sets the currently visible elements.
     *
     * @param visibleElementsList The visible elements.
     */
    public void setVisibleElementsList(List<T> visibleElementsList) {
        this.visibleElementsList = visibleElementsList;
    }

    /**
     * Calculates visible elements for layer. The calculation is done asynchronously in
     * background worker thread.
     *
     * @param envelope The envelope of visible area.
     * @param zoom The current zoom level.
     */
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        // Returns at once. The visible list is updated later by the background task.
        components.vectorTaskPool.execute(new VectorCalcVisibleTask<T>(this, quadtree, modifyLock, envelope, zoom));
    }

    public void onStartMapping() {
        visibleElementsList = new LinkedList<T>();
    }
}
