/*
 * Calculates routes through the example window on the sample town, with a new Ui for each test.
 * Each route is compared as the ordered signed link ids from Ui.routeIds, where a negative id is a
 * link driven towards its reference node. Options are set the way a user sets them, through toggle
 * buttons, the vehicle combo box and text fields; the last test instead uses Controller's public
 * methods. An option usually stays set for the rest of its test, so later expectations in a test
 * assume the earlier clicks.
 */
package com.velvorix.router_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.router.Lane;
import com.velvorix.rdf_psf_lite.router.RouteLinkSpeedModifier;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Calculate Route" with its options, the cancel, the reached nodes and the Controller's public
 * calls, on the sample town.
 */
public class RouteCalculationTest {
	/**
	 * String.matches must match the whole box text, so any extra or different wording fails
	 * route().
	 */
	private static final String ROUTED = "Route calculated\\. Distance = [0-9.]+ km\\. Time = [0-9.]+ seconds";

	private Ui ui;

	@Before
	public void open() throws Exception {
		ui = new Ui();
	}

	@After
	public void close() throws Exception {
		ui.close();
	}

	/**
	 * calculate returns once the box has been read and the "Route Calculation" thread has ended;
	 * by then the route field holds what the listener last received.
	 */
	private List<Integer> route() throws Exception {
		String m = ui.calculate();
		assertTrue(m, m.matches(ROUTED));
		return ui.routeIds();
	}

	private void vehicle(String name) throws Exception {
		// The vehicle list is the first JComboBox in the frame; it is changed on the event thread
		// because it is a Swing component.
		Ui.onEdt(() -> {
			Ui.find(ui.frame, JComboBox.class, null).setSelectedItem(name);
			return null;
		});
	}

	private static double seconds(String message) {
		// Drops everything up to "Time = " and the trailing " seconds", so only the number is
		// parsed.
		return Double.parseDouble(message.replaceAll(".*Time = ([0-9.]+) seconds", "$1"));
	}

	@Test
	public void calculateRouteDrawsItInTwoColours() throws Exception {
		ui.wayPoints(100, 130);
		assertEquals(Arrays.asList(-100, 303, 300, -304, 130), route());
		// Both route colours must appear in a fresh paint of the map.
		assertTrue(ui.pixels(new Color(211, 93, 227)) > 0);
		assertTrue(ui.pixels(new Color(162, 93, 227)) > 0);
		assertEquals("Calculate Route", Ui.find(ui.frame, javax.swing.JButton.class, "Calculate Route").getText());
	}

	@Test
	public void avoidOptionsAndVehicleTypesChangeTheRoute() throws Exception {
		ui.wayPoints(100, 130);
		vehicle("Pedestrian");
		assertEquals(Arrays.asList(100, 210, 211, 212, -130), route());
		vehicle("Auto");
		// The Toll button stays toggled for the Truck route that follows.
		ui.click("Toll");
		assertEquals(Arrays.asList(100, 210, 211, 212, -130), route());
		vehicle("Truck");
		List<Integer> truck = route();
		// For the truck only the absence of links 211 and 300 is checked, not the whole route.
		assertFalse(truck.contains(211) || truck.contains(300));

		ui.wayPoints(200, 230);
		assertEquals(Arrays.asList(-200, 305, 301, -306, 230), route());
		ui.click("Ctrl.Access");
		assertFalse(route().contains(301));

		ui.wayPoints(230, 402);
		assertEquals(Arrays.asList(230, 400, 402), route());
		ui.click("Boat Ferry");
		assertEquals(Arrays.asList(230, 231, 401, -402), route());
		// Rail Ferry is toggled on top of Boat Ferry, and no route is left between the two links.
		ui.click("Rail Ferry");
		ui.click("Calculate Route");
		assertEquals("Error during route calculation No route found from link 230 to link 402", ui.message());
	}

	@Test
	public void uTurnsAndSkippedFunctionalClasses() throws Exception {
		ui.wayPoints(100, 101, 100);
		// With U-turns allowed, the route drives 101 and then back along it (-101) to reach the
		// third way point on 100.
		assertEquals(Arrays.asList(100, 101, -101, -100), route());
		ui.click("U Turns");
		List<Integer> noUTurn = route();
		assertFalse(noUTurn.contains(-101));

		ui.wayPoints(201, 232);
		assertEquals(Arrays.asList(201, 120, 121, 122, 232), route());
		// Only setText is called, with no action event, yet the next calculation already avoids
		// link 121, so the field is read when a calculation starts.
		ui.field(" 2:").setText("0");
		assertFalse(route().contains(121));
	}

	@Test
	public void routeAlongLaneStrandsGetsItsLanes() throws Exception {
		ui.wayPoints(201, 232);
		route();
		RouteSegment[] r = ui.route;
		assertEquals(Arrays.asList(), lanes(r[1].enteringLanes));
		assertEquals(Arrays.asList(1, 2), lanes(r[1].leavingLanes));
		assertEquals(Arrays.asList(1, 2), lanes(r[2].enteringLanes));
		assertEquals(Arrays.asList(1), lanes(r[2].leavingLanes));
		assertEquals(Arrays.asList(1), lanes(r[3].enteringLanes));
		assertTrue(r[3].leavingLanes.isEmpty());
		// a strand that the route leaves before the strand's end gives no lanes
		ui.wayPoints(120, 222);
		assertEquals(Arrays.asList(120, 121, 222), route());
		assertEquals(Arrays.asList(2), lanes(ui.route[0].leavingLanes));
		assertEquals(Arrays.asList(2), lanes(ui.route[1].enteringLanes));
	}

