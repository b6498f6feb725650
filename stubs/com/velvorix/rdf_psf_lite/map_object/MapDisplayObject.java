package com.velvorix.rdf_psf_lite.map_object;

/**
 * Stand-in for the map library's drawable map object.
 */
public class MapDisplayObject {
	/**
	 * Shape as (lat, lon, z) triples from the reference node to the non-reference node.
	 */
	public double[] latLonZ;

	public MapDisplayObject(double[] latLonZ) {
		this.latLonZ = latLonZ;
	}
}
