package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the viewer's main component (the viewer cannot be had here): the map in the centre,
 * the plug-in windows as tabs beside it, the plug-in registry, the right-click popup menu and the
 * message boxes.
 */
public class RDFViewerComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Map map;
	private final Properties userSessionState;
	private final MapComponent mapComponent = new MapComponent();
	private final JTabbedPane pluginTabs = new JTabbedPane();
	private final java.util.Map<String, Plugin> plugins = new HashMap<>();

	/**
	 * Starts with the view on the whole map and a margin of a tenth of its size.
	 */
	public RDFViewerComponent(Map map, Properties userSessionState) throws SQLException {
		super(new BorderLayout());
		this.map = map;
		this.userSessionState = userSessionState;
		add(mapComponent, BorderLayout.CENTER);
		add(pluginTabs, BorderLayout.EAST);
		if (map.getDbIsRdf()) {
			try (Statement s = map.getDatabaseConnection().createStatement();
					ResultSet r = s.executeQuery("select min(LON), max(LON), min(LAT), max(LAT) from RDF_NODE")) {
				if (r.next() && r.getObject(1) != null) {
					double marginLon = (r.getInt(2) - r.getInt(1)) / 1000000.0, marginLat = (r.getInt(4) - r.getInt(3)) / 1000000.0;
					mapComponent.setMapRectangle(r.getInt(1) / 100000.0 - marginLon, r.getInt(2) / 100000.0 + marginLon,
							r.getInt(3) / 100000.0 - marginLat, r.getInt(4) / 100000.0 + marginLat);
				}
			}
		}
	}

	public Map getMap() {
		return map;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	public void registerPlugin(String name, Plugin plugin) {
		plugins.put(name, plugin);
	}

	public Plugin getPluginByName(String name) {
		return plugins.get(name);
	}

	/**
	 * Adds the plug-in's window as a tab named by the component's name.
	 */
	public void pluginWindowRegister(Component c, String category) {
		pluginTabs.addTab(c.getName(), c);
	}

	public void pluginWindowShow(String name) {
		int i = pluginTabs.indexOfTab(name);
		if (i >= 0)
			pluginTabs.setSelectedIndex(i);
	}

	public JPopupMenu getRightClickPopupMenu() {
		return mapComponent.getRightClickPopupMenu();
	}

	public int getRightClickPopupMenuX() {
		return mapComponent.getRightClickX();
	}

	public int getRightClickPopupMenuY() {
		return mapComponent.getRightClickY();
	}

	public Properties getUserSessionState() {
		return userSessionState;
	}

	public void showErrorMessageBox(String text, Throwable e) {
		if (e != null)
			text += " " + (e.getMessage() != null ? e.getMessage() : e.toString());
		showBox(text, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showInfoMessageBox(String text) {
		showBox(text, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Prints the text and shows it in a modal box on the event thread; returns when it is closed.
	 */
	private void showBox(String text, String title, int type) {
		System.out.println(text);
		Runnable box = () -> JOptionPane.showMessageDialog(this, text, title, type);
		try {
			if (SwingUtilities.isEventDispatchThread())
				box.run();
			else
				SwingUtilities.invokeAndWait(box);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