	/**
	 * Keeps the list's order, so the comparisons also check the order of the lanes.
	 */
	private static List<Integer> lanes(List<Lane> lanes) {
		List<Integer> numbers = new ArrayList<>();
		for (Lane l : lanes)
			numbers.add(l.laneNumber);
		return numbers;
	}

	@Test
	public void messagesForMissingWayPointsBadStartTimeAndNoRoute() throws Exception {
		ui.wayPoints(100);
		ui.click("Calculate Route");
		// Only the start is compared, because the box text continues after this sentence.
		assertTrue(ui.message().startsWith("You must define start and destination point"));
		ui.wayPoints(100, 130);
		ui.field("Start time: ").setText("tomorrow");
		ui.click("Calculate Route");
		// A start time that cannot be parsed fails before any calculation starts, and the button
		// keeps its idle label.
		assertTrue(ui.message().startsWith("Error starting route calculation Unparseable date"));
		assertEquals("Calculate Route", Ui.find(ui.frame, javax.swing.JButton.class, "Calculate Route").getText());
	}

	@Test
	public void cancelRouteCalculation() throws Exception {
		CountDownLatch running = new CountDownLatch(1);
		// The modifier is called during the search. It opens the latch on its first call and slows
		// every call by 50 ms, so the search is still running when the cancel is clicked. The
		// speed is returned unchanged.
		ui.router.addLinkSpeedModifier((rl, start, speed) -> {
			running.countDown();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return speed;
		});
		ui.wayPoints(100, 402);
		ui.click("Calculate Route");
		// Waiting for the latch, up to 10 s, makes sure the cancel reaches a search that has
		// already started.
		assertTrue(running.await(10, TimeUnit.SECONDS));
		ui.click("Cancel Route Calculation");
		assertEquals("Error during route calculation Route calculation cancelled", ui.message());
		// After the cancel, the display plug-in's redisplayIfTileLoadRequestQueueEmpty flag must
		// be true.
		assertTrue(ui.router.rdfDisplayPlugin.redisplayIfTileLoadRequestQueueEmpty);
	}

	@Test
	public void showAllReachedNodes() throws Exception {
		ui.wayPoints(100, 130);
		route();
		int before = ui.pixels(Color.GRAY);
		ui.click("Show all reached nodes");
		// The button toggles: the first click adds more than 100 grey pixels, and the second
		// brings the count back exactly.
		assertTrue(ui.pixels(Color.GRAY) > before + 100);
		ui.click("Show all reached nodes");
		assertEquals(before, ui.pixels(Color.GRAY));
	}

	@Test
	public void publicCallsForOtherPlugins() throws Exception {
		// The signed ids reach the listener as segments with the matching direction, and the route
		// is drawn in its colour.
		ui.router.routeComputedExternally(new int[] {100, -101});
		assertEquals(Arrays.asList(100, -101), ui.routeIds());
		assertTrue(ui.pixels(new Color(162, 93, 227)) > 0);

		ui.wayPoints(100, 101, 100);
		ui.router.setAllowUTurns(false);
		assertFalse(route().contains(-101));
		ui.router.setAllowUTurns(true);

		ui.wayPoints(100, 130);
		// The vehicle type and avoid mask are passed as the controller's raw numbers; each tested
		// value keeps the route off link 300.
		ui.router.setVehicleType(16);
		assertFalse(route().contains(300));
		ui.router.setVehicleType(1);
		ui.router.setAvoidMask(512);
		assertFalse(route().contains(300));
		ui.router.setAvoidMask(0);

		double time = seconds(ui.calculate());
		RouteLinkSpeedModifier half = (rl, start, speed) -> speed / 2;
		ui.router.addLinkSpeedModifier(half);
		// Halving every link speed must double the route time to within 0.01 s, and removing the
		// modifier must restore it to within 0.001 s.
		assertEquals(2 * time, seconds(ui.calculate()), 0.01);
		ui.router.removeLinkSpeedModifier(half);
		assertEquals(time, seconds(ui.calculate()), 0.001);

		ui.router.removeRouteListener(ui);
		// route is cleared first, so a stale route cannot pass the null check after the listener
		// is removed.
		ui.route = null;
		ui.calculate();
		assertEquals(null, ui.route);
		ui.router.addRouteListener(ui);

		// Moves the view off the town first; zoomToRoute must then show the middle points of both
		// end links, given as {lon, lat}.
		ui.map.setMapRectangle(0, 1, 0, 1);
		ui.router.zoomToRoute();
		MDContext.MapViewRect view = ui.map.getCurrentMDContext().getCurrentMapViewRect();
		for (double[] p : new double[][] {ui.middle(100), ui.middle(130)})
			assertTrue(p[0] > view.left && p[0] < view.right && p[1] > view.bottom && p[1] < view.top);
		assertNotEquals(0, ui.router.getWayPoints().size());
	}
}
