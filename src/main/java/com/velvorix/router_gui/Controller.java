package com.velvorix.router_gui;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.router.RouteLinkSpeedModifier;
import com.velvorix.rdf_psf_lite.router.RouteListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Route calculation plugin for the RDF Viewer.
 */
public class Controller implements Plugin, Runnable {
	/**
	 * Search tolerance in degrees passed to findNearestVisibleLinks, so the pick radius is the
	 * same at every zoom level.
	 */
	private static final double SIMILAR_DISTANCE_TOLERANCE_DEGREE = 0.0001;

	private RDFViewerComponent mainComponent;

	private Model model;

	ConfigPanel configPanel;

	public com.velvorix.rdf_psf_lite_mapdisplay.Controller rdfDisplayPlugin;

	private String name;

	private long routeStartTimestamp;

	public Logger logger;
	
	/**
	 * Called before init2 by the RDF Viewer to supply us with information.
	 */
	@Override
	public void init1(String name, Element config, Properties userSessionState) throws Exception {
		// Kept because selectRouteLinkDone opens this plugin's window by the same name under which
		// configPanel is registered.
		this.name = name;
		
		// Initialization
		model = new Model(this, userSessionState);
		logger = Logger.getLogger(this.getClass());
		logger.setLevel(Level.ALL);
	}

