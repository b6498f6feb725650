/*
 * Checks the example window's start state, picking way points by right-click, deleting them,
 * showing the route, the features window and saving and loading route files, with a new Ui for
 * each test. One test instead starts a Controller on a bare viewer with no display plug-in.
 * Results are read from the controller's way point list, counts of painted pixels, message boxes
 * and files in the temporary folder.
 */
package com.velvorix.router_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;

import java.awt.Color;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start, the way points and the route files, as a user does them in the example's window.
 */
public class ViewerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Ui ui;

	@Before
	public void open() throws Exception {
		ui = new Ui();
	}

	@After
	public void close() throws Exception {
		ui.close();
	}

	@Test
	public void startShowsMapAndRouterTabWithWarning() throws Exception {
		JTabbedPane tabs = Ui.find(ui.frame, JTabbedPane.class, null);
		assertEquals("Router", tabs.getTitleAt(0));
		// The warning is the first JLabel inside the tabbed pane.
		JLabel warning = Ui.find(tabs, JLabel.class, null);
		assertTrue(warning.getText().contains("admin wide U-Turn restrictions"));
		assertTrue(ui.pixels(Color.LIGHT_GRAY) > 1000);
	}

	@Test
	public void init2FailsWithoutRdfDisplay() throws Exception {
		Map map = new Map("jdbc:h2:mem:");
		try (Statement s = map.getDatabaseConnection().createStatement()) {
			s.execute("RUNSCRIPT FROM 'stubs/sample_map.sql'");
		}
		Controller router = new Controller();
		router.init1("Router", null, new Properties());
		// fail() throws an AssertionError, which catch (Exception) does not catch, so a missing
		// exception still fails the test.
		try {
			router.init2(new RDFViewerComponent(map, new Properties()));
			fail();
		} catch (Exception e) {
			assertEquals("RouterGUI plugin requires 'RDF Display' plugin", e.getMessage());
		}
	}

	@Test
	public void wayPointsFromRightClicks() throws Exception {
		ui.wayPoints(100, 130);
		assertEquals(Arrays.asList(100, 130), ui.wayPointIds());
		// a crossing of several links opens a popup to choose one
		double[] crossing = ui.viewer.getMap().findLinkObjects(211, -180, 180, -90, 90).get(0).latLonZ;
		ui.rightClick(crossing[1], crossing[0], "Route Destination or Next Way Point");
		ui.pickFromPopup("Road FC4 Church Street");
		assertEquals(3, ui.wayPointIds().size());
		// Either link of the picked street is accepted, because both touch the crossing.
		assertTrue(Arrays.asList(210, 211).contains(ui.wayPointIds().get(2)));
		assertTrue(ui.pixels(Color.GREEN) > 0);
		assertTrue(ui.pixels(new Color(255, 153, 50)) > 0);
		assertTrue(ui.pixels(Color.RED) > 0);
		// away from any street
		double[] a = ui.middle(110), b = ui.middle(211);
		// The midpoint between two link middles, moved by 0.0005 degrees in both lon and lat, is
		// meant to lie away from every street.
		ui.rightClick((a[0] + b[0]) / 2 + 0.0005, (a[1] + b[1]) / 2 + 0.0005, "Route Destination or Next Way Point");
		assertEquals("Couldn't match location onto a link", ui.message());
		// a start clears the others
		ui.wayPoints(120);
		assertEquals(Arrays.asList(120), ui.wayPointIds());
	}

	@Test
	public void deleteWayPointByNumber() throws Exception {
		ui.wayPoints(100, 101, 102);
		// Way point numbers start at 0: deleting #1 removes 101, and with two left, #2 is out of
		// range [0 ... 1].
		ui.type("Delete Way Point #", "1");
		assertEquals(Arrays.asList(100, 102), ui.wayPointIds());
		ui.type("Delete Way Point #", "2");
		assertTrue(ui.message().contains("Way point index 2 out of range [0 ... 1]"));
		ui.type("Delete Way Point #", "x");
		// Text that is not a number also gives an error box, and the list stays as it was.
		assertTrue(ui.message().startsWith("Error deleting way point #x"));
		assertEquals(Arrays.asList(100, 102), ui.wayPointIds());
	}

	@Test
	public void showRouteHidesAndShowsTheMarkers() throws Exception {
		ui.wayPoints(100, 130);
		ui.click("Show route");
		assertEquals(0, ui.pixels(Color.GREEN));
		ui.click("Show route");
		assertTrue(ui.pixels(Color.GREEN) > 0);
	}

	@Test
	public void routerFeaturesWindow() throws Exception {
		ui.click("Router Features");
		JFrame features = null;
		// The features window is found by its title among the frames that are showing.
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals("Routing Features"))
				features = (JFrame) f;
		assertTrue(Ui.find(features, JTextArea.class, null).getText().contains("A* algorithm"));
	}

	@Test
	public void saveAndLoadRoute() throws Exception {
		ui.wayPoints(100);
		ui.click("Save Route");
		assertEquals("Please select start and destination points first", ui.message());
		// The doubled 101 appears once in the file: four clicks give three ids after "v1". The
		// file name gets ".ntqroute" added.
		ui.wayPoints(100, 101, 101, 130);
		ui.answerFile = new File(tmp.getRoot(), "trip");
		ui.click("Save Route");
		File saved = new File(tmp.getRoot(), "trip.ntqroute");
		assertEquals("v1;100;101;130", Files.readString(saved.toPath()));

		// Starting from a different way point shows that loading replaces the current list.
		ui.wayPoints(120);
		ui.answerFile = saved;
		ui.click("Load Route");
		assertEquals(Arrays.asList(100, 101, 130), ui.wayPointIds());

		String[][] bad = {{"v1;100", "at least 3 semicolon separated items, but contains 2"},
				{"v2;100;130", "Unsupported route file format version v2"},
				{"v1;100;999999", "Error searching route link id '999999' in map"}};
		for (String[] b : bad) {
			Files.writeString(saved.toPath(), b[0]);
			ui.click("Load Route");
			String m = ui.message();
			assertTrue(m, m.contains(b[1]));
		}
		// After the failing loads, 130 is no longer a way point, so the list from the good load
		// does not survive them.
		assertFalse(ui.wayPointIds().contains(130));
	}
}
