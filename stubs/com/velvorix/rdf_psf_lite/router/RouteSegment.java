package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map library's route segment: one link of a calculated route with the
 * guidance and lane information that is added along the route.
 */
public class RouteSegment {
	public int linkId;
	public boolean drivingFromRefNode;
	public double timeToReachFirstNodeSeconds;
	public double speedDrivenOnLinkMPS;
	public List<MapDisplayObjectRoadLink> linkMapObjects;
	public double turnAngleLeavingLink;
	public boolean inFrontOfIntersection;
	public List<GuidanceInfo> guidances = new ArrayList<GuidanceInfo>();
	public List<Lane> enteringLanes = new ArrayList<Lane>();
	public List<Lane> leavingLanes = new ArrayList<Lane>();
	public boolean changeBetweenLanesPossible = true;

	public RouteSegment(int linkId, boolean drivingFromRefNode, double timeToReachFirstNodeSeconds, double speedDrivenOnLinkMPS,
			List<MapDisplayObjectRoadLink> lines, double turnAngleLeavingLink, boolean inFrontOfIntersection) {
		this.linkId = linkId;
		this.drivingFromRefNode = drivingFromRefNode;
		this.timeToReachFirstNodeSeconds = timeToReachFirstNodeSeconds;
		this.speedDrivenOnLinkMPS = speedDrivenOnLinkMPS;
		this.linkMapObjects = lines;
		this.turnAngleLeavingLink = turnAngleLeavingLink;
		this.inFrontOfIntersection = inFrontOfIntersection;
	}
}
