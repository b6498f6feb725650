/*
 * Keeps an ordered list of lane steps, each a lane on a link driven in one direction, and answers
 * lane queries for a link and direction by where matching steps sit in that order.
 */
package com.velvorix.router_gui;

import com.velvorix.rdf_psf_lite.router.Lane;

import java.util.ArrayList;
import java.util.List;

public class LanePath {
	List<LanePathElement> path = new ArrayList<LanePathElement>();
	
	public void addElement(LanePathElement lanePathElement) {
		this.path.add(lanePathElement);
	}
	
	/**
	 * The last step is skipped because nothing follows it; with a path of three steps only indices
	 * 0 and 1 are checked, and an empty path gives an empty list.
	 */
	public List<Lane> getOutgoingLanes(int linkId, boolean drivingFromRef) {
		List<Lane> lanes = new ArrayList<Lane>();
		
		for (int i = 0; i < path.size()-1; i++) {
			LanePathElement e = path.get(i);
			if (e.linkId == linkId && e.drivingFromRef == drivingFromRef) {
				lanes.add(e.lane);
			}
		}

		return lanes;
	}
	
	public List<Lane> getIncomingLanes(int linkId, boolean drivingFromRef) {
		List<Lane> lanes = new ArrayList<Lane>();
		
		for (int i = 1; i < path.size(); i++) {
			LanePathElement e = path.get(i);
			if (e.linkId == linkId && e.drivingFromRef == drivingFromRef) {
				lanes.add(e.lane);
			}
		}

		return lanes;
	}
	
	/**
	 * Gives false only when the link and direction match a step that is neither first nor last, so
	 * paths under three steps always give true.
	 */
	public boolean changeBetweenLanesPossible(int linkId, boolean drivingFromRef) {
		for (int i = 1; i < path.size()-1; i++) {
			LanePathElement e = path.get(i); 
			if (e.linkId == linkId && e.drivingFromRef == drivingFromRef) {
				return false;
			}
		}
		return true;
	}
}
