package com.velvorix.rdf_psf_lite.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Stand-in for the map library's drawing context: turns degrees into pixels for the current view
 * size, centre, span and rotation, and draws points and lines on the map component's graphics.
 */
public class MDContext {
	/**
	 * The area that the view shows, in degrees.
	 */
	public static class MapViewRect {
		public double left, right, bottom, top;
	}

	private final Graphics2D g;
	private final int width, height;
	private final AffineTransform toScreen = new AffineTransform();
	private final AffineTransform toMap;

	/**
	 * @param g graphics to draw on, null when the context is only used to convert coordinates
	 * @param spanLon the longitude span that must fit into the view
	 * @param spanLat the latitude span that must fit into the view
	 * @param rotationDegree heading that is shown up, clockwise from north
	 */
	public MDContext(Graphics2D g, int width, int height, double centerLon, double centerLat, double spanLon, double spanLat, double rotationDegree) {
		this.g = g;
		this.width = width;
		this.height = height;
		double cos = Math.cos(Math.toRadians(centerLat));
		double pixelPerDegreeLat = Math.min(width / (spanLon * cos), height / spanLat);
		toScreen.translate(width / 2.0, height / 2.0);
		toScreen.rotate(-Math.toRadians(rotationDegree));
		toScreen.scale(pixelPerDegreeLat * cos, -pixelPerDegreeLat);
		toScreen.translate(-centerLon, -centerLat);
		try {
			toMap = toScreen.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalStateException("View has no size", e);
		}
	}

	public Point2D toScreen(double lon, double lat) {
		return toScreen.transform(new Point2D.Double(lon, lat), null);
	}

	public void screenToMap(int x, int y, double[] lonLat) {
		Point2D p = toMap.transform(new Point2D.Double(x, y), null);
		lonLat[0] = p.getX();
		lonLat[1] = p.getY();
	}

	public MapViewRect getCurrentMapViewRect() {
		MapViewRect r = new MapViewRect();
		r.left = r.bottom = Double.MAX_VALUE;
		r.right = r.top = -Double.MAX_VALUE;
		double[] lonLat = new double[2];
		for (int[] corner : new int[][] {{0, 0}, {width, 0}, {0, height}, {width, height}}) {
			screenToMap(corner[0], corner[1], lonLat);
			r.left = Math.min(r.left, lonLat[0]);
			r.right = Math.max(r.right, lonLat[0]);
			r.bottom = Math.min(r.bottom, lonLat[1]);
			r.top = Math.max(r.top, lonLat[1]);
		}
		return r;
	}

	public void renderPoint(double lat, double lon, Color color, Color labelColor, Stroke stroke, String label, int priority, Object data) {
		Point2D p = toScreen(lon, lat);
		double size = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() : 5;
		g.setColor(color);
		g.fill(new java.awt.geom.Ellipse2D.Double(p.getX() - size / 2, p.getY() - size / 2, size, size));
		drawLabel(p, label, labelColor != null ? labelColor : color);
	}

	public void renderPolyLine(double[] latLonZ, Color color, Color labelColor, Stroke stroke, String label, int priority, boolean marker, double opacity) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i + 2 < latLonZ.length; i += 3) {
			Point2D p = toScreen(latLonZ[i + 1], latLonZ[i]);
			if (i == 0)
				path.moveTo(p.getX(), p.getY());
			else
				path.lineTo(p.getX(), p.getY());
		}
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(path);
		Point2D a = toScreen(latLonZ[1], latLonZ[0]), b = toScreen(latLonZ[latLonZ.length - 2], latLonZ[latLonZ.length - 3]);
		drawLabel(new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2), label, labelColor != null ? labelColor : color);
	}

	private void drawLabel(Point2D p, String label, Color color) {
		if (label != null) {
			g.setColor(color);
			g.drawString(label, (float) p.getX() + 6, (float) p.getY() - 6);
		}
	}
}
