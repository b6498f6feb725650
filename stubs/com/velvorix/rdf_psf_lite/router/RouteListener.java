package com.velvorix.rdf_psf_lite.router;

/**
 * Stand-in for the map library's route listener: told of each calculated route, and asked to
 * show and hide the guidance that it attached to the route's segments.
 */
public interface RouteListener {
	void routeCalculated(RouteSegment[] routeSegments) throws Exception;

	void showGuidance(RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo) throws Exception;

	void hideGuidance(GuidanceInfo guidanceInfo) throws Exception;
}
