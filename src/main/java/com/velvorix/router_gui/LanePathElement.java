/*
 * Data holder for one lane-path step: its lane, link id and driving direction, its route sequence
 * number and its strand position values, all set once by the constructor.
 */
package com.velvorix.router_gui;

import com.velvorix.rdf_psf_lite.router.Lane;

public class LanePathElement {
	int routeSeqNr;
	int laneNavStrandId, strandSeqNum;
	Lane lane;
	int linkId;
	boolean drivingFromRef;
	int numLinksInStrand;
	
	public LanePathElement(int routeSeqNr, int laneNavStrandId, int strandSeqNum,
			Lane lane, int linkId, boolean drivingFromRef, int numLinksInStrand) {
		this.routeSeqNr = routeSeqNr;
		this.laneNavStrandId = laneNavStrandId;
		this.strandSeqNum = strandSeqNum;
		this.lane = lane;
		this.linkId = linkId;
		this.drivingFromRef = drivingFromRef;
		this.numLinksInStrand = numLinksInStrand;
	}
}
