package com.velvorix.rdf_psf_lite_mapdisplay;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Stand-in for the viewer's "RDF Display" plug-in: draws every road link of the map in grey,
 * labelled with its street name, beneath the other plug-ins' drawings.
 */
public class Controller implements Plugin {
	private static final Stroke ROAD_STROKE = new BasicStroke(3.0f);

	/**
	 * Other plug-ins set this to false while they keep the map busy.
	 */
	public boolean redisplayIfTileLoadRequestQueueEmpty = true;

	@Override
	public void init1(String name, Element config, Properties userSessionState) {
	}

	@Override
	public void init2(RDFViewerComponent rdfViewerComponent) throws Exception {
		List<MapDisplayObjectRoadLink> links = rdfViewerComponent.getMap().findLinks(-180, 180, -90, 90);
		rdfViewerComponent.getMapComponent().addWorkflowElement(context -> {
			for (MapDisplayObjectRoadLink link : links)
				context.renderPolyLine(link.latLonZ, Color.LIGHT_GRAY, Color.DARK_GRAY, ROAD_STROKE, link.name, 0, false, 1.0);
		}, 100);
	}

	@Override
	public void shutdown() {
	}
}
