package com.velvorix.router_gui;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.router.Lane;
import com.velvorix.rdf_psf_lite.router.RouteLink;
import com.velvorix.rdf_psf_lite.router.RouteLinkSpeedModifier;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;
import com.velvorix.rdf_psf_lite.router.Router;
import com.velvorix.rdf_psf_lite.router.RoutingParameters;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Model of the router GUI: routing parameters, waypoints and the state of the route calculation.
 */
class Model extends RoutingParameters {


	/**
	 * The names at each index pair with vehicleTypeMasks at the same index, so both arrays must
	 * keep the same length and order.
	 */
	static String vehicleTypeNames[] = {"Auto", "Bus", "Taxi", "Car Pool", "Pedestrian", "Truck", "Delivery", "Emergency Vehicle"};

    /**
     * Each mask is a single bit, from 1 up to 128.
     */
    static int vehicleTypeMasks[] = {1, 2, 4, 8, 16, 32, 64, 128};
    
	/**
	 * The names at each index pair with avoidMasks at the same index; the masks are not in
	 * ascending order, so reorder both arrays together.
	 */
	static String avoidNames[] = {"Toll", "Ctrl.Access", "Rail Ferry", "Boat Ferry"};
    
    static int avoidMasks[] = {512, 4096, 2048, 1024};
        

	Map m_ptrMap;
	
	Controller controller;
	
	
	//---------------------
	boolean showRoute = false; //true (Calculate route and display the route in the map) or false (Calculate route only)
	boolean showReachedNodes = false; //true (Highlight reached nodes during route calculation) or false (Don't highlight)
	private PreparedStatement stmtLatLonByLinkId;
	SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Properties userSessionState; //session variables
	private PreparedStatement routeLaneConnectivityInfoStatement;
	/**
	 * The name comes from the construction time, e.g. "TMP_" followed by the current milliseconds.
	 */
	private String tempRouteTableName = "TMP_" + System.currentTimeMillis();
	private boolean tempRouteTableCreated;
	private RouteSegment m_routeSegments[];
	Router m_ptrRouter;
	private List<RouteListener> m_listRouteCalcFinishedListeners;
	volatile boolean simulateRouteGuidance;

	// waypoints of the route calculation (includes source and destination point!)
	List<MapDisplayObjectRoadLink> wayPoints; 
	private Calendar calendar;
	private long lastCalculatedRouteStartTimeStampMillis;
	double simulationSpeedFactor = 1.0;

	Model(Controller controller, Properties userSessionState) throws Exception {
		// The default vehicle type is the first mask, which pairs with "Auto".
		super(vehicleTypeMasks[0]);
		this.controller = controller;
		this.userSessionState = userSessionState;
		m_routeSegments = null;
		m_listRouteCalcFinishedListeners = new ArrayList<RouteListener>();
		wayPoints = new ArrayList<MapDisplayObjectRoadLink>();
		calendar = Calendar.getInstance();
	}
	
	void initialize() throws Exception {
		m_ptrMap = controller.getMainComponent().getMap();
		m_ptrRouter = new Router(m_ptrMap);		
	}
	
	void shutdown() {
		// The table is dropped only if populateRouteSegmentList has filled it at least once.
		if (tempRouteTableCreated)
		    m_ptrMap.sqlUpdateIgnoreErrors("drop table "+tempRouteTableName);
	}
	
	/**
	 * Calculates the route between the waypoints, sets the {@link RouteSegment} array
	 * and notifies the route listeners.
	 * @throws Exception
	 */
	void calculateRoute(long startTimestamp) throws Exception {
		clearLastCalculatedRoute(); //Flush old reached nodes display
		m_ptrRouter.calculateRoute(startTimestamp, wayPoints, this);
		// This is recorded only after the router returns without an exception, so a failed
		// calculation keeps the previous start time.
		lastCalculatedRouteStartTimeStampMillis = startTimestamp;
		calculateRoutePostProcess(m_ptrRouter.getResultRoute());
	}
	
