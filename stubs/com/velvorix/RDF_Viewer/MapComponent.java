package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the viewer's map component: shows a view rectangle in degrees, rotated so that the
 * given heading points up, paints the registered workflow elements in ascending order and opens
 * the right-click popup menu.
 */
public class MapComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private volatile double centerLon, centerLat, spanLon = 1, spanLat = 1, rotationDegree;
	private final List<WorkflowEntry> workflowElements = new ArrayList<>();
	private final JPopupMenu rightClickPopupMenu = new JPopupMenu();
	private int rightClickX, rightClickY;
	private volatile long lastPaintMillis;

	private record WorkflowEntry(MDWorkflowElement element, int order) {
	}

	public MapComponent() {
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(800, 700));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				openPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				openPopup(e);
			}
		});
	}

	private void openPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			rightClickX = e.getX();
			rightClickY = e.getY();
			rightClickPopupMenu.show(this, rightClickX, rightClickY);
		}
	}

	public void setMapRectangle(double lonMin, double lonMax, double latMin, double latMax) {
		centerLon = (lonMin + lonMax) / 2;
		centerLat = (latMin + latMax) / 2;
		spanLon = lonMax - lonMin;
		spanLat = latMax - latMin;
		repaint();
	}

	/**
	 * Moves the view's centre to the point and keeps the scale.
	 */
	public void centerMap(double lon, double lat, boolean redisplay, boolean animate) {
		centerLon = lon;
		centerLat = lat;
		repaint();
	}

	public void setRotation(double degreeNorthClockwise) {
		rotationDegree = degreeNorthClockwise;
		repaint();
	}

	public double getRotationDegreeNorthClockwise() {
		return rotationDegree;
	}

	public synchronized void addWorkflowElement(MDWorkflowElement element, int order) {
		workflowElements.add(new WorkflowEntry(element, order));
		workflowElements.sort(Comparator.comparingInt(WorkflowEntry::order));
	}

	public MDContext getCurrentMDContext() {
		return context(null);
	}

	private MDContext context(Graphics2D g) {
		return new MDContext(g, Math.max(getWidth(), 1), Math.max(getHeight(), 1), centerLon, centerLat, spanLon, spanLat, rotationDegree);
	}

	public void repaintButNotTooFrequently(int minSeconds) {
		if (System.currentTimeMillis() - lastPaintMillis >= minSeconds * 1000L)
			repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		lastPaintMillis = System.currentTimeMillis();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		MDContext context = context(g2);
		List<WorkflowEntry> elements;
		synchronized (this) {
			elements = new ArrayList<>(workflowElements);
		}
		for (WorkflowEntry e : elements) {
			try {
				e.element().render(context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		g2.dispose();
	}

	JPopupMenu getRightClickPopupMenu() {
		return rightClickPopupMenu;
	}

	int getRightClickX() {
		return rightClickX;
	}

	int getRightClickY() {
		return rightClickY;
	}
}
