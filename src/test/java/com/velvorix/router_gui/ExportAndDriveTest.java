/*
 * Drives the example window through Ui: it calculates routes on the sample map and checks what
 * each export and the drive simulation produce. Each test gets a new Ui in open and closes it in
 * close, so no window, plug-in or unnamed in-memory database carries over to the next test.
 * Exported results are read back either through the map's JDBC connection or from files in the
 * temporary folder. Ui's timer answers the file chooser with answerFile and prompts with
 * answerInput. Each message box it sees is queued, so every ui.message() call takes the next box
 * in the order the boxes appeared.
 */
package com.velvorix.router_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.router.RouteSegment;
import com.velvorix.rdf_psf_lite.util.DistanceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on a calculated route: the table, GPX and NMEA exports, the drive simulation with its
 * guidance, and the shutdown.
 */
public class ExportAndDriveTest {
	/**
	 * JUnit gives each test an empty directory and deletes it afterwards, so the export files
	 * chosen through answerFile start fresh every time.
	 */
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

	/**
	 * Reads every row as "int int string" from the first three columns, so any query passed in
	 * must select exactly that shape; the count query in the last test pads with 0 and '' for this
	 * reason.
	 */
	private List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement s = ui.viewer.getMap().getDatabaseConnection().createStatement(); ResultSet r = s.executeQuery(sql)) {
			while (r.next())
				rows.add(r.getInt(1) + " " + r.getInt(2) + " " + r.getString(3));
		}
		return rows;
	}

	@Test
	public void saveRouteLinksAsTable() throws Exception {
		ui.click("Table");
		// Reading the error box here takes it off the queue, so later message() calls only see
		// boxes from later clicks.
		assertEquals("Error saving route as table No route was calculated", ui.message());
		ui.wayPoints(100, 130);
		ui.calculate();
		ui.click("Table");
		assertEquals("Saved route into table TEMP_ROUTE", ui.message());
		String sql = "select ROUTE_SEQ_NR, LINK_ID, TRAVEL_DIRECTION from TEMP_ROUTE order by ROUTE_SEQ_NR";
		// RouteCalculationTest expects -100, 303, 300, -304, 130 for the same way points, so T
		// marks links driven towards the reference node and F marks links driven from it.
		assertEquals(List.of("1 100 T", "2 303 F", "3 300 F", "4 304 T", "5 130 F"), query(sql));
		ui.wayPoints(230, 402);
		ui.calculate();
		ui.click("Table");
		ui.message();
		// Only the three rows of the second route remain, so a new save replaces the table's rows
		// rather than appending to them.
		assertEquals(List.of("1 230 F", "2 400 F", "3 402 F"), query(sql));
	}

	@Test
	public void gpxWithPointsNoFartherApartThanGiven() throws Exception {
		ui.wayPoints(100, 130);
		ui.calculate();
		// The chosen name has no extension; the export adds ".gpx", as the expected file below
		// shows.
		ui.answerFile = new File(tmp.getRoot(), "route");
		ui.answerInput = "50";
		ui.click("GPX");
		// The distance prompt is queued too, because answerDialogs records every option pane,
		// including input prompts, before answering it.
		assertEquals("Max. distance between points [meter]", ui.message());
		File gpx = new File(tmp.getRoot(), "route.gpx");
		assertEquals("Saved route points as GPX file " + gpx.getAbsolutePath(), ui.message());
		Matcher m = Pattern.compile("<trkpt lat=\"([-0-9.]+)\" lon=\"([-0-9.]+)\">").matcher(Files.readString(gpx.toPath()));
		List<double[]> points = new ArrayList<>();
		while (m.find())
			points.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
		// Each pair of neighbouring track points must be at most the answered 50 m apart, measured
		// with the library's distance function.
		for (int i = 1; i < points.size(); i++)
			assertTrue(DistanceUtils.getKartesianDistanceInMeter(points.get(i)[0], points.get(i)[1], points.get(i - 1)[0], points.get(i - 1)[1]) <= 50);
		// latLonZ holds lat, lon, z triples, so indices 3 and 4 are the lat and lon of the last
		// link's second stored point, where the track must end.
		double[] end = ui.route[ui.route.length - 1].linkMapObjects.get(0).latLonZ;
		assertEquals(end[3], points.get(points.size() - 1)[0], 1e-9);
		assertEquals(end[4], points.get(points.size() - 1)[1], 1e-9);
		// The track must be densified: more than 2000 / 50 = 40 points.
		assertTrue(points.size() > 2000 / 50);

		ui.answerInput = "abc";
		ui.click("GPX");
		// The first message is the distance prompt again; the second is the error, which carries
		// Java's NumberFormatException text for "abc".
		ui.message();
		assertEquals("Error saving route points as GPX file For input string: \"abc\"", ui.message());
	}

	@Test
	public void nmeaTimesCountFromTheStartTime() throws Exception {
		ui.wayPoints(100, 130);
		ui.field("Start time: ").setText("2026-12-17 10:00:00");
		String calculated = ui.calculate();
		ui.answerFile = new File(tmp.getRoot(), "route");
		ui.answerInput = "10000";
		ui.click("NMEA");
		ui.message();
		ui.message();
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "route.nmea").toPath(), StandardCharsets.ISO_8859_1);
		for (String line : lines) {
			int sum = 0;
			// An NMEA checksum is the XOR of every character between '$' and '*', written as two
			// upper-case hex digits.
			for (char c : line.substring(1, line.indexOf('*')).toCharArray())
				sum ^= c;
			assertEquals(line, String.format("%02X", sum), line.substring(line.indexOf('*') + 1));
		}
		// There are five position reports, each written as three sentences: RMC, GGA and GSA.
		assertEquals(3 * 5, lines.size());
		// The first report is stamped 35 s after the start time typed into the field.
		assertTrue(lines.get(0).startsWith("$GPRMC,100035.000,A,4806.0000,N,01130.0000,E,"));
		assertTrue(lines.get(1).startsWith("$GPGGA,100035.000,"));
		assertTrue(lines.get(2).startsWith("$GPGSA,"));
		double seconds = Double.parseDouble(calculated.replaceAll(".*Time = ([0-9.]+) seconds", "$1"));
		assertEquals(String.format("$GPRMC,1002%02d.000", (int) seconds - 120), lines.get(12).substring(0, 17));

		// the same route mirrored south of the equator heads the mirrored way
		try (Statement s = ui.viewer.getMap().getDatabaseConnection().createStatement()) {
			// Negating every node latitude mirrors the town across the equator. The view rectangle
			// is mirrored too (latMin = -top, latMax = -bottom), so the right-clicks on link
			// middles still land on the map.
			s.execute("update RDF_NODE set LAT = -LAT");
		}
		MDContext.MapViewRect v = ui.map.getCurrentMDContext().getCurrentMapViewRect();
		ui.map.setMapRectangle(v.left, v.right, -v.top, -v.bottom);
		ui.wayPoints(100, 130);
		ui.calculate();
		ui.answerFile = new File(tmp.getRoot(), "south");
		ui.click("NMEA");
		ui.message();
		ui.message();
		List<String> south = Files.readAllLines(new File(tmp.getRoot(), "south.nmea").toPath(), StandardCharsets.ISO_8859_1);
		// Starting at index 3 and stepping by 3 visits the RMC lines of the second to fifth
		// reports. Mirroring the latitude turns a heading h into 180 - h, and (540 - h) % 360
		// keeps it within 0..360: h = 30 gives 150, and h = 170 gives 10.
		for (int i = 3; i < lines.size(); i += 3)
			assertEquals(lines.get(i), (540 - heading(lines.get(i))) % 360, heading(south.get(i)), 1e-6);
	}

	private static double heading(String rmc) {
		// Field 8 of an RMC sentence is the course over ground in degrees.
		return Double.parseDouble(rmc.split(",")[8]);
	}

	@Test
	public void simulateRouteDriveWithGuidancePauseFactorAndCancel() throws Exception {
		ui.wayPoints(201, 232);
		ui.calculate();
		// type also posts an action event, so the factor is applied as if Enter were pressed in
		// the field.
		ui.type("Factor", "20");
		MDContext.MapViewRect start = ui.map.getCurrentMDContext().getCurrentMapViewRect();
		ui.click("Simulate Route Drive");
		// The simulate button changes its label while a drive runs. It is looked up by its running
		// label here and kept, so its text can be checked after it changes back.
		JButton simulate = Ui.find(ui.frame, JButton.class, "Cancel Route Drive Simulation");
		// Polls the router's log every 100 ms for up to 20 s until the left-turn guidance appears.
		for (int i = 0; i < 200 && !ui.logged("<-- Turn left [90 degree] onto East Avenue"); i++)
			Thread.sleep(100);
		assertTrue(ui.logged("--> Turn right [90 degree] onto Main Road"));
		assertTrue(ui.logged("<-- Turn left [90 degree] onto East Avenue"));
		// During the drive the map rotates with the heading and its view moves away from where it
		// started.
		assertTrue(ui.map.getRotationDegreeNorthClockwise() > 45);
		assertNotEquals(start.left, ui.map.getCurrentMDContext().getCurrentMapViewRect().left, 1e-6);

		// "||" toggles the pause. After a 300 ms settle the view must not move for 700 ms; after
		// the second click it must move again within 1.3 s.
		ui.click("||");
		Thread.sleep(300);
		double paused = ui.map.getCurrentMDContext().getCurrentMapViewRect().left;
		Thread.sleep(700);
		assertEquals(paused, ui.map.getCurrentMDContext().getCurrentMapViewRect().left, 0);
		ui.click("||");
		Thread.sleep(1300);
		assertNotEquals(paused, ui.map.getCurrentMDContext().getCurrentMapViewRect().left, 1e-7);
		// When the drive ends, the button's label returns to its idle text; this waits up to 20 s
		// for that.
		for (int i = 0; i < 200 && !simulate.getText().equals("Simulate Route Drive"); i++)
			Thread.sleep(100);
		assertEquals("Simulate Route Drive", simulate.getText());

		ui.type("Factor", "1");
		ui.click("Simulate Route Drive");
		assertEquals("Cancel Route Drive Simulation", simulate.getText());
		ui.click("Cancel Route Drive Simulation");
		// The simulation is allowed 1.5 s to stop after the cancel, then the view must stay still
		// for a further second.
		Thread.sleep(1500);
		double stopped = ui.map.getCurrentMDContext().getCurrentMapViewRect().left;
		Thread.sleep(1000);
		assertEquals(stopped, ui.map.getCurrentMDContext().getCurrentMapViewRect().left, 0);
		assertEquals("Simulate Route Drive", simulate.getText());
	}

	@Test
	public void closingTheWindowDropsTheTemporaryRouteTable() throws Exception {
		// Counts the tables named TMP_% in H2's INFORMATION_SCHEMA, padded to the three columns
		// that query reads.
		String sql = "select count(*), 0, '' from INFORMATION_SCHEMA.TABLES where TABLE_NAME like 'TMP_%'";
		ui.wayPoints(100, 130);
		ui.calculate();
		assertEquals(List.of("1 0 "), query(sql));
		// Ui.close sends WINDOW_CLOSING, whose listener in the example shuts the router down; the
		// temporary table must be gone after that.
		ui.close();
		assertEquals(List.of("0 0 "), query(sql));
	}
}
