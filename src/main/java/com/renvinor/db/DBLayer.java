package com.renvinor.db;

/**
 * One spatial layer of a SpatiaLite database: a geometry column of a table, as listed in its
 * geometry_columns table.
 */
public class DBLayer {
	public final String table;
	public final String geomColumn;
	/** SpatiaLite geometry type code (geometry_columns.geometry_type, e.g. 3 for POLYGON). */
	public final int type;
	public final int srid;
	/** Whether the column has an R*Tree spatial index (idx_table_column). */
	public final boolean spatialIndex;

	public DBLayer(String table, String geomColumn, int type, int srid, boolean spatialIndex) {
		this.table = table;
		this.geomColumn = geomColumn;
		this.type = type;
		this.srid = srid;
		this.spatialIndex = spatialIndex;
	}
}