	/**
	 * After a new route calculation, the route segments are computed and passed to the route listeners.
	 */
	void calculateRoutePostProcess(List<RouteLink> routeLinks) throws Exception {
		// This is assigned before the listeners run, so getLastCalculatedRoute already returns the
		// new segments inside routeCalculated.
		m_routeSegments =   populateRouteSegmentList(routeLinks);
		
		// call routeCalculated Method for all listeners that are added for route calculation finished
        Iterator<RouteListener> iter = m_listRouteCalcFinishedListeners.iterator();
        while(iter.hasNext()){
        	RouteListener rListener = iter.next();
        	rListener.routeCalculated(m_routeSegments);
        }
	}
	
	void cancelRouteCalculation() throws Exception {
		m_ptrRouter.cancelRouteCalculation();
	}
	
	void stopSimulateRouteGuidance() {
		this.simulateRouteGuidance = false;
	}

	/**
	 * Use this method when the route is computed externally.
	 * @param listLinkIds Positive Link Id means route link driving in the direction of the original link and negative Link Id in the direction of the opposite link.
	 * @throws Exception 
	 */
	void routeComputedExternally(List<Integer> listLinkIds) throws Exception{
		List<RouteLink> routeLinks = new ArrayList<RouteLink>();
		for (int i=0; i<listLinkIds.size(); i++) {
			List<MapDisplayObjectRoadLink> mapObjs = getMapDisplayObjectsByLinkId(Math.abs(listLinkIds.get(i)));
			// The sign gives the direction and Math.abs gives the lookup id; an id of 0 counts as
			// the original direction. get(0) throws if no map object lies near the link's
			// reference node.
			RouteLink rl = new RouteLink(mapObjs.get(0), null, listLinkIds.get(i)>=0, 0, 0, 0, 0, null);
			rl.lines = mapObjs;
			routeLinks.add(rl);			
		}
		calculateRoutePostProcess(routeLinks);
	}

	boolean isCalculatingRoute() {
		return m_ptrRouter.isCalculatingRoute();
	}

	/**
	 * Writes the list of route links into a table with 3 columns: ROUTE_SEQ_NR, LINK_ID, TRAVEL_DIRECTION.
	 * @param fromGUI If true, the table is (re)created, otherwise its contents are deleted first
	 */
	void saveRouteAsTable(String tableName, RouteSegment[] routeLinks, boolean fromGUI) throws SQLException, Exception {
		
		// Errors from the drop are ignored so a table that does not exist yet does not stop the
		// create.
		if(fromGUI){
			m_ptrMap.sqlUpdateIgnoreErrors("drop table "+tableName);
			m_ptrMap.sqlUpdate("create table " + tableName + "(ROUTE_SEQ_NR NUMBER(5) primary key, LINK_ID NUMBER(10), TRAVEL_DIRECTION CHAR(1))");
		}else{
			//clean the table before inserting the new route
			m_ptrMap.sqlUpdate("delete from "+tableName);
			m_ptrMap.commit();
		}

		// Autocommit is switched off so the batch is committed explicitly, and the caller's
		// setting is restored afterwards.
		boolean saveAutocommit = m_ptrMap.getDatabaseConnection().getAutoCommit();
		m_ptrMap.getDatabaseConnection().setAutoCommit(false);
		try(PreparedStatement pstmt = m_ptrMap.prepareForAnyDB("insert into "+tableName+ " values (?,?,?)"))
		{
		
		// prepare data and upload cluster of "routeLinks.length" rows into tmp table
		for (int i = 0; i < routeLinks.length; i++) {	       
			// Sequence numbers start at 1. addLanePathIfOnRoute relies on 1 being the first
			// segment and routeLinks.length being the last.
			pstmt.setInt(1, i+1);
	        pstmt.setInt(2, routeLinks[i].linkId);
	        // "F" means driving from the reference node and "T" means the opposite direction. The
	        // lane query matches these letters against lane_travel_direction.
	        pstmt.setString(3, routeLinks[i].drivingFromRefNode ? "F" : "T");
	        pstmt.addBatch();
			// The condition holds at i = 0, 10000, 20000 and so on; the rows themselves are sent
			// by executeBatch below.
			if (i % 10000 == 0) {
				m_ptrMap.commit();
				controller.logger.info(i+" route links saved");
			}
		}
		pstmt.executeBatch(); // execute the batch
		m_ptrMap.commit();
		controller.logger.info(routeLinks.length+" route links saved");
		} finally {
			m_ptrMap.getDatabaseConnection().setAutoCommit(saveAutocommit);
		}
	}
	
