package com.velvorix.rdf_psf_lite.router;

/**
 * Stand-in for the map library's guidance entry that a RouteListener attaches to a route segment.
 */
public class GuidanceInfo {
	public RouteListener creator;
	public Object data;
	public int type;
	public int priority;
	public int showAtLeastMilliSeconds;
	public long showedAtMilliSecTimestamp;

	public GuidanceInfo(RouteListener creator, Object data, int type, int priority, int showAtLeastMilliSeconds) {
		this.creator = creator;
		this.data = data;
		this.type = type;
		this.priority = priority;
		this.showAtLeastMilliSeconds = showAtLeastMilliSeconds;
	}
}
