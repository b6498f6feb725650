package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the map library's map: one JDBC connection to a road-map database in RDF form
 * (RDF_NODE, RDF_LINK, see stubs/sample_map.sql), with real SQL for every call.
 */
public class Map {
	/**
	 * Columns 1-8 make the road link object, 9-13 are the routing attributes that the Router reads.
	 * Coordinates are stored in 1e-5 degrees.
	 */
	public static final String LINK_QUERY = "select l.LINK_ID, l.NAME, l.FUNCTIONAL_CLASS, l.ATTRIBUTE_MASK, "
			+ "r.LAT, r.LON, n.LAT, n.LON, l.REF_NODE_ID, l.NONREF_NODE_ID, l.SPEED_KMH, l.TRAVEL_DIRECTION, l.ACCESS_MASK "
			+ "from RDF_LINK l join RDF_NODE r on r.NODE_ID = l.REF_NODE_ID join RDF_NODE n on n.NODE_ID = l.NONREF_NODE_ID";

	/**
	 * Condition on LINK_QUERY's rows: the link's shape touches the box given as the parameters
	 * lonMax, lonMin, latMax, latMin in 1e-5 degrees.
	 */
	private static final String TOUCHES_BOX = " least(r.LON, n.LON) <= ? and greatest(r.LON, n.LON) >= ?"
			+ " and least(r.LAT, n.LAT) <= ? and greatest(r.LAT, n.LAT) >= ?";

	private static final int BOAT_FERRY = 1024, RAIL_FERRY = 2048;

	private Connection connection;

	public Map(String jdbcUrl) throws SQLException {
		connection = DriverManager.getConnection(jdbcUrl);
	}

	public Connection getDatabaseConnection() {
		return connection;
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	public void sqlUpdate(String sql) throws SQLException {
		try (Statement s = connection.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	public void sqlUpdateIgnoreErrors(String sql) {
		try {
			sqlUpdate(sql);
		} catch (SQLException e) {
			// ignored by contract
		}
	}

	public void commit() throws SQLException {
		if (!connection.getAutoCommit())
			connection.commit();
	}

	public boolean tableExistsAndNotEmpty(String table) throws SQLException {
		try (ResultSet t = connection.getMetaData().getTables(null, null, table.toUpperCase(), null)) {
			if (!t.next())
				return false;
		}
		try (Statement s = connection.createStatement();
				ResultSet r = s.executeQuery("select 1 from \"" + table.toUpperCase() + "\" limit 1")) {
			return r.next();
		}
	}

	public boolean getDbIsRdf() throws SQLException {
		try (ResultSet t = connection.getMetaData().getTables(null, null, "RDF_LINK", null)) {
			return t.next();
		}
	}

	/**
	 * Builds the road link object from columns 1-8 of a row of LINK_QUERY.
	 */
	public MapDisplayObjectRoadLink roadLink(ResultSet r) throws SQLException {
		int attributes = r.getInt(4);
		String descr = (attributes & BOAT_FERRY) != 0 ? "Boat Ferry" : (attributes & RAIL_FERRY) != 0 ? "Rail Ferry" : "Road FC" + r.getInt(3);
		double[] latLonZ = {r.getInt(5) / 100000.0, r.getInt(6) / 100000.0, 0, r.getInt(7) / 100000.0, r.getInt(8) / 100000.0, 0};
		return new MapDisplayObjectRoadLink(r.getInt(1), r.getString(2), new MapDisplayObjectRoadLink.FeatureType(descr), latLonZ);
	}

	/**
	 * All road links whose shape touches the box.
	 */
	public List<MapDisplayObjectRoadLink> findLinks(double lonMin, double lonMax, double latMin, double latMax) throws SQLException {
		return queryLinks(LINK_QUERY + " where" + TOUCHES_BOX, lonMax * 100000, lonMin * 100000, latMax * 100000, latMin * 100000);
	}

	public List<MapDisplayObjectRoadLink> findLinkObjects(int linkId, double lonMin, double lonMax, double latMin, double latMax) throws SQLException {
		return queryLinks(LINK_QUERY + " where l.LINK_ID = ? and" + TOUCHES_BOX, linkId, lonMax * 100000, lonMin * 100000, latMax * 100000, latMin * 100000);
	}

	/**
	 * The road links that touch the view and pass within tolerance degrees of the point, nearest
	 * first.
	 */
	public List<MapDisplayObject> findNearestVisibleLinks(double lon, double lat, double left, double right, double bottom, double top,
			double tolerance, boolean roadLinks, boolean cartoLinks, boolean pois, boolean areas) throws SQLException {
		java.util.Map<MapDisplayObject, Double> distances = new HashMap<>();
		for (MapDisplayObjectRoadLink link : findLinks(left, right, bottom, top)) {
			double d = distanceDegree(link.latLonZ, lon, lat);
			if (d <= tolerance)
				distances.put(link, d);
		}
		List<MapDisplayObject> result = new ArrayList<>(distances.keySet());
		result.sort(Comparator.comparing(distances::get));
		return result;
	}

	private List<MapDisplayObjectRoadLink> queryLinks(String sql, Object... params) throws SQLException {
		List<MapDisplayObjectRoadLink> links = new ArrayList<>();
		try (PreparedStatement s = connection.prepareStatement(sql + " order by l.LINK_ID")) {
			for (int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			try (ResultSet r = s.executeQuery()) {
				while (r.next())
					links.add(roadLink(r));
			}
		}
		return links;
	}

	/**
	 * Shortest distance in degrees from the point to the shape's segments.
	 */
	private static double distanceDegree(double[] latLonZ, double lon, double lat) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i + 5 < latLonZ.length; i += 3) {
			double ay = latLonZ[i], ax = latLonZ[i + 1], dy = latLonZ[i + 3] - ay, dx = latLonZ[i + 4] - ax;
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((lon - ax) * dx + (lat - ay) * dy) / len2));
			best = Math.min(best, Math.hypot(lon - ax - t * dx, lat - ay - t * dy));
		}
		return best;
	}
}
