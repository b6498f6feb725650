package com.velvorix.rdf_psf_lite.router;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the map library's router: an A* search over the links of the map database (time as
 * cost), leg by leg from the start link through the via links to the destination link.
 */
public class Router {
	/** Highest speed of the map, for the search's estimate of the remaining time. */
	private static final double MAX_SPEED_MPS = 130 / 3.6;

	private final Map map;
	private PreparedStatement stmtLinksAtNode, stmtLink;
	private volatile boolean calculating, cancelled;
	private final java.util.Map<String, RouteLink> reachedNodes = new ConcurrentHashMap<>();
	private final LinkedList<RouteLink> newNodes = new LinkedList<>();
	private List<RouteLink> resultRoute = new ArrayList<>();
	private double resultDistanceMeter, resultTimeSeconds;

	/** One row of the link table with the attributes the search reads. */
	private static class Edge {
		MapDisplayObjectRoadLink link;
		long refNodeId, nonRefNodeId;
		int functionalClass, accessMask, attributeMask;
		double speedMPS, lengthMeter;
		String travelDirection;
	}

	public Router(Map map) {
		this.map = map;
	}

	public synchronized void calculateRoute(long startTimestamp, List<MapDisplayObjectRoadLink> wayPoints, RoutingParameters p) throws Exception {
		calculating = true;
		cancelled = false;
		reachedNodes.clear();
		synchronized (newNodes) {
			newNodes.clear();
		}
		try {
			if (wayPoints.size() < 2)
				throw new Exception("A route needs a start and a destination");
			Edge from = edge(wayPoints.get(0).linkId);
			List<RouteLink> starts = new ArrayList<>();
			for (boolean fromRef : new boolean[] {true, false}) {
				RouteLink rl = usable(from, fromRef, p) ? routeLink(from, null, fromRef, 0, 0, startTimestamp, p) : null;
				if (rl != null)
					starts.add(rl);
			}
			RouteLink end = null;
			for (int leg = 1; leg < wayPoints.size(); leg++) {
				Edge to = edge(wayPoints.get(leg).linkId);
				end = searchLeg(starts, from, to, startTimestamp, p);
				starts = Collections.singletonList(end);
				from = to;
			}
			List<RouteLink> route = new ArrayList<>();
			for (RouteLink rl = end; rl != null; rl = rl.predecessor)
				route.add(0, rl);
			for (int i = 0; i < route.size(); i++) {
				RouteLink rl = route.get(i);
				rl.inFrontOfIntersection = edgesAt(rl.endNodeId).size() > 2;
				if (i + 1 < route.size())
					rl.turnAngleLeavingLink = turnAngle(rl, route.get(i + 1));
			}
			resultRoute = route;
			resultDistanceMeter = end.distanceToReachFirstNodeMeter + end.lengthMeter;
			resultTimeSeconds = end.timeToReachLastNodeSeconds();
		} finally {
			calculating = false;
		}
	}

	private RouteLink searchLeg(List<RouteLink> starts, Edge from, Edge to, long startTimestamp, RoutingParameters p) throws Exception {
		PriorityQueue<RouteLink> open = new PriorityQueue<>(Comparator.comparingDouble(
				rl -> rl.timeToReachLastNodeSeconds() + distanceToEdge(rl.getLat(), rl.getLon(), to) / MAX_SPEED_MPS));
		Set<String> settled = new HashSet<>();
		java.util.Map<String, Double> bestTime = new HashMap<>();
		open.addAll(starts);
		while (!open.isEmpty()) {
			if (cancelled)
				throw new Exception("Route calculation cancelled");
			RouteLink current = open.poll();
			String key = current.link.linkId + (current.drivingFromRef ? "F" : "T");
			if (!settled.add(key))
				continue;
			reachedNodes.put(key, current);
			synchronized (newNodes) {
				newNodes.remove(current);
			}
			if (current.link.linkId == to.link.linkId)
				return current;
			for (Edge e : edgesAt(current.endNodeId)) {
				boolean fromRef = e.refNodeId == current.endNodeId;
				String nextKey = e.link.linkId + (fromRef ? "F" : "T");
				if (e.refNodeId == e.nonRefNodeId || settled.contains(nextKey) || !usable(e, fromRef, p)
						|| (!p.allowUTurns && e.link.linkId == current.link.linkId)
						|| (e.link.linkId != to.link.linkId && skippedLayer(e, from, to, p)))
					continue;
				RouteLink next = routeLink(e, current, fromRef, current.timeToReachLastNodeSeconds(),
						current.distanceToReachFirstNodeMeter + current.lengthMeter, startTimestamp, p);
				if (next == null || bestTime.getOrDefault(nextKey, Double.MAX_VALUE) <= next.timeToReachLastNodeSeconds())
					continue;
				bestTime.put(nextKey, next.timeToReachLastNodeSeconds());
				open.add(next);
				synchronized (newNodes) {
					newNodes.add(next);
				}
			}
		}
		throw new Exception("No route found from link " + from.link.linkId + " to link " + to.link.linkId);
	}

	/**
	 * The link driven one way with the speed that the modifiers give; null when that speed is 0.
	 */
	private RouteLink routeLink(Edge e, RouteLink predecessor, boolean fromRef, double time, double distance, long startTimestamp, RoutingParameters p) {
		List<MapDisplayObjectRoadLink> lines = new ArrayList<>();
		lines.add(e.link);
		RouteLink rl = new RouteLink(e.link, predecessor, fromRef, time, distance, e.speedMPS, 0, lines);
		rl.lengthMeter = e.lengthMeter;
		rl.endNodeId = fromRef ? e.nonRefNodeId : e.refNodeId;
		for (RouteLinkSpeedModifier m : p.linkSpeedModifiers)
			rl.speedDrivenOnTheLinkMPS = m.modifySpeedMPS(rl, startTimestamp, rl.speedDrivenOnTheLinkMPS);
		return rl.speedDrivenOnTheLinkMPS > 0 ? rl : null;
	}

