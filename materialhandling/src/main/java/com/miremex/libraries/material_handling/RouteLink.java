package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;
import java.util.Collection;

/**
 * The route link between two locations.
 *
 */
class RouteLink implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an unidirectional route between source and target.
     *
     * @param source    initial location
     * @param target    end location
     * @param routeData updated route data
     */
    RouteLink(ILocation source, ILocation target, RouteData routeData) {
        // A null reverse route marks the link as unidirectional.
        this(source, target, routeData, null);
    }

    /**
     * Creates an bidirectional route between source and target.
     *
     * @param source           initial location
     * @param target           end location
     * @param routeData        updated route data
     * @param reverseRouteData reverse route data or null if unidirectional
     */
    RouteLink(ILocation source, ILocation target, RouteData routeData, RouteData reverseRouteData) {
        this.source = source;
        this.target = target;
        this.routeData = routeData;
        this.reverseRouteData = reverseRouteData;
    }

    /**
     * Returns source location.
     *
     * @return source location
     */
    ILocation getSource() {
        return source;
    }

    /**
     * Returns target location.
     *
     * @return target location
     */
    ILocation getTarget() {
        return target;
    }

    /**
     * Returns data of the route.
     *
     * @return data of the route
     */
    RouteData getRouteData() {
        return routeData;
    }

    /**
     * Returns data of the reverse direction of the route if bidirectional, or null if unidirectional.
     *
     * @return data of the reverse route direction
     */
    RouteData getReverseRouteData() {
        return reverseRouteData;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The reverse route data is left out of the text.
        builder.append(getClass().getSimpleName()).append("{source=").append(source)
                .append(", target=").append(target).append(", routeData=").append(routeData)
                .append("}");

        return builder.toString();
    }

    /**
     * Looks for the route link among the specified links which has minimal route distance or null if empty.
     *
     * @param links     links to find among
     * @return the route link with minimal distance or null if empty
     */
    static RouteLink findNearest(Collection<RouteLink> links) {
        RouteLink result = null;
        double min = Double.POSITIVE_INFINITY;

        // find nearest valid route
        for (RouteLink link : links) {
            // Distances are compared in metres.
            double distance = link.getRouteData().distance(AgentConstants.METER);
            // Strict comparison: among equal distances the first link wins. An empty collection,
            // or only infinite or NaN distances, gives null.
            if (distance < min) {
                result = link;
                min = distance;
            }
        }

        return result;
    }

    /**
     * Source of route.
     */
    private final ILocation source;

    /**
     * Target of route.
     */
    private final ILocation target;

    /**
     * Data of route in a forward direction.
     */
    private final RouteData routeData;

    /**
     * Data of route in reverse direction.
     */
    private final RouteData reverseRouteData;
}
