package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.List;

/**
 * Stand-in for the map library's route link: one link driven one way, as the Router reaches it.
 */
public class RouteLink {
	public List<MapDisplayObjectRoadLink> lines;
	public boolean drivingFromRef;
	public double timeToReachFirstNodeSeconds;
	public double speedDrivenOnTheLinkMPS;
	/** Radians to the next route link, positive = left. */
	public double turnAngleLeavingLink;
	/** The end node joins more than two links. */
	public boolean inFrontOfIntersection;

	MapDisplayObjectRoadLink link;
	RouteLink predecessor;
	double distanceToReachFirstNodeMeter;
	double lengthMeter;
	long endNodeId;

	public RouteLink(MapDisplayObjectRoadLink link, RouteLink predecessor, boolean drivingFromRef, double timeToReachFirstNodeSeconds,
			double distanceToReachFirstNodeMeter, double speedDrivenOnTheLinkMPS, double turnAngleLeavingLink, List<MapDisplayObjectRoadLink> lines) {
		this.link = link;
		this.predecessor = predecessor;
		this.drivingFromRef = drivingFromRef;
		this.timeToReachFirstNodeSeconds = timeToReachFirstNodeSeconds;
		this.distanceToReachFirstNodeMeter = distanceToReachFirstNodeMeter;
		this.speedDrivenOnTheLinkMPS = speedDrivenOnTheLinkMPS;
		this.turnAngleLeavingLink = turnAngleLeavingLink;
		this.lines = lines;
	}

	/** Time at the end node. */
	double timeToReachLastNodeSeconds() {
		return timeToReachFirstNodeSeconds + lengthMeter / speedDrivenOnTheLinkMPS;
	}

	/** Latitude of the end node. */
	public double getLat() {
		return link.latLonZ[drivingFromRef ? link.latLonZ.length - 3 : 0];
	}

	/** Longitude of the end node. */
	public double getLon() {
		return link.latLonZ[drivingFromRef ? link.latLonZ.length - 2 : 1];
	}
}
