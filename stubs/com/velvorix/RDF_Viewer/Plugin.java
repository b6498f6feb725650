package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Stand-in for the map viewer's plug-in interface (the viewer cannot be had here).
 * The viewer calls init1, then init2 with its main component, and shutdown when it closes.
 */
public interface Plugin {
	void init1(String name, Element config, Properties userSessionState) throws Exception;

	void init2(RDFViewerComponent rdfViewerComponent) throws Exception;

	void shutdown();
}
