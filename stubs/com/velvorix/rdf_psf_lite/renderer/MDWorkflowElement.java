package com.velvorix.rdf_psf_lite.renderer;

/**
 * Stand-in for the map library's drawing step: the map component calls render on each
 * registered element in ascending order whenever it paints.
 */
public interface MDWorkflowElement {
	void render(MDContext context) throws Exception;
}
