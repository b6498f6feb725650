package com.velvorix.rdf_psf_lite.util;

/**
 * Stand-in for the map library's distance helper.
 */
public class DistanceUtils {
	private static final double EARTH_RADIUS_METER = 6371000.0;

	/**
	 * Distance of two points in degrees on a plane that is tangent at their middle; good for the
	 * short distances between shape points.
	 */
	public static double getKartesianDistanceInMeter(double lat1, double lon1, double lat2, double lon2) {
		double dx = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
		double dy = Math.toRadians(lat2 - lat1);
		return Math.sqrt(dx * dx + dy * dy) * EARTH_RADIUS_METER;
	}
}
