package com.renvinor.db;

import com.google.protobuf.ByteString;
import com.renvinor.nmlpackage.NMLPackage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

/**
 * Writes a SpatiaLite file in the layout NMLModelDbLayer reads (README, "Database layout"), and
 * builds the small NML models and textures that tests store in it.
 */
public class BuildingsDatabase implements AutoCloseable {
  private final Connection connection;

  /**
   * Creates the file with SpatiaLite metadata, a textures table and, if footprint is set, the
   * buildings table with its origin and footprint columns (footprint indexed).
   */
  public BuildingsDatabase(File file, boolean footprint) throws SQLException {
    SQLiteConfig config = new SQLiteConfig();
    config.enableLoadExtension(true);
    connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath(), config.toProperties());
    try (Statement stmt = connection.createStatement()) {
      stmt.execute("SELECT load_extension('mod_spatialite')");
      stmt.execute("SELECT InitSpatialMetadata(1)");
      stmt.execute("CREATE TABLE buildings (id INTEGER PRIMARY KEY, folder TEXT, nmlmodel BLOB)");
      stmt.execute("SELECT AddGeometryColumn('buildings', 'origin', 4326, 'POINT', 'XY')");
      if (footprint) {
        stmt.execute("SELECT AddGeometryColumn('buildings', 'footprint', 4326, 'POLYGON', 'XY')");
        stmt.execute("SELECT CreateSpatialIndex('buildings', 'footprint')");
      }
      stmt.execute("CREATE TABLE textures (id TEXT NOT NULL, level INTEGER NOT NULL, nmltexture BLOB NOT NULL, PRIMARY KEY (id, level))");
    }
  }

  /**
   * Adds a building whose footprint is the square from (x, y) to (x + 1, y + 1), with its origin
   * at (x, y).
   */
  public void addBuilding(int id, String folder, double x, double y, byte[] nmlModel) throws SQLException {
    String sql = "INSERT INTO buildings (id, folder, origin, footprint, nmlmodel) VALUES (?, ?, MakePoint(?, ?, 4326), "
        + "BuildMbr(?, ?, ?, ?, 4326), ?)";
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      Object[] values = { id, folder, x, y, x, y, x + 1, y + 1, nmlModel };
      for (int i = 0; i < values.length; i++) {
        stmt.setObject(i + 1, values[i]);
      }
      stmt.executeUpdate();
    }
  }

  /**
   * Adds the levels of a texture from level 0 (size x size) to the 1 x 1 level.
   */
  public void addTexture(String id, int size) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement("INSERT INTO textures (id, level, nmltexture) VALUES (?, ?, ?)")) {
      for (int level = 0; (size >> level) >= 1; level++) {
        stmt.setString(1, id);
        stmt.setInt(2, level);
        stmt.setBytes(3, texture(size >> level, (byte) level).toByteArray());
        stmt.executeUpdate();
      }
    }
  }

  @Override
  public void close() throws SQLException {
    connection.close();
  }

  /**
   * One RGBA level of size x size pixels, each byte set to value.
   */
  public static NMLPackage.Texture texture(int size, byte value) {
    byte[] pixels = new byte[size * size * 4];
    java.util.Arrays.fill(pixels, value);
    return NMLPackage.Texture.newBuilder().setWidth(size).setHeight(size).setFormat(NMLPackage.Texture.Format.RGBA)
        .addMipmaps(ByteString.copyFrom(pixels)).build();
  }

  /**
   * A model with one triangle per texture id (material "m" + texture id), each vertex of it drawn
   * with vertex id 7, and one untextured triangle if no texture id is given. The triangle spans
   * -100 .. 100 metres around the origin, with x shifted by shiftX.
   */
  public static NMLPackage.Model model(float shiftX, String... textureIds) {
    NMLPackage.Model.Builder model = NMLPackage.Model.newBuilder();
    String[] materials = textureIds.length > 0 ? textureIds : new String[] { null };
    for (String textureId : materials) {
      NMLPackage.Material.Builder material = NMLPackage.Material.newBuilder().setId("m" + textureId);
      if (textureId != null) {
        material.setTextureId(textureId);
      }
      model.addMaterials(material);
      model.addMeshes(NMLPackage.Mesh.newBuilder().setMaterialId("m" + textureId)
          .addPositions(shiftX - 100).addPositions(-100).addPositions(0)
          .addPositions(shiftX + 100).addPositions(-100).addPositions(0)
          .addPositions(shiftX).addPositions(100).addPositions(0)
          .addTexCoords(0).addTexCoords(0).addTexCoords(1).addTexCoords(0).addTexCoords(0).addTexCoords(1)
          .addVertexIds(7).addVertexIds(7).addVertexIds(7));
    }
    model.setBounds(NMLPackage.Bounds3.newBuilder().setMin(NMLPackage.Vector3.newBuilder().setX(-100).setY(-100).setZ(0))
        .setMax(NMLPackage.Vector3.newBuilder().setX(100).setY(100).setZ(0)));
    return model.build();
  }
}
