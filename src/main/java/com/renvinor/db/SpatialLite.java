package com.renvinor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.sqlite.SQLiteConfig;

import com.renvinor.log.Log;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

/**
 * A SpatiaLite database: an SQLite file opened through sqlite-jdbc with the SpatiaLite extension
 * (Debian's libsqlite3-mod-spatialite) loaded as "mod_spatialite". Errors are logged and give empty
 * results. Calls are serialized, since the layer and its texture task share one connection.
 */
public class SpatialLite {
	/** null when the database or the extension could not be opened. */
	private Connection connection;

	/**
	 * Opens the database file at dbPath and loads mod_spatialite into it.
	 */
	public SpatialLite(String dbPath) {
		try {
			SQLiteConfig config = new SQLiteConfig();
			config.enableLoadExtension(true);
			connection = DriverManager.getConnection("jdbc:sqlite:" + dbPath, config.toProperties());
			try (Statement stmt = connection.createStatement()) {
				stmt.execute("SELECT load_extension('mod_spatialite')");
			}
		} catch (SQLException e) {
			Log.error("SpatialLite: Failed to open " + dbPath + " with mod_spatialite! " + e.getMessage());
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e2) {
					// already failed; nothing more to report
				}
				connection = null;
			}
		}
	}

	/**
	 * Lists the spatial layers of the database, from its geometry_columns table.
	 */
	public synchronized Vector<DBLayer> qrySpatialLayerMetadata() {
		Vector<DBLayer> dbLayers = new Vector<DBLayer>();
		if (connection == null) {
			return dbLayers;
		}
		String sql = "SELECT f_table_name, f_geometry_column, geometry_type, srid, spatial_index_enabled FROM geometry_columns";
		try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				dbLayers.add(new DBLayer(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5) != 0));
			}
		} catch (SQLException e) {
			Log.error("SpatialLite: Failed to read layer metadata! " + e.getMessage());
		}
		return dbLayers;
	}

	/**
	 * Returns the geometries of the layer whose bounding boxes meet the envelope, at most
	 * maxObjects of them. The user data of each is a Map from each of userColumns (column names or
	 * SQL expressions over the layer's table) to its value as a String (null for NULL).
	 */
	public synchronized List<Geometry> qrySpatiaLiteGeom(Envelope envelope, int maxObjects, DBLayer dbLayer, String[] userColumns) {
		List<Geometry> geometries = new ArrayList<Geometry>();
		if (connection == null) {
			return geometries;
		}

		StringBuilder sql = new StringBuilder("SELECT AsBinary(" + quote(dbLayer.geomColumn) + ")");
		for (String userColumn : userColumns) {
			sql.append(", ").append(userColumn);
		}
		sql.append(" FROM ").append(quote(dbLayer.table));
		if (dbLayer.spatialIndex) {
			sql.append(" WHERE ROWID IN (SELECT pkid FROM ").append(quote("idx_" + dbLayer.table + "_" + dbLayer.geomColumn))
					.append(" WHERE xmin <= ? AND xmax >= ? AND ymin <= ? AND ymax >= ?)");
		} else {
			sql.append(" WHERE MbrIntersects(").append(quote(dbLayer.geomColumn)).append(", BuildMbr(?, ?, ?, ?))");
		}
		sql.append(" LIMIT ?");

		try (PreparedStatement stmt = connection.prepareStatement(sql.toString())) {
			if (dbLayer.spatialIndex) {
				stmt.setDouble(1, envelope.getMaxX());
				stmt.setDouble(2, envelope.getMinX());
				stmt.setDouble(3, envelope.getMaxY());
				stmt.setDouble(4, envelope.getMinY());
			} else {
				stmt.setDouble(1, envelope.getMinX());
				stmt.setDouble(2, envelope.getMinY());
				stmt.setDouble(3, envelope.getMaxX());
				stmt.setDouble(4, envelope.getMaxY());
			}
			stmt.setInt(5, maxObjects);

			WKBReader wkbReader = new WKBReader();
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					byte[] wkb = rs.getBytes(1);
					if (wkb == null) {
						continue;
					}
					Geometry geometry;
					try {
						geometry = wkbReader.read(wkb);
					} catch (ParseException e) {
						Log.error("SpatialLite: Failed to read geometry! " + e.getMessage());
						continue;
					}
					geometry.setSRID(dbLayer.srid);
					Map<String, String> userData = new HashMap<String, String>();
					for (int i = 0; i < userColumns.length; i++) {
						userData.put(userColumns[i], rs.getString(i + 2));
					}
					geometry.setUserData(userData);
					geometries.add(geometry);
				}
			}
		} catch (SQLException e) {
			Log.error("SpatialLite: Failed to query " + dbLayer.table + "! " + e.getMessage());
		}
		return geometries;
	}

	/**
	 * Reads length bytes from offset of a blob, or returns null when the row has no such value.
	 */
	public synchronized byte[] readBlob(String table, String column, long rowid, int offset, int length) {
		if (connection == null) {
			return null;
		}
		String sql = "SELECT substr(" + quote(column) + ", ?, ?) FROM " + quote(table) + " WHERE ROWID = ?";
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			stmt.setInt(1, offset + 1);
			stmt.setInt(2, length);
			stmt.setLong(3, rowid);
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getBytes(1) : null;
			}
		} catch (SQLException e) {
			Log.error("SpatialLite: Failed to read blob " + table + "." + column + "! " + e.getMessage());
			return null;
		}
	}

	/**
	 * Runs a query that takes its values as parameters and returns its rows, each value as sqlite-jdbc
	 * gives it (Integer or Long, Double, String, byte[] or null).
	 */
	public synchronized List<Object[]> qryRows(String sql, Object... params) {
		List<Object[]> rows = new ArrayList<Object[]>();
		if (connection == null) {
			return rows;
		}
		try (PreparedStatement stmt = connection.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				int columnCount = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[columnCount];
					for (int i = 0; i < columnCount; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			Log.error("SpatialLite: Query failed! " + e.getMessage());
		}
		return rows;
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
