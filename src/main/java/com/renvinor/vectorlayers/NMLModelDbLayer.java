/*
 * Shows 3D building models read from a SpatiaLite database whose layer metadata has a "buildings"
 * table with a "footprint" geometry column. The constructor opens the database and picks that
 * layer. Each calculateVisibleElements call runs on the caller's thread, unlike the base class. It
 * queries footprints in the visible area and reuses models built on the previous call by building
 * id. Only new ones are decoded from the origin and model blob columns. The visible list and id
 * map are then swapped in, and a texture fetch for the new map is queued on a one-thread pool.
 */
package com.renvinor.vectorlayers;

import com.google.protobuf.InvalidProtocolBufferException;
import com.renvinor.components.MapPos;
import com.renvinor.db.DBLayer;
import com.renvinor.db.SpatialLite;
import com.renvinor.geometry.NMLModel;
import com.renvinor.log.Log;
import com.renvinor.nmlpackage.NMLPackage;
import com.renvinor.projections.Projection;
import com.renvinor.style.ModelStyle;
import com.renvinor.style.StyleSet;
import com.renvinor.tasks.CancelableThreadPoolExecutor;
import com.renvinor.tasks.DbNMLTextureFetchTask;
import com.renvinor.tasks.TaskPoolThreadFactory;
import com.renvinor.ui.DefaultLabel;
import com.renvinor.utils.Utils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Vector layer which fetches 3D building models from SpatiaLite database.
 * The building data is expected to be stored in a "buildings" table with a "footprint" geometry column.
 */
public class NMLModelDbLayer extends NMLModelLayer {
    private static final String BUILDINGS_TABLE_NAME = "buildings";
    /**
     * Table-qualified; the same string is both a selected column and the key read back from each
     * geometry's user data.
     */
    private static final String ID_COLUMN_NAME = "buildings.id";
    private static final String FOLDER_COLUMN_NAME = "folder";
    private static final String ORIGIN_COLUMN_NAME = "origin";
    private static final String FOOTPRINT_COLUMN_NAME = "footprint";
    private static final String NMLMODEL_COLUMN_NAME = "nmlmodel";
    
    private SpatialLite spatialLite;
    private DBLayer dbLayer;

    private StyleSet<ModelStyle> styleSet;

    private int minZoom;
    private int maxObjects;
    private int textureLevel;
    private int maxTextureFootprint;
    /**
     * Models from the last calculation keyed by building id; it is replaced whole by a new
     * unmodifiable map, so a texture task handed an earlier map keeps that map.
     */
    private Map<Integer, NMLModel> modelMap;