	/**
	 * Saves all route points as GPX file.
	 * @throws IOException
	 */
	void saveRoutePointsAsGPX(RouteSegment[] routeLinks) throws IOException {
		String filePath = userSessionState.getProperty("routergui.save_to_gpx_file_path");
		if(filePath==null) {
			filePath = "";
		}
		
		//show file selection dialog
	    JFileChooser fchoose = new JFileChooser(filePath);
	    int res = fchoose.showSaveDialog(controller.getMainComponent());
	    fchoose.setVisible(false);  //otherwise the popup doesn't close immediately
	    if (res != JFileChooser.APPROVE_OPTION)
	    	return; //file selection cancelled
	    filePath = fchoose.getSelectedFile().getAbsolutePath();
        if (!filePath.toLowerCase().endsWith(".gpx")) //append .gpx automatically if necessary
            filePath += ".gpx";

        String maxDistString = userSessionState.getProperty("routergui.save_to_gpx_file_max_dist");
        if (maxDistString == null) {
        	maxDistString = "10000"; //Default: 10000 m
        }
        maxDistString = JOptionPane.showInputDialog(controller.getMainComponent(), "Max. distance between points [meter]", maxDistString);
        if (maxDistString == null)
        	return; //dialog cancelled
        // Input that is not a number throws NumberFormatException before any file is opened.
        double maxDist = Double.parseDouble(maxDistString);

	    //---- print route points to file ----
	    try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"))) {
	    
	    	w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<gpx version=\"1.1\" creator=\"RDFViewer\" xmlns=\"http://www.topografix.com/GPX/1/1\" " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n" +
				"  <trk>\n" +
				"    <name>" + new File(filePath).getName() + "</name>\n");
	    	
