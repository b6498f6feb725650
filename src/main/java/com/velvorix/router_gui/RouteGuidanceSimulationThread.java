package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Simulation of driving along the calculated route, moving and rotating the map
 * and showing route guidance on the way.
 *
 */
public class RouteGuidanceSimulationThread extends Thread {
	/**
	 * Used only to derive the sleep time. The actual step is 0.00005 degrees, about 5.6 m of
	 * latitude.
	 */
	private static final double STEP_SIZE_METER = 5;

	private Model model;
	private List<GuidanceInfo> previousGuidances;
	volatile boolean pause;

	public RouteGuidanceSimulationThread(Model model) {
		this.model = model;
		
		previousGuidances = new ArrayList<GuidanceInfo>();
		
		this.setName("RouteGuidanceSimulationThread");
		// The thread starts as soon as it is constructed.
		this.start();
	}
	
	@Override
	public void run() {
		
		// Replays the route from the start while simulation stays enabled, calling
		// routeSimulationStopped after each pass.
		while (model.simulateRouteGuidance) {
			MapComponent mapComp = model.controller.getMainComponent().getMapComponent();
			
			// The MAX_VALUE markers mean no previous point yet. The first point is only recorded,
			// and later objects step on from the last point visited.
			double prevY = Integer.MAX_VALUE, prevX = Integer.MAX_VALUE;
			
			double prevHeading = mapComp.getRotationDegreeNorthClockwise();
			
			RouteSegment[] route = model.getLastCalculatedRoute();
			
			// Traverse each route segment one by one
			for (int i = 0; route != null && i < route.length && model.simulateRouteGuidance; i++) {
				RouteSegment routeSegment = route[i];
				// The segment's guidance is shown on its first step only.
				boolean newSegment = true;
				
				for (MapDisplayObject mapObject : routeSegment.linkMapObjects) {
					if (!model.simulateRouteGuidance) {
						break;
					}
					
					if (mapObject != null && mapObject.latLonZ != null && mapObject.latLonZ.length > 0) {						
						// Determine direction to traverse geometry based on route segment driving direction
						int firstI = routeSegment.drivingFromRefNode ? 0 : mapObject.latLonZ.length - 3;
						int lastI = routeSegment.drivingFromRefNode ? mapObject.latLonZ.length - 3 : 0;
						int incr = routeSegment.drivingFromRefNode ? 3 : -3;
						
						// Traverse each geometry point of map feature used within route
						for (int s = firstI; s != lastI + incr && model.simulateRouteGuidance; s += incr) {
							double lat = mapObject.latLonZ[s];
							double lon = mapObject.latLonZ[s+1];
							
							double dist = Math.sqrt((lon - prevX)*(lon - prevX) + (lat - prevY)*(lat - prevY));
							
							// Proceed in defined size steps from one feature geometry point to next
							for (double t = 0; t < dist && prevY != Integer.MAX_VALUE && model.simulateRouteGuidance; t += 0.00005) {
								// Determine marker position
								double markerLat = prevY + t/dist * (lat-prevY);
								double markerLon = prevX + t/dist * (lon-prevX);
								
								// Based on travel direction change map rotation
								double heading = prevY == Integer.MAX_VALUE ? 
										prevHeading :
										90.0 - Math.atan2(lat - prevY, (lon - prevX) * Math.abs(Math.cos(lat * Math.PI / 180.0))) * 180.0 / Math.PI;
								
								// Avoid turning the long way round when crossing 0/360 degrees
								if (Math.abs(heading - prevHeading) > 180) {
									if (heading > prevHeading) {
										heading -= 360;
									} else {
										prevHeading -= 360;
									}
								}
								
								// Limit heading change
								if (heading > prevHeading + 3) heading = prevHeading + 3;
								if (heading < prevHeading - 3) heading = prevHeading - 3;
									
								
								mapComp.centerMap(markerLon, markerLat, true, true);
								mapComp.setRotation(heading);
						
								// Hide and show route guidance
								hideOldGuidance(i, routeSegment);
								showNewGuidance(i, routeSegment, newSegment);
								newSegment = false;
								
								// Wait if user requested pause
								while (pause) {
									try {
										sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
								// Wait time corresponding to how long we would drive approximately (according to static speeds)
								// Round to not wait partial milliseconds
								long timeMilliSec = Math.round(STEP_SIZE_METER * 1000.0 / (routeSegment.speedDrivenOnLinkMPS * model.simulationSpeedFactor));
								
								// Sleep at most one second per step
								try {
									sleep(Math.min(timeMilliSec, 1000));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								prevHeading = heading;
							}
							
							prevY = lat;
							prevX = lon;
						}
					}
				}
			}
			
			model.routeSimulationStopped();
		}
	}

	/**
	 * Hides guidances of past route segments (single segment can have multiple guidances) 
	 * which were shown for at least GuidanceInfo.showAtLeastMilliSeconds milliseconds.
	 * @param routeSegmentIdx
	 * @param routeSegment
	 */
	private void hideOldGuidance(int routeSegmentIdx, RouteSegment routeSegment) {
		for (int gi = 0; gi < previousGuidances.size(); gi++) {
			GuidanceInfo g = previousGuidances.get(gi);
			
			// A guidance is hidden only after its minimum display time. It is removed even if
			// hideGuidance throws.
			if (System.currentTimeMillis() - g.showedAtMilliSecTimestamp >= g.showAtLeastMilliSeconds) {
				try {
					g.creator.hideGuidance(g);
				} catch (Throwable t) {
					t.printStackTrace();
					model.controller.showMessageBox("Error asking RouteListener to hide Guidance", t);
				}
				
				// The post-decrement keeps gi on the element that shifted into the removed slot.
				previousGuidances.remove(gi--);
			}
		}
	}

	/**
	 * Triggers guidance elements of the given route segment to become visible if this is
	 * a new segment.
	 * @param routeSegmentIdx
	 * @param routeSegment
	 */
	private void showNewGuidance(int routeSegmentIdx, RouteSegment routeSegment, boolean newSegment) {
		if (newSegment) {
			// Show all guidances which are given with this route segment
			for (GuidanceInfo g : routeSegment.guidances) {
				try {
					g.creator.showGuidance(model.getLastCalculatedRoute(), routeSegmentIdx, g);
					// A guidance is added to previousGuidances only if showGuidance returned
					// without throwing.
					previousGuidances.add(g);
					
					g.showedAtMilliSecTimestamp = System.currentTimeMillis();
				} catch (Throwable t) {
					t.printStackTrace();
					model.controller.showMessageBox("Error asking RouteListener to show Guidance", t);
				}
			}			
		}
	}
}