	/**
	 * Called by RDF Viewer on startup with our current map display to complete our initialization.
	 */
	@Override
	public void init2(RDFViewerComponent rdfViewerComponent) throws Exception {
		mainComponent = rdfViewerComponent;

		model.initialize();
		
		String strDisplayName = null;
		String strException = null;
		// The route display depends on the display plugin that matches the database type. If that
		// plugin is not registered, init2 throws before the renderer, config panel and popup
		// entries are created.
		if (mainComponent.getMap().getDbIsRdf()) {
			strDisplayName = "RDF Display"; 
			strException = "RouterGUI plugin requires 'RDF Display' plugin";
		} else {
			strDisplayName = "LDM Display"; 
			strException = "RouterGUI plugin requires 'LDM Display' plugin";
		}
				
		// The cast fails if a plugin registered under this name is not a map display Controller.
		rdfDisplayPlugin = (com.velvorix.rdf_psf_lite_mapdisplay.Controller)(mainComponent.getPluginByName(strDisplayName));
		if (rdfDisplayPlugin == null) {
			throw new Exception(strException);	
		}

		// Create object responsible to draw objects on map
		new MapRenderer(mainComponent, model);
		
		// Create Config Panel
		configPanel = new ConfigPanel(this, model);
		configPanel.setName(name);
		mainComponent.pluginWindowRegister(configPanel, "Other");
				
		
		// Add route start/destination entries into right-click popup menu
		JMenuItem menuItem = new JMenuItem("Route Start (clears the route)");
		
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Let user select route link
				try {
					// Uses the position where the right-click popup was opened, not where the menu
					// item was clicked.
					selectRouteLink(mainComponent.getRightClickPopupMenuX(), mainComponent.getRightClickPopupMenuY(), true);
				} catch (Exception e1) {
					mainComponent.showErrorMessageBox("Error selecting route start link", e1);
				}
			}
		});
		
		mainComponent.getRightClickPopupMenu().add(menuItem);
		
		menuItem = new JMenuItem("Route Destination or Next Way Point");
		
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Let user select route link
				try {
					selectRouteLink(mainComponent.getRightClickPopupMenuX(), mainComponent.getRightClickPopupMenuY(), false);
				} catch (Exception e1) {
					mainComponent.showErrorMessageBox("Error selecting route dest/via link", e1);
				}
			}
		});
		
		mainComponent.getRightClickPopupMenu().add(menuItem);
		
		// Create route guidance provider
		new BasicGuidanceProvider(this);
	}
	
	/**
	 * Let user select start or next/destination link by right-clicking on link.
	 * @param screenX screen x coordinate of the click
	 * @param screenY screen y coordinate of the click
	 * @param start
	 * @throws Exception
	 */
	private void selectRouteLink(int screenX, int screenY, final boolean start) throws Exception {
		// screenToMap writes the clicked point into lonLat, and its two entries are passed as the
		// search point.
		final MDContext mdContext = mainComponent.getMapComponent().getCurrentMDContext();
		
		double[] lonLat = new double[2];
		mdContext.screenToMap(screenX, screenY, lonLat);
		
		// Find all visible road links beneath the clicked point
		List<MapDisplayObject> objs = getMainComponent().getMap().findNearestVisibleLinks(lonLat[0], lonLat[1], 
				mdContext.getCurrentMapViewRect().left, mdContext.getCurrentMapViewRect().right, 
				mdContext.getCurrentMapViewRect().bottom, mdContext.getCurrentMapViewRect().top, SIMILAR_DISTANCE_TOLERANCE_DEGREE,
				true, false, false, false);
		
		// If they are also displayed, remove all carto links from result
		Iterator<MapDisplayObject> it = objs.iterator();
		
		// Only road links may remain in the list. The single-match path and openLinkSelectionPopup
		// cast every entry to MapDisplayObjectRoadLink.
		while (it.hasNext()) {
			MapDisplayObject e = it.next();
			if (e instanceof MapDisplayObjectCartoLink) {
				it.remove();
			}
		}
				
		// No match shows an error, one match is used directly, and several matches let the user
		// pick from a popup.
		if (objs.size() == 0) {
			mainComponent.showErrorMessageBox("Couldn't match location onto a link", null);
		} else if (objs.size() == 1) {
			selectRouteLinkDone((MapDisplayObjectRoadLink)objs.get(0), start);
		} else {
			openLinkSelectionPopup(mainComponent, objs, start);
		}
	}
	
	public void redraw() {
		mainComponent.getMapComponent().repaint();
	}
	
	public void repaintButNotTooFrequently(int minSecsSinceLastRedisplay) {
		mainComponent.getMapComponent().repaintButNotTooFrequently(minSecsSinceLastRedisplay);
	}

	public void shutdown() {
		if (model != null)
			model.shutdown();
	}
	
	public RDFViewerComponent getMainComponent() {
		return mainComponent;
	}
	
	public void showMessageBox(String text, Throwable e) {
		mainComponent.showErrorMessageBox(text, e);
	}

	public void showInfoMessageBox(String text) {
		mainComponent.showInfoMessageBox(text);
	}
	
	/**
	 * Enable or disable display of calculated route.
	 * @param on
	 */
	public void showRoute(boolean on) {
		model.showRoute = on;
		
		// May run before init2 has created configPanel, so only the model flag is set then.
		if (configPanel != null && configPanel.showRouteChkBox != null) {
			configPanel.showRouteChkBox.setSelected(on);
		}
		
		redraw();
	}
	
	/**
	 * Enable or disable display of nodes reached by route calculation algorithm after 
	 * route calculation.
	 * @param on
	 */
	public void showReachedNodes(boolean on) {
		model.showReachedNodes = on;
		
		if (configPanel != null && configPanel.showReachedNodesChkBox != null) {
			configPanel.showReachedNodesChkBox.setSelected(on);
		}
		
		redraw();
	}

	/**
	 * Open popup to user allowing him to select link to be used for route start/dest point.
	 * @param parentWindow
	 * @param objs
	 * @param startLink
	 */
	private void openLinkSelectionPopup(Component parentWindow, List<MapDisplayObject> objs, final boolean startLink) {
		JPopupMenu linksPopup = new JPopupMenu();
		
		for (MapDisplayObject obj : objs) {
			final MapDisplayObjectRoadLink roadLink = (MapDisplayObjectRoadLink)obj;
			
			// The label is the feature type description, followed by the link name when it is not
			// null.
			String name = roadLink.featureType.descr + (roadLink.name == null ? "" : " " + roadLink.name);
			
			JMenuItem menuItem = new JMenuItem(name);
			menuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						selectRouteLinkDone(roadLink, startLink);
					} catch (Exception e1) {
						e1.printStackTrace();
						showMessageBox("Error selecting route link", e1);
					}
				}
			});
			
			linksPopup.add(menuItem);
		}
		
		// The popup is centered on the parent component rather than placed at the click position.
		linksPopup.show(parentWindow, parentWindow.getWidth()/2, parentWindow.getHeight()/2);
	}

	/**
	 * Update data structures with selected route link and redraw map.
	 * @param obj
	 * @param startLink
	 * @throws Exception
	 */
	private void selectRouteLinkDone(MapDisplayObjectRoadLink obj, boolean startLink) throws Exception {
		// A start selection drops all way points, so index 0 is always the start link. Each later
		// selection is appended and becomes the destination, turning the previous last entry into
		// a via point.
		if (startLink) {
			model.wayPoints.clear();
		}
		
		model.wayPoints.add(obj);
		
		// Clear previously calculated route
		model.clearLastCalculatedRoute();
		model.showRoute = true;
		
		mainComponent.pluginWindowShow(name);
				
		redraw();
	}
	
	/**
	 * Start route calculation.
	 */
	void startRouteCalculation(String startTime) {
		// Retrieve skip values for all FC
		for (int fc = 2; fc <= 5; fc++) {
			model.setFcSkipValue(fc, Integer.parseInt(configPanel.fcSkipTextField[fc-2].getText()));
		}
		
		try {
			// Defaults to the current time. If startTime does not parse with model.dateFormatter,
			// the error is shown and no thread is started.
			routeStartTimestamp = System.currentTimeMillis();

			if (startTime != null && !startTime.isEmpty()) {
				routeStartTimestamp = (model.dateFormatter.parse(startTime)).getTime();
			}
			
			// Start route calculation
			showRoute(true);
			redraw();
			
			// The calculation runs off the calling thread, and run() reads routeStartTimestamp.
			Thread t = new Thread(this);
			t.setName("Route Calculation");
			t.start();
		} catch (Throwable e) {
			showMessageBox("Error starting route calculation", e);
			configPanel.updateButtons();
		}
	}

	/**
	 * Run route calculation (executed by the route calculation thread).
	 */
	@Override
	public void run() {
		try {
			// Tell map display plugin to avoid displaying of underlying maps while route calculation is active
			rdfDisplayPlugin.redisplayIfTileLoadRequestQueueEmpty = false;
			
			model.calculateRoute(routeStartTimestamp);
			
			// Stop prevention of map redisplay after route calculation				
			rdfDisplayPlugin.redisplayIfTileLoadRequestQueueEmpty = true;

			redraw();
			
			// Distance in km to four decimals: 12345.67 m gives round(123456.7) = 123457, shown as
			// 12.3457 km. Time is shown to three decimals: 95.12345 s becomes 95.123.
			showInfoMessageBox("Route calculated." + 
					" Distance = " + Math.round(model.m_ptrRouter.getResultRouteDistanceMeter()*10)/10000.0 + " km." + 
					" Time = " + (Math.round(model.m_ptrRouter.getResultRouteTimeSeconds()*1000))/1000.0 + " seconds");
		} catch (Throwable e) {
			rdfDisplayPlugin.redisplayIfTileLoadRequestQueueEmpty = true;
			showMessageBox("Error during route calculation", e);
		}

		// Runs after both success and failure, so the panel buttons are always refreshed when the
		// thread ends.
		model.showRoute = true;
		redraw();
		
		configPanel.updateButtons();
	}

	/**
	 * Cancel running route calculation
	 */
	public void cancelRouteCalculation() {
		try {
			model.cancelRouteCalculation();
			showRoute(true);
			
			redraw();
		} catch (Exception e) {
			e.printStackTrace();
			showMessageBox("Error cancelling route calculation", e);
		}
	}
	
	/**
	 * Set vehicle type used for route calculation. This overwrites setting done in GUI.
	 */
	public void setVehicleType(int vtMask) {
		model.vehicleMask = vtMask;
	}

	/**
	 * Get value of avoid mask
	 */
	public int getAvoidMask(){
		return model.avoidMask;
	}
	
	/**
	 * Set avoid mask used for route calculation. This overwrites setting done in GUI.
	 */
	public void setAvoidMask(int newMask){
		model.avoidMask = newMask;
	}

	/**
	 * Set allow U-Turns used for route calculation. This overwrites setting done in GUI.
	 */
	public void setAllowUTurns(boolean allow) {
		model.allowUTurns = allow;
	}

	/**
	 * Add link speed modifier to be applied during route calculation.
	 * @param modifier
	 */
	public void addLinkSpeedModifier(RouteLinkSpeedModifier modifier) {
		model.addLinkSpeedModifier(modifier);
	}
	
	/**
	 * Remove link speed modifier previously registered at addLinkSpeedModifier.
	 * @param modifier
	 */
	public void removeLinkSpeedModifier(RouteLinkSpeedModifier modifier) {
		model.removeLinkSpeedModifier(modifier);
	}

	/**
	 * Add listener to be informed whenever route calculation is finished.
	 */
	public void addRouteListener(RouteListener routeListener) {
		model.addRouteCalculationFinishedListener(routeListener);
	}
	
	/**
	 * Remove route calculation finished listener.
	 */
	public void removeRouteListener(RouteListener routeListener) {
		model.removeRouteCalculationFinishedListener(routeListener);
	}

	
	/**
	 * Tell the plugin about a route computed by other code so that it can be displayed on the map area.
	 */
	public void routeComputedExternally(int[] linkIds) throws Exception {
		// A null array is ignored and leaves the current route unchanged.
		if (linkIds != null) {
			List<Integer> listLinkIds = new ArrayList<Integer>();
			for (int i = 0; i < linkIds.length; i++) {
				listLinkIds.add(linkIds[i]);
			}
			
			model.routeComputedExternally(listLinkIds);
			showRoute(true);
		}
	}

	public void zoomToRoute() {
		// Without way points the map view is left unchanged.
		if (model.wayPoints == null || model.wayPoints.size() == 0) {
			return;
		}
		
		// Integer extremes act as "not yet set" markers for the bounds.
		double xMin = Integer.MAX_VALUE;
		double xMax = Integer.MIN_VALUE;
		double yMin = Integer.MAX_VALUE;
		double yMax = Integer.MIN_VALUE;
		
		double x, y;
		
		for (MapDisplayObjectRoadLink wp : model.wayPoints) {
			// latLonZ holds latitude first and longitude second. Only the first geometry point of
			// each way point is used.
			y = wp.latLonZ[0];
			x = wp.latLonZ[1];
			
			if (x < xMin) xMin = x;
			if (x > xMax) xMax = x;
			if (y < yMin) yMin = y;
			if (y > yMax) yMax = y; 
		}
				
		// Half of 1.1 times the span is added on each side, so the view spans 2.1 times the way
		// point extent. For example, x from 10.0 to 10.1 gives 9.945 to 10.155.
		double bboxWidth = (xMax - xMin) *1.1;
		double bboxHeight = (yMax - yMin) *1.1;
		
		// The minimum of 0.01 degrees keeps a single way point, whose span is 0, from producing a
		// zero-sized view.
		if (bboxWidth < 0.01)
			bboxWidth = 0.01;
		if (bboxHeight < 0.01)
			bboxHeight = 0.01;
		
		this.mainComponent.getMapComponent().setMapRectangle(
				xMin-bboxWidth/2.0, xMax+bboxWidth/2.0, 
				yMin-bboxHeight/2.0, yMax+bboxHeight/2.0);
		
		redraw();
	}
	
	/**
	 * Returns the model's own list, so changes made through it change the way points.
	 */
	public List<MapDisplayObjectRoadLink> getWayPoints() {
		return model.wayPoints;
	}
}