	    	// Integer.MAX_VALUE marks "no previous point", because no real coordinate reaches it.
	    	double prevLat = Integer.MAX_VALUE;
	    	double prevLon = Integer.MAX_VALUE;
	    	for (RouteSegment rs : routeLinks) {
	    	  	boolean fromRef = rs.drivingFromRefNode;
	    	  	for (MapDisplayObject mo : rs.linkMapObjects) {
					double llz[] = mo.latLonZ;
					// latLonZ holds (lat, lon, z) triples. The walk runs forward from 0 or
					// backward from length-3, depending on the driving direction.
					for (int shp = fromRef ? 0 : llz.length - 3; shp >= 0 && shp < llz.length; shp += fromRef ? 3 : -3) {
						double lat = llz[shp + 0];
						double lon = llz[shp + 1];

						if (lat == prevLat && lon == prevLon)
							continue; //skip points at the same position
						
	    	            //Create intermediate points in order to stay under maximal distance between points
	    	            double dist = prevLat == Integer.MAX_VALUE ? 0 : DistanceUtils.getKartesianDistanceInMeter(lat, lon, prevLat, prevLon);
	    	            // For example, dist 25000 and maxDist 10000 give round(3.0) = 3 points
	    	            // about 8333 m apart. dist 0 gives round(0.5) = 1, so the shape point
	    	            // itself is written once.
	    	            int nPoints = (int) Math.round(dist / maxDist + 0.5);
	    	            
	    				for (int i=1; i<=nPoints; i++) {
	    	                // At i = nPoints the interpolated point is the current shape point
	    	                // itself.
	    	                double lat1 = prevLat + ((double)i / nPoints) * (lat - prevLat);
	    	                double lon1 = prevLon + ((double)i / nPoints) * (lon - prevLon);
		    				
		    				w.write("    <trkpt lat=\"" + lat1 + "\" lon=\"" + lon1 + "\">\n" +
			    					"    </trkpt>\n");
	    	            }
	    				
	    				prevLat = lat;
	    				prevLon = lon;
					}
	    		}
	    	}
	    	w.write("  </trk>\n" +
	    			"</gpx>\n");
	    }
	    // The path and distance are remembered only after the file has been written without an
	    // exception.
	    userSessionState.setProperty("routergui.save_to_gpx_file_path", filePath);
        userSessionState.setProperty("routergui.save_to_gpx_file_max_dist", maxDistString);
	    controller.showInfoMessageBox("Saved route points as GPX file " + filePath);
	}
	
	/**
	 * Rows arrive ordered by strand and sequence number. A strand counts as on the route only if
	 * it starts at strand element 0 or at route segment 1, and both numbers rise by exactly 1 from
	 * element to element. Its last element must also end the strand or end the route.
	 */
	private static void addLanePathIfOnRoute(List<LanePath> lanePathsOnRoute, LanePath laneStrand, int numberOfRouteSegments) {
		//see if path is on route; it is if each (first) path element is followed by an path element with #(route_element)+1 + #(strand_element)+1
		//also must have maximum strand_seq_num equal last link of strand
		if (laneStrand.path.isEmpty())
			return;
		LanePathElement curr = laneStrand.path.get(0);
		if (!(curr.strandSeqNum == 0 || curr.routeSeqNr == 1)) //allow to start or end on the route

				return;
		// A one-element path never enters this loop, so it only needs to pass the start check.
		for (int i=1; i<laneStrand.path.size(); i++) {
			LanePathElement prev = curr;
			curr = laneStrand.path.get(i);
			if (prev.routeSeqNr+1 != curr.routeSeqNr)
				return; //not on route
			if (prev.strandSeqNum+1 != curr.strandSeqNum)
				return; //not on route
	 		if (i==laneStrand.path.size()-1 && (curr.strandSeqNum != curr.numLinksInStrand && curr.routeSeqNr != numberOfRouteSegments))
	 			return; //last element not on route, not ending with route end (strand element is allow to go over the end)
		}
		//passed the not-on-route checks
 		lanePathsOnRoute.add(laneStrand); //strand is on the route
	}
	
	/**
	 * Convert list of {@link RouteLink} objects into {@link RouteSegment} objects.
	 * Lane connectivity information is taken into account.
	 */
	private RouteSegment[] populateRouteSegmentList(List<RouteLink> routeLinks) throws Exception {
		
		controller.logger.info("Computing guidance attributes along route...");
		
		RouteSegment[] routeSegments = new RouteSegment[routeLinks.size()];
		for (int i=0; i<routeLinks.size(); i++) {
			RouteLink rl = routeLinks.get(i);
			MapDisplayObjectRoadLink mapObj0 = rl.lines.get(0);
			routeSegments[i] = new RouteSegment(mapObj0.linkId, rl.drivingFromRef, rl.timeToReachFirstNodeSeconds,
					rl.speedDrivenOnTheLinkMPS, rl.lines, rl.turnAngleLeavingLink, rl.inFrontOfIntersection);
		}
		
		//Get lanes of the route links along lane navigation strands
		String query = 
			    "select " +
				"     route_seq_nr, " +
				"     lns.lane_nav_strand_id, " +
				"     lns.seq_num, " +
				"     l.lane_id, " +
				"    l.link_id, " +
				"     r.travel_direction, " +
				"     l.lane_number, " +
				"     max(lns2.seq_num) as max_seq_num " +
				"from " +
				tempRouteTableName + " r join RDF_LANE l on (r.link_id = l.link_id) " +
				"join RDF_LANE_NAV_STRAND lns on (l.lane_id = lns.lane_id) " +
				"join RDF_CONDITION c on (lns.condition_id = c.condition_id) " +
				"join RDF_LANE_NAV_STRAND lns2 on (lns.lane_nav_strand_id = lns2.lane_nav_strand_id) " +
				"where ((r.travel_direction = 'F' and l.lane_travel_direction in ('F','B')) " +
				"       or " +
				"       (r.travel_direction = 'T' and l.lane_travel_direction in ('T','B'))) " +
				"and condition_type = 13 " +
				"group by route_seq_nr, lns.lane_nav_strand_id, lns.seq_num, l.lane_id, l.link_id, r.travel_direction, l.lane_number " +
				"order by lns.lane_nav_strand_id, lns.seq_num";
		
		//the temporary route table is created once and dropped on shutdown
		if(this.routeLaneConnectivityInfoStatement==null){
		    // The table and the statement are created together, on the first call only. The
		    // statement is prepared after the create because the query reads from the table.
		    m_ptrMap.sqlUpdate("create table " + tempRouteTableName + "(ROUTE_SEQ_NR NUMBER(5) primary key, LINK_ID NUMBER(10), TRAVEL_DIRECTION CHAR(1))");
		    this.routeLaneConnectivityInfoStatement = this.m_ptrMap.prepareForAnyDB(query);
		}
	    //feed _route_links into tmp table
	    saveRouteAsTable(tempRouteTableName, routeSegments, false);
	    // The flag is set only after the rows are saved, which lets shutdown drop the table.
	    this.tempRouteTableCreated = true;
	    
	    //execute query
	    List<LanePath> lanePathsOnRoute = new ArrayList<>();
		
	    try(ResultSet r = routeLaneConnectivityInfoStatement.executeQuery())
	    {
	    LanePath laneStrand = new LanePath();
	    // No strand id is -1 here, so the first row always starts a new strand.
	    int currentStrandId = -1;
	   
	    while(r.next()) {
		
	    	int routeSeqNr = r.getInt(1);
	    	int laneNavStrandId = r.getInt(2);
	    	int laneNavStrandSeqNo = r.getInt(3);
	    	int laneId = r.getInt(4);
	        int linkId = r.getInt(5);
	        boolean drivingFromRef = r.getString(6).equals("F");
			int laneNumber = r.getInt(7);
			// max_seq_num over the whole strand serves as the strand length in the end-of-strand
			// check.
			int numLinksInStrand = r.getInt(8);
			
			LanePathElement pathElem = new LanePathElement(routeSeqNr, laneNavStrandId, laneNavStrandSeqNo, new Lane(laneId, laneNumber), linkId, drivingFromRef, numLinksInStrand);
			//start new lane strand?
			if (pathElem.laneNavStrandId != currentStrandId) {
				//new strand -> check if last was on route and properly finished
				addLanePathIfOnRoute(lanePathsOnRoute, laneStrand, routeSegments.length);
				//start new strand
				laneStrand = new LanePath();
				currentStrandId = pathElem.laneNavStrandId;
			}
			laneStrand.addElement(pathElem);
			
	    }
	    // The last strand has no following row to trigger the check, so it is checked here.
	    addLanePathIfOnRoute(lanePathsOnRoute, laneStrand, routeSegments.length);
	    }
	    
		//Assign to every RouteSegment all entering and leaving lanes
		for (RouteSegment seg : routeSegments) {
			int linkId = seg.linkId;
			for (LanePath lp : lanePathsOnRoute) {
				boolean add;
				
				//add FROM lanes
				// Lanes are matched by laneId, so a lane reached through several lane paths is
				// added only once.
				for (Lane l : lp.getIncomingLanes(linkId, seg.drivingFromRefNode)) {
					//add, if not already in list
					add = true;
					for (Lane o : seg.enteringLanes)
						if (l.laneId == o.laneId) add = false;
					if (add)
						seg.enteringLanes.add(l);
				}
				
				//add TO lanes
				for (Lane l : lp.getOutgoingLanes(linkId, seg.drivingFromRefNode)) {
					//add, if not already in list
					add = true;
					for (Lane o : seg.leavingLanes)
						if (l.laneId == o.laneId) add = false;
					if (add)
						seg.leavingLanes.add(l);
				}
				
				// A single lane path that forbids a lane change clears the flag for good.
				seg.changeBetweenLanesPossible &= lp.changeBetweenLanesPossible(linkId, seg.drivingFromRefNode);
			}
		}

		controller.logger.info("Computed guidance attributes along route.");
		
		return routeSegments;
	}
	
	/**
	 * Retrieves the MapDisplayObjectRoadLink objects corresponding to the given Link Id.
	 * @throws Exception 
	 */
	List<MapDisplayObjectRoadLink> getMapDisplayObjectsByLinkId(int linkId) throws Exception {
		if (stmtLatLonByLinkId == null) {
			stmtLatLonByLinkId = m_ptrMap.prepareForAnyDB("select lat, lon from RDF_LINK rl join RDF_NODE rn on rn.NODE_ID = rl.REF_NODE_ID where rl.LINK_ID = ?");
		}
		stmtLatLonByLinkId.setInt(1, linkId);
		ResultSet resultSet = stmtLatLonByLinkId.executeQuery();
		try {
            if (!resultSet.next())
            	throw new Exception("Cannot find ref node coordinate of link " + linkId + " in RDF");
            // Coordinates are stored as integers in units of 1e-5 degrees, e.g. 4812345 gives
            // 48.12345.
            double lat = resultSet.getInt(1) / 100000.0;
            double lon = resultSet.getInt(2) / 100000.0;

			//find map line of link in database
            List<MapDisplayObjectRoadLink> ptrReturnObjects = new ArrayList<MapDisplayObjectRoadLink>();
			// The search box is ±0.01 degree around the reference node; findLinkObjects takes
			// longitude bounds first.
			ptrReturnObjects.addAll(m_ptrMap.findLinkObjects(linkId, lon - 0.01, lon + 0.01, lat - 0.01, lat + 0.01));
			return ptrReturnObjects;

		}
		finally {
			// The result set is closed even when the link is not found.
			resultSet.close();
		}
	}

	void routeSimulationStopped() {
		simulateRouteGuidance = false;
		controller.configPanel.updateButtons();
	}

	void addRouteCalculationFinishedListener(RouteListener ptrRouteListener){
		this.m_listRouteCalcFinishedListeners.add(ptrRouteListener);
	}

	void removeRouteCalculationFinishedListener(RouteListener ptrRouteListener){
		this.m_listRouteCalcFinishedListeners.remove(ptrRouteListener);
	}
    
    /**
     * Callers get the listener list itself, not a copy.
     */
    List<RouteListener> getRouteCalculationFinishedListeners() {
    	return m_listRouteCalcFinishedListeners;
    }
	
	void addLinkSpeedModifier(RouteLinkSpeedModifier ptrLinkSpeedModifier){
		this.linkSpeedModifiers.add(ptrLinkSpeedModifier);
	}

	void removeLinkSpeedModifier(RouteLinkSpeedModifier ptrLinkSpeedModifier){
		this.linkSpeedModifiers.remove(ptrLinkSpeedModifier);
	}
	
	java.util.Map<String, RouteLink> getReachedNodesOfCalculation() {
		return m_ptrRouter.getCurrentlyReachedNodesDuringCalculation();
	}
	
	LinkedList<RouteLink> getNewNodesOfCalculation() {
		return m_ptrRouter.getCurrentlyNewNodesDuringCalculation();
	}
	
	RouteSegment[] getLastCalculatedRoute() {
		return m_routeSegments;
	}
	
	long getLastCalculatedRouteStartTimeStampMillis() {
		return lastCalculatedRouteStartTimeStampMillis;
	}

	void clearLastCalculatedRoute() {
		m_routeSegments = null;
	}
	
	/**
	 * Saves all route points (with additional virtual points inserted to stay under the maximal point 
	 * distance specified) as NMEA file.
	 * @param routeStartTimeStampMillis Start time of route in milliseconds since January 01, 1970, 00:00:00.000 GMT.
	 * @throws IOException
	 */
	void saveRoutePointsAsNMEA(RouteSegment[] routeLinks, long routeStartTimeStampMillis) throws IOException {
		String filePath = userSessionState.getProperty("routergui.save_to_nmea_file_path");
		if(filePath==null) {
			filePath = "";
		}
		
		//show file selection dialog
	    JFileChooser fchoose = new JFileChooser(filePath);
	    int res = fchoose.showSaveDialog(controller.getMainComponent());
	    fchoose.setVisible(false);  //otherwise the popup doesn't close immediately
	    if (res != JFileChooser.APPROVE_OPTION)
	    	return; //file selection cancelled
	    filePath = fchoose.getSelectedFile().getAbsolutePath();
        if (!filePath.toLowerCase().endsWith(".nmea")) //append .nmea automatically if necessary
            filePath += ".nmea";

        String maxDistString = userSessionState.getProperty("routergui.save_to_nmea_file_max_dist");
        if (maxDistString == null) {
        	maxDistString = "10000"; //Default: 10000 m
        }
        maxDistString = JOptionPane.showInputDialog(controller.getMainComponent(), "Max. distance between points [meter]", maxDistString);
        if (maxDistString == null)
        	return; //dialog cancelled
        double maxDist = Double.parseDouble(maxDistString);

	    //---- print route points to file ----
	    try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "ISO-8859-1"))) {
	    	
	    	double prevLat = Integer.MAX_VALUE;
	    	double prevLon = Integer.MAX_VALUE;
	    	for (RouteSegment rs : routeLinks) {
	    	  	boolean fromRef = rs.drivingFromRefNode;
	    	  	// The elapsed time restarts at every segment and is added to that segment's
	    	  	// timeToReachFirstNodeSeconds.
	    	  	long millisToReachShapePoint = 0;
	    	  	for (MapDisplayObject mo : rs.linkMapObjects) {
					// shape points are stored as (lat,lon,z) triples
					double llz[] = mo.latLonZ;
					for (int shp = fromRef ? 0 : llz.length - 3; shp >= 0 && shp < llz.length; shp += fromRef ? 3 : -3) {
						double lat = llz[shp + 0];
						double lon = llz[shp + 1];

						if (lat == prevLat && lon == prevLon)
							continue; //skip points at the same position
	    				// The first point and points on zero-speed segments produce no line, but
	    				// they still become the previous point below.
	    				if (prevLat != Integer.MAX_VALUE && rs.speedDrivenOnLinkMPS != 0) { //skip if no speed along link
	    				
	    				/*
	    	            Create intermediate points in order to stay under maximal distance between points
	    	            */
	    	            double distMeter = prevLat == Integer.MAX_VALUE ? 0 : DistanceUtils.getKartesianDistanceInMeter(lat, lon, prevLat, prevLon);
	    	            int nPoints = (int) Math.round(distMeter / maxDist + 0.5);
	    				for (int i=1; i<=nPoints; i++) {
	    	                double lat1 = prevLat + ((double)i / nPoints) * (lat - prevLat);
	    	                double lon1 = prevLon + ((double)i / nPoints) * (lon - prevLon);
	    	                // For example, distMeter 100, speed 20 m/s and nPoints 1 add
	    	                // 100*1000/20 = 5000 ms after the shape point.
	    	                long timeStamp = routeStartTimeStampMillis + Math.round(rs.timeToReachFirstNodeSeconds * 1000.0) + millisToReachShapePoint + Math.round(i * distMeter * 1000.0 / (nPoints * rs.speedDrivenOnLinkMPS));
		    				// The speed is rounded to whole m/s, and the height is always 0.
		    				writeNmeaLine(w, lat1, lon1, prevLat, prevLon, timeStamp, (int)Math.round(rs.speedDrivenOnLinkMPS), 0);
	    	            }
	    	            millisToReachShapePoint += Math.round(distMeter * 1000.0 / rs.speedDrivenOnLinkMPS);
	    				}

	    				prevLat = lat;
	    				prevLon = lon;
					}
	    		}
	    	}
	    }
	    userSessionState.setProperty("routergui.save_to_nmea_file_path", filePath);
	    userSessionState.setProperty("routergui.save_to_nmea_file_max_dist", maxDistString);
	    controller.showInfoMessageBox("Saved route as NMEA file " + filePath);
	}
	
	/**
	 * Writes RMC, GGA and GSA sentences for one position.
	 * @param prevLat Latitude of the previous position, used to compute the heading.
	 * @param prevLon Longitude of the previous position, used to compute the heading.
	 */
	private void writeNmeaLine(Writer w, double lat, double lon, double prevLat, double prevLon, long timeStampMillis, int speedMPS, int heightMeter) throws IOException {
		
		boolean northern = lat >= 0;
		if (!northern)
			lat = -lat;
		int d = (int) Math.floor(lat);
	    // m1 is in thousandths of a minute. For example, 48.5 gives d 48, m1 30000, m 30 and
	    // mThousandths 0, written as "4830.0000,N,".
	    int m1 = (int) Math.floor((lat - d) * 6000000) / 100; // DD°MM.MMM'
	    int m = m1 / 1000;
	    int mThousandths = m1 % 1000;
	    String latlon = (d < 10 ? "0" : "") + d;
	    latlon += (m < 10 ? "0" : "") + m + ".";
	    latlon += (mThousandths < 10 ? "00" : (mThousandths < 100 ? "0" : "")) + mThousandths + "0,";
	    latlon += (northern ? "N" : "S") + ",";
	    
	    boolean eastern = lon >= 0;
		if (!eastern)
			lon = -lon;
		d = (int) Math.floor(lon);
		m1 = (int) Math.floor((lon - d) * 6000000) / 100; // DD°MM.MMM'
	    m = m1 / 1000;
	    mThousandths = m1 % 1000;
	    // Longitude degrees are padded to three digits and latitude degrees to two.
	    latlon += (d < 10 ? "00" : (d < 100 ? "0" : "")) + d;
	    latlon += (m < 10 ? "0" : "") + m + ".";
	    latlon += (mThousandths < 10 ? "00" : (mThousandths < 100 ? "0" : "")) + mThousandths + "0,";
	    latlon += (eastern ? "E" : "W") + ",";
		
		calendar.setTimeInMillis(timeStampMillis);
		int hh = calendar.get(Calendar.HOUR_OF_DAY);
		int mm = calendar.get(Calendar.MINUTE);
		int ss = calendar.get(Calendar.SECOND);
		// Calendar.getInstance() uses the JVM default time zone, so these fields are in that zone.
		String fixTime = (hh<10?"0":"")+hh+(mm<10?"0":"")+mm+(ss<10?"0":"")+ss+".000,";
		
		// The helper takes longitude before latitude.
		double angle = getHeadingDegreeNorthClockwise(prevLon, prevLat, eastern ? lon : -lon, northern ? lat : -lat);
		
		//-- write RMC --
		String sentence = "$GPRMC," + fixTime + "A," + latlon + Math.round(speedMPS * 3.6E6 / 1.8533) / 1000000.0 + "," + Math.round(angle * 1000000) / 1000000.0 +
				"," + "010101,"+/*mag.var*/","+/*mag.var.dir.*/ "*";
		sentence += getNMEAChecksum(sentence);
		w.write(sentence + "\r\n");

		//-- write GGA --
		sentence = "$GPGGA," + fixTime + latlon + "1,08,1.3," + new DecimalFormat("0.00").format(heightMeter) + ",M,0.0,M,0.0,0000," +
				"*";
		sentence += getNMEAChecksum(sentence);
		w.write(sentence + "\r\n");

		//-- write GSA, message contains hard coded data --
		sentence = "$GPGSA,A,3,14,09,30,04,02,06,05,,,,,,2.3,1.3,2.1," +
				"*";
		sentence = sentence + getNMEAChecksum(sentence);
		w.write(sentence + "\r\n");
	}
	
	/**
	 * The checksum XORs every byte except '$' and '*', and is written as two upper-case hex
	 * digits, e.g. 10 gives "0A".
	 */
	private static String getNMEAChecksum(String sentence) {
	    int checksum = 0;
	    for (int i = 0; i < sentence.length(); i++){
	    	byte c = sentence.getBytes()[i];
	    	if (c != '$' && c != '*')
	    		checksum ^= c;
	    }
	    return (checksum<16 ? "0" : "") + Integer.toHexString(checksum).toUpperCase();
	}
	
	private static double getHeadingDegreeNorthClockwise(double lon1, double lat1, double lon2, double lat2) {
	    //compute angle between heading and geographic north direction (clockwise)
	    double dx = (lon2 - lon1) * Math.abs(Math.cos(lat1 / 180 * Math.PI));
	    double dy = (lat2 - lat1);
	    // atan2 measures counter-clockwise from east, and 90 degrees minus that angle measures
	    // clockwise from north. Due east gives 90, and due west gives -90, which wraps to 270.
	    double angle = (Math.PI / 2 - Math.atan2(dy, dx)) * 180 / Math.PI;
	    while (angle<0)
	        angle += 360;
	    while (angle>=360)
	        angle -= 360;
	    return angle;
	}

}
