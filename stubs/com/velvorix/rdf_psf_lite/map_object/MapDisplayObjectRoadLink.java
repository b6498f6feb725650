package com.velvorix.rdf_psf_lite.map_object;

/**
 * Stand-in for the map library's road link object.
 */
public class MapDisplayObjectRoadLink extends MapDisplayObject {
	public int linkId;
	/** Street name, null when the link is unnamed. */
	public String name;
	public FeatureType featureType;

	public MapDisplayObjectRoadLink(int linkId, String name, FeatureType featureType, double[] latLonZ) {
		super(latLonZ);
		this.linkId = linkId;
		this.name = name;
		this.featureType = featureType;
	}

	/**
	 * Kind of the road link, such as "Road FC3" or "Boat Ferry".
	 */
	public static class FeatureType {
		public String descr;

		public FeatureType(String descr) {
			this.descr = descr;
		}
	}
}
