package com.velvorix.rdf_psf_lite.router;

/**
 * Stand-in for the map library's lane of a link.
 */
public class Lane {
	public int laneId;
	public int laneNumber;

	public Lane(int laneId, int laneNumber) {
		this.laneId = laneId;
		this.laneNumber = laneNumber;
	}
}
