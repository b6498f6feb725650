package com.velvorix.rdf_psf_lite.map_object;

/**
 * Stand-in for the map library's cartographic line (a river, a border); the sample map has none.
 */
public class MapDisplayObjectCartoLink extends MapDisplayObject {
	public MapDisplayObjectCartoLink(double[] latLonZ) {
		super(latLonZ);
	}
}
