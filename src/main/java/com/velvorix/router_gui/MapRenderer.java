/*
 * Draws the route state held in the shared Model onto the map, after registering itself with the
 * map component's workflow in its constructor with the value 300. Each render reads the Model
 * fresh. It draws reached nodes if enabled, way-point markers, frontier nodes while a calculation
 * runs, and the route segments. Each segment is labelled with its link id, any way-point role and
 * its lane numbers.
 */
package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.router.Lane;
import com.velvorix.rdf_psf_lite.router.RouteLink;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**
 * MapRenderer is responsible for drawing calculated route onto map.
 *
 */
public class MapRenderer implements MDWorkflowElement {

	// Visualization stuff
	private static final Stroke NODE_STROKE = new BasicStroke(10.0f);
	/**
	 * Also used for the frontier nodes, not only for route lines.
	 */
	private static final Stroke LINE_STROKE = new BasicStroke(5.0f);
	private static final Stroke REACHED_NODE_STROKE = new BasicStroke(5.0f);
	/**
	 * Way points are coloured by position: the first is start, the last is destination, and any
	 * between them are via points.
	 */
	private static final Color START_NODE_COLOR = Color.GREEN, VIA_POINT_COLOR = new Color(255,153,50), DEST_NODE_COLOR = Color.RED;
	/**
	 * Route line colour depends on whether the segment is driven from its reference node.
	 */
	private static final Color ROUTE_NODE_COLOR_FROM_REF = new Color(211,93,227), ROUTE_NODE_COLOR_TO_REF = new Color(162,93,227),
			ALL_REACHED_NODES_COLOR = Color.GRAY, CURRENT_FRONTIER_NODE_COLOR = Color.WHITE;
	private MapComponent mapComponent;
	private Model model;

	public MapRenderer(RDFViewerComponent mainComponent, Model model) {
		this.mapComponent = mainComponent.getMapComponent();
		this.model = model;
		
		mapComponent.addWorkflowElement(this, 300);
	}
	
	/**
	 * Draw way points, reached nodes and the calculated route on the map.
	 */
	@Override
	public void render(MDContext context) throws Exception {
		// This flag hides everything, including the way-point markers.
		if (!model.showRoute) {
			return;
		}
		
		// Show all nodes reached by route calculation
		if (model.m_ptrRouter != null && model.getReachedNodesOfCalculation() != null && model.showReachedNodes) {
			for (RouteLink n : model.getReachedNodesOfCalculation().values()) {
				context.renderPoint(n.getLat(), n.getLon(), ALL_REACHED_NODES_COLOR, null, REACHED_NODE_STROKE, null, 0, null);
			}
		}
		
		// Draw markers for waypoints
		for (int i = 0; i < model.wayPoints.size(); i++) {
			MapDisplayObject loc = model.wayPoints.get(i);
			
			// With a single way point, index 0 matches first, so it is drawn only as the start.
			if (i == 0) {
				context.renderPolyLine(loc.latLonZ, START_NODE_COLOR, null, NODE_STROKE, "ROUTE START", 2200, true, 1.0);
			} else if (i == model.wayPoints.size()-1) {
				context.renderPolyLine(loc.latLonZ, DEST_NODE_COLOR, null, NODE_STROKE, "ROUTE DESTINATION", 2200, true, 1.0);
			} else {
				// Draw orange marker for each via point
				context.renderPolyLine(loc.latLonZ, VIA_POINT_COLOR, null, NODE_STROKE, "WAY POINT #" + i, 2200, true, 1.0);
			}			
		}
				
		// Show nodes newly reached by the running route calculation
		if (model.m_ptrRouter != null && model.m_ptrRouter.isCalculatingRoute() && model.getNewNodesOfCalculation() != null) {
			// The loop holds the collection's own lock, so any code changing it during the
			// calculation must lock the same object.
			synchronized(model.getNewNodesOfCalculation()) {
				for (RouteLink n : model.getNewNodesOfCalculation()) {
					context.renderPoint(n.getLat(), n.getLon(), CURRENT_FRONTIER_NODE_COLOR, null, LINE_STROKE, null, 0, null);
				}
			}
		}
		
		// Draw each segment of route
		if (model.getLastCalculatedRoute() != null) {
			for (RouteSegment seg : model.getLastCalculatedRoute()) {
				String name = Integer.toString(seg.linkId);
				
				for (int i = 0; i < model.wayPoints.size(); i++) {
					// Every matching way point prepends its label. For example, if link 42 is way
					// points 0 and 2 of three, the label becomes "ROUTE DESTINATION ROUTE START
					// 42".
					if (model.wayPoints.get(i).linkId == seg.linkId) {
						// Add route link suffixes
						name = (i == 0 ? "ROUTE START" : (i == model.wayPoints.size()-1 ? "ROUTE DESTINATION" : "WAY POINT #" + i)) + " " + name;
					}
				}
				
				// Lane numbers are appended in list order; for example, entering lanes 1 and 2 add
				// " enter on lanes 1 2".
				if (!seg.enteringLanes.isEmpty()) {
					name += " enter on lanes"; 
					for (Lane l : seg.enteringLanes) {
						name += " " + l.laneNumber;
					}
				}

				if (!seg.leavingLanes.isEmpty()) {
					name += " leave on lanes"; 
					for (Lane l : seg.leavingLanes) {
						name += " " + l.laneNumber;
					}
				}
				
				// All map objects of the segment share one colour and the same label.
				for (MapDisplayObject mo : seg.linkMapObjects) {
					context.renderPolyLine(mo.latLonZ, seg.drivingFromRefNode ? ROUTE_NODE_COLOR_FROM_REF : ROUTE_NODE_COLOR_TO_REF, Color.BLACK, LINE_STROKE, name, 2200, false, 1.0);
				}
			}
		}
	}
}