	private static boolean usable(Edge e, boolean fromRef, RoutingParameters p) {
		boolean direction = e.travelDirection.equals("B") || e.travelDirection.equals(fromRef ? "F" : "T");
		return direction && (e.accessMask & p.vehicleMask) != 0 && (e.attributeMask & p.avoidMask) == 0;
	}

	/**
	 * A link of FC 2 to 5 is left out when it lies farther than its skip distance from both ends of
	 * the leg.
	 */
	private static boolean skippedLayer(Edge e, Edge from, Edge to, RoutingParameters p) {
		if (e.functionalClass < 2 || e.functionalClass > 5)
			return false;
		double meter = p.skipLayerDistanceKm[e.functionalClass - 2] * 1000.0;
		double[] ll = e.link.latLonZ;
		double fromDist = Math.min(distanceToEdge(ll[0], ll[1], from), distanceToEdge(ll[ll.length - 3], ll[ll.length - 2], from));
		double toDist = Math.min(distanceToEdge(ll[0], ll[1], to), distanceToEdge(ll[ll.length - 3], ll[ll.length - 2], to));
		return fromDist > meter && toDist > meter;
	}

	/** Distance in meters from the point to the nearer end node of the link. */
	private static double distanceToEdge(double lat, double lon, Edge e) {
		double[] ll = e.link.latLonZ;
		return Math.min(DistanceUtils.getKartesianDistanceInMeter(lat, lon, ll[0], ll[1]),
				DistanceUtils.getKartesianDistanceInMeter(lat, lon, ll[ll.length - 3], ll[ll.length - 2]));
	}

	/** Radians from the direction leaving a to the direction entering b, positive = left. */
	private static double turnAngle(RouteLink a, RouteLink b) {
		double[] va = direction(a, false), vb = direction(b, true);
		return Math.atan2(va[0] * vb[1] - va[1] * vb[0], va[0] * vb[0] + va[1] * vb[1]);
	}

	/** Driving direction (east, north) on the link's first or last shape segment. */
	private static double[] direction(RouteLink rl, boolean first) {
		double[] ll = rl.link.latLonZ;
		int n = ll.length / 3;
		int i = rl.drivingFromRef ? (first ? 0 : n - 2) : (first ? n - 1 : 1);
		int j = rl.drivingFromRef ? i + 1 : i - 1;
		return new double[] {(ll[j * 3 + 1] - ll[i * 3 + 1]) * Math.cos(Math.toRadians(ll[i * 3])), ll[j * 3] - ll[i * 3]};
	}

	private Edge edge(int linkId) throws Exception {
		if (stmtLink == null)
			stmtLink = map.prepareForAnyDB(Map.LINK_QUERY + " where l.LINK_ID = ?");
		stmtLink.setInt(1, linkId);
		List<Edge> edges = edges(stmtLink);
		if (edges.isEmpty())
			throw new Exception("Link " + linkId + " is not in the map");
		return edges.get(0);
	}

	private List<Edge> edgesAt(long nodeId) throws Exception {
		if (stmtLinksAtNode == null)
			stmtLinksAtNode = map.prepareForAnyDB(Map.LINK_QUERY + " where l.REF_NODE_ID = ? or l.NONREF_NODE_ID = ? order by l.LINK_ID");
		stmtLinksAtNode.setLong(1, nodeId);
		stmtLinksAtNode.setLong(2, nodeId);
		return edges(stmtLinksAtNode);
	}

	private List<Edge> edges(PreparedStatement s) throws Exception {
		List<Edge> edges = new ArrayList<>();
		try (ResultSet r = s.executeQuery()) {
			while (r.next()) {
				Edge e = new Edge();
				e.link = map.roadLink(r);
				e.functionalClass = r.getInt(3);
				e.attributeMask = r.getInt(4);
				e.refNodeId = r.getLong(9);
				e.nonRefNodeId = r.getLong(10);
				e.speedMPS = r.getInt(11) / 3.6;
				e.travelDirection = r.getString(12);
				e.accessMask = r.getInt(13);
				double[] ll = e.link.latLonZ;
				for (int i = 0; i + 5 < ll.length; i += 3)
					e.lengthMeter += DistanceUtils.getKartesianDistanceInMeter(ll[i], ll[i + 1], ll[i + 3], ll[i + 4]);
				edges.add(e);
			}
		}
		return edges;
	}

	public List<RouteLink> getResultRoute() {
		return resultRoute;
	}

	public double getResultRouteDistanceMeter() {
		return resultDistanceMeter;
	}

	public double getResultRouteTimeSeconds() {
		return resultTimeSeconds;
	}

	public boolean isCalculatingRoute() {
		return calculating;
	}

	public void cancelRouteCalculation() {
		cancelled = true;
	}

	/** The links settled by the last search, kept after it. */
	public java.util.Map<String, RouteLink> getCurrentlyReachedNodesDuringCalculation() {
		return reachedNodes;
	}

	/** The search's frontier; changed only while holding its monitor. */
	public LinkedList<RouteLink> getCurrentlyNewNodesDuringCalculation() {
		return newNodes;
	}
}
