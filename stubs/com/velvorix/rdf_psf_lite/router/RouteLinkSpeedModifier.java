package com.velvorix.rdf_psf_lite.router;

/**
 * Stand-in for the map library's speed hook: the Router calls it for each link that it expands,
 * and drives the link at the speed returned.
 * @param routeLink the link as it is about to be driven (its timeToReachFirstNodeSeconds is set)
 * @param startTimestamp start of the route in milliseconds since 1970
 * @param speedMPS the speed given so far, from the map or an earlier modifier
 */
public interface RouteLinkSpeedModifier {
	double modifySpeedMPS(RouteLink routeLink, long startTimestamp, double speedMPS);
}
