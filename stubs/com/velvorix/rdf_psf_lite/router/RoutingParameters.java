package com.velvorix.rdf_psf_lite.router;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the map library's routing parameters, read by the Router.
 */
public class RoutingParameters {
	/**
	 * Default distances in km, index fc-2 for functional classes 2 to 5: a link of that class is
	 * not used when it lies farther than this from both ends of a route leg.
	 */
	public static int[] DEFAULT_SKIP_LAYER_DISTANCE_KM = {200, 50, 20, 5};

	public int vehicleMask;
	public int avoidMask;
	public boolean allowUTurns = true;
	public List<RouteLinkSpeedModifier> linkSpeedModifiers = new CopyOnWriteArrayList<RouteLinkSpeedModifier>();
	int[] skipLayerDistanceKm = DEFAULT_SKIP_LAYER_DISTANCE_KM.clone();

	public RoutingParameters(int vehicleMask) {
		this.vehicleMask = vehicleMask;
	}

	public void setFcSkipValue(int fc, int km) {
		skipLayerDistanceKm[fc - 2] = km;
	}
}
