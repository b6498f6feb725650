/*
 * Route listener that registers itself with the controller when constructed. When a route is
 * calculated, it adds one guidance entry from this provider to each segment flagged as lying in
 * front of an intersection. When asked to show guidance, it logs a text turn instruction for that
 * segment; hiding guidance does nothing.
 */
package com.velvorix.router_gui;

import com.velvorix.rdf_psf_lite.router.GuidanceInfo;
import com.velvorix.rdf_psf_lite.router.RouteListener;
import com.velvorix.rdf_psf_lite.router.RouteSegment;

public class BasicGuidanceProvider implements RouteListener {

    private Controller controller;

    public BasicGuidanceProvider( Controller controller ){
        this.controller = controller;
        controller.addRouteListener( this );
    }
    
    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.router.RouteListener#routeCalculated(com.velvorix.rdf_psf_lite.router.RouteSegment[])
     */
    public void routeCalculated( RouteSegment[] routeSegments ) throws Exception {
        for( RouteSegment rs : routeSegments ){
            if( rs.inFrontOfIntersection ){
                // Segments without the intersection flag get no guidance from this provider.
                rs.guidances.add( new GuidanceInfo( this, null, 1, 1, 3000 ) );
            }
        }
    }

    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.router.RouteListener#showGuidance(com.velvorix.rdf_psf_lite.router.RouteSegment[], int, com.velvorix.rdf_psf_lite.router.GuidanceInfo)
     */
    public void showGuidance( RouteSegment[] routeSegments, int guidanceRouteSegmentIndex, GuidanceInfo guidanceInfo ) throws Exception {
        // Converts radians to degrees; a positive angle is treated as left below. For example, 0.5
        // rad gives about 28.6, which is not under 10, so it logs "<-- Turn left [29 degree]".
        double turnAngle = routeSegments[guidanceRouteSegmentIndex].turnAngleLeavingLink * 180.0 / Math.PI;
        String dir =
            Math.abs( turnAngle ) < 10 ? "^^^ Straight on" :
                turnAngle > 0 ? "<-- Turn left" : "--> Turn right";
        // name of the street the next route segment continues on, if there is one
        String streetName = guidanceRouteSegmentIndex+1 >= routeSegments.length ?
            null : routeSegments[guidanceRouteSegmentIndex+1].linkMapObjects.get( 0 ).name;
        // For the last segment there is no next street, so the message simply ends after the
        // angle.
        if( streetName == null ){
            streetName = "";
        }
        else {
            streetName = " onto " + streetName;
        }
        controller.logger.info( dir + " [" + (int)Math.round( Math.abs( turnAngle ) ) + " degree]" + streetName );
    }

    /* (non-Javadoc)
     * @see com.velvorix.rdf_psf_lite.router.RouteListener#hideGuidance(com.velvorix.rdf_psf_lite.router.GuidanceInfo)
     */
    public void hideGuidance( GuidanceInfo guidanceInfo ) throws Exception {
        // no action
    }

}
