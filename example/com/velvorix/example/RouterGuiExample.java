package com.velvorix.example;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.router_gui.Controller;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JFrame;

import org.apache.log4j.BasicConfigurator;

/**
 * Plays the map viewer's part: opens the map, registers the "RDF Display" stand-in and starts the
 * Router GUI plug-in in a window. Usage: RouterGuiExample [JDBC_URL]; without one, an in-memory H2
 * database is loaded with stubs/sample_map.sql.
 */
public class RouterGuiExample {
	public static final String DEFAULT_URL = "jdbc:h2:mem:";

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		JFrame frame = open(args.length > 0 ? args[0] : DEFAULT_URL);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	/**
	 * Builds the viewer window with both plug-ins started; closing it shuts them down.
	 */
	public static JFrame open(String jdbcUrl) throws Exception {
		Map map = new Map(jdbcUrl);
		if (!map.getDbIsRdf()) {
			try (Statement s = map.getDatabaseConnection().createStatement()) {
				s.execute("RUNSCRIPT FROM 'stubs/sample_map.sql'");
			}
		}
		Properties userSessionState = new Properties();
		RDFViewerComponent viewer = new RDFViewerComponent(map, userSessionState);
		Plugin display = new com.velvorix.rdf_psf_lite_mapdisplay.Controller();
		viewer.registerPlugin("RDF Display", display);
		display.init1("RDF Display", null, userSessionState);
		display.init2(viewer);
		Controller router = new Controller();
		viewer.registerPlugin("Router", router);
		router.init1("Router", null, userSessionState);
		router.init2(viewer);

		JFrame frame = new JFrame("RDF Viewer");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.add(viewer);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				router.shutdown();
				display.shutdown();
			}
		});
		frame.pack();
		return frame;
	}
}