    /**
     * A single worker whose queue holds one task; before each submission the pending work is
     * cancelled.
     */
    private CancelableThreadPoolExecutor threadPool = new CancelableThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1), new TaskPoolThreadFactory("General")); //  Use only single thread

    /**
     * Constructs a new NMLModelDbLayer object from SpatiaLite file and a style sheet.
     * 
     * @param proj The projection of the models.
     * @param dbPath .sqlite database path in the file system.
     * @param maxObjects The maximum number of objects loaded.
     * @param textureLevel The texture level passed to the texture fetch task.
     * @param maxTextureFootprint The maximum texture footprint passed to the texture fetch task.
     * @param styleSet The style set for the models.
     */
    public NMLModelDbLayer(Projection proj, String dbPath, int maxObjects, int textureLevel, int maxTextureFootprint, StyleSet<ModelStyle> styleSet) {
        super(proj);

        this.styleSet = styleSet;
        // Below this zoom the layer shows nothing.
        this.minZoom = styleSet.getFirstNonNullZoomStyleZoom();
        this.maxObjects = maxObjects;
        this.textureLevel = textureLevel;
        this.maxTextureFootprint = maxTextureFootprint;
        // Starts empty, so the first calculation builds every model.
        this.modelMap = Collections.unmodifiableMap(new HashMap<Integer, NMLModel>());

        spatialLite = new SpatialLite(dbPath);
        Vector<DBLayer> dbLayers = spatialLite.qrySpatialLayerMetadata();

        for (DBLayer dbLayer : dbLayers) {
            // compareTo == 0 is plain string equality; the first layer matching both table and
            // geometry column wins.
            if ((dbLayer.table.compareTo(BUILDINGS_TABLE_NAME) == 0) && (dbLayer.geomColumn.compareTo(FOOTPRINT_COLUMN_NAME) == 0)) {
                this.dbLayer = dbLayer;
                break;
            }
        }

        // With no match dbLayer stays null, and calculateVisibleElements returns without touching
        // the visible list.
        if (this.dbLayer == null) {
            Log.error("NMLModelDbLayer: Could not find a matching DBLayer!");
        }
    }

    @Override
    public void add(NMLModel element) {
        // Elements come only from the database, so manual adding and removing are refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(NMLModel element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void calculateVisibleElements(Envelope envelope, int zoom) {
        // Fetch missing data elements
        if (dbLayer == null) {
            return;
        }

        if (zoom < minZoom) {
            // modelMap is left as is, so zooming back in reuses the models already built.
            visibleElementsList = null;
            return;
        }

        // The envelope arrives in internal coordinates; the query needs projection coordinates, so
        // both corners are converted back.
        MapPos bottomLeft = projection.fromInternal((float) envelope.getMinX(), (float) envelope.getMinY());
        MapPos topRight = projection.fromInternal((float) envelope.getMaxX(), (float) envelope.getMaxY());
        Envelope qryEnvelope = new Envelope(bottomLeft.x, topRight.x, bottomLeft.y, topRight.y);

        // Fetch object metadata from DB
        String originColumnExpression = "HEX(AsBinary(CastToXY(" + ORIGIN_COLUMN_NAME + ")))";
        // Byte length of the model blob, used later to read the whole blob in one call.
        String nmlModelLengthColumnExpression = "LENGTH(" + NMLMODEL_COLUMN_NAME + ")";
        String buildingsRowIdExpression = "buildings.rowid";
        
        // At most maxObjects rows; each geometry's user data maps these column expressions to
        // string values.
        List<Geometry> geometries = spatialLite.qrySpatiaLiteGeom(qryEnvelope, maxObjects, dbLayer,
                new String[]{ ID_COLUMN_NAME, FOLDER_COLUMN_NAME, originColumnExpression, nmlModelLengthColumnExpression, buildingsRowIdExpression });

        // Convert geometry data to vector elements
        long startTime = System.currentTimeMillis();
        List<NMLModel> newVisibleElementsList = new LinkedList<NMLModel>();
        Map<Integer, NMLModel> newModelMap = new HashMap<Integer, NMLModel>();

        for (Geometry geometry : geometries) {
            @SuppressWarnings("unchecked")
            Map<String, String> userData = (Map<String, String>) geometry.getUserData();

            // Reuse previously created model
            Integer id = Integer.parseInt(userData.get(ID_COLUMN_NAME));
            NMLModel model = modelMap.get(id);

            // A reused model keeps its loaded data; only its style is set for the current zoom.
            if (model != null) {
                model.setActiveStyle(zoom);
                newVisibleElementsList.add(model);
                newModelMap.put(id, model);
                continue;
            }

            // Create new model
            Geometry originGeometry;

            try {
                // CastToXY drops any Z, AsBinary gives WKB and HEX makes it text; here the hex is
                // turned back into bytes for the WKB reader. A parse failure skips only this
                // building.
                originGeometry = new WKBReader().read(Utils.hexStringToByteArray(userData.get(originColumnExpression)));
            } catch (ParseException e) {
                Log.error("NMLModelDbLayer: Failed to read model origin! " + e.getMessage());
                continue;
            }

            // Only x and y of the origin's first coordinate are kept.
            MapPos origin = new MapPos((float) originGeometry.getCoordinate().x, (float) originGeometry.getCoordinate().y);
            List<MapPos> footprint = new LinkedList<MapPos>();

            // Each footprint vertex becomes a 2D MapPos, with z dropped.
            for (Coordinate coordinate : geometry.getCoordinates()) {
                footprint.add(new MapPos((float) coordinate.x, (float) coordinate.y));
            }
            
            long rowid = Long.parseLong(userData.get(buildingsRowIdExpression));            
            int modelLength = Integer.parseInt(userData.get(nmlModelLengthColumnExpression));
            // Reads the blob from offset 0 for the full length reported by the query, by the row's
            // rowid.
            byte[] nmlModelData = spatialLite.readBlob(BUILDINGS_TABLE_NAME, NMLMODEL_COLUMN_NAME, rowid, 0, modelLength);
            
            NMLPackage.Model nmlModel;

            try {
                // A corrupt blob skips just this building; the rest of the list is still built.
                nmlModel = NMLPackage.Model.parseFrom(nmlModelData);
            } catch (InvalidProtocolBufferException e) {
                Log.error("NMLModelDbLayer: Failed to load model! " + e.getMessage());
                continue;
            }

            String folder = userData.get(FOLDER_COLUMN_NAME);
            // A non-null folder value becomes the model's label; otherwise the model has none.
            model = new NMLModel(origin, footprint, (folder != null) ? new DefaultLabel(folder, "") : null, styleSet, nmlModel, null);
            model.attachToLayer(this);
            // New models get their style for the current zoom here, as reused ones do above.
            model.setActiveStyle(zoom);

            newVisibleElementsList.add(model);
            newModelMap.put(id, model);
        }

        Log.debug("NMLModelDbLayer: Create time " + (System.currentTimeMillis() - startTime) + "ms");

        // Assigned only after the loop, so a skipped building is simply absent, and models not
        // found this time are dropped from the map.
        visibleElementsList = newVisibleElementsList;
        modelMap = Collections.unmodifiableMap(newModelMap);

        // Fetch missing textures
        threadPool.cancelAll();
        // The task is handed the new id map together with the texture level and footprint limit
        // set in the constructor.
        threadPool.execute(new DbNMLTextureFetchTask(spatialLite, components, modelMap, textureLevel, maxTextureFootprint));
    }
}
