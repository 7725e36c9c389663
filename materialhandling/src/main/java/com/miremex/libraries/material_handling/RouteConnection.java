/*
 * Stores one route between a source and a target location, with primary route data and optional
 * secondary route data, and does not change after construction. findClosest picks the connection
 * whose primary route is shortest in metres.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.routing.RouteData;

import java.io.Serializable;
import java.util.Collection;

class RouteConnection implements Serializable {

  private static final long serialVersionUID = 1L;

  private final ILocation source;
  private final ILocation target;
  private final RouteData routeData;
  private final RouteData secondaryRouteData;

  RouteConnection(ILocation source, ILocation target, RouteData routeData) {
    // With this constructor the secondary route is null.
    this(source, target, routeData, null);
  }

  RouteConnection(
    ILocation source,
    ILocation target,
    RouteData routeData,
    RouteData secondaryRouteData
  ) {
    this.source = source;
    this.target = target;
    this.routeData = routeData;
    this.secondaryRouteData = secondaryRouteData;
  }

  ILocation getSource() {
    return source;
  }

  ILocation getTarget() {
    return target;
  }

  RouteData getRouteData() {
    return routeData;
  }

  RouteData getSecondaryRouteData() {
    return secondaryRouteData;
  }

  @Override
  public String toString() {
    // The secondary route is not included in the text.
    return getClass().getSimpleName() + "{" +
      "source=" + source +
      ", target=" + target +
      ", routeData=" + routeData +
      '}';
  }

  static RouteConnection findClosest(Collection<RouteConnection> allConnections) {
    RouteConnection closest = null;
    double minDist = Double.POSITIVE_INFINITY;
    // An empty collection returns null; with equal distances the first connection keeps the place,
    // because only a strictly smaller distance replaces it.
    for (RouteConnection connection : allConnections) {
      final double dist = connection.getRouteData()
        .distance(AgentConstants.METER);
      if (dist < minDist) {
        minDist = dist;
        closest = connection;
      }
    }
    return closest;
  }

}
