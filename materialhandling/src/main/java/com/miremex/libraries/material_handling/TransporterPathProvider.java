/*
 * A* path provider over a navigation mesh that records the transporter's half width and clearance
 * radius in meters, using tugger helpers for tuggers and general helpers otherwise. Outgoing edges
 * from the base search are filtered by portal width, so routes only pass openings at least as wide
 * as the vehicle.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.libraries.modules.navigation_mesh.NavMeshAStarProvider;
import com.miremex.libraries.modules.navigation_mesh.NavMeshEdge;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Path provider which takes into account a transporter size.
 */
class TransporterPathProvider extends NavMeshAStarProvider {

  @MireMexCustomSerialization
  private final transient Agent agent;
  private final double halfWidth;
  private final double clearanceRadius;
  
  TransporterPathProvider(TransporterExtension extension, IRouteLocation source, IRouteLocation target) {
    super(source, target);
    this.agent = extension.getAgent();
    if (TuggerUtils.isTugger(extension)) {
      halfWidth = TuggerUtils.getHalfWidth(extension);
      clearanceRadius = TuggerUtils.getExtendedHalfWidth(extension);
    } else {
      halfWidth = MaterialHandlingUtils.getHalfWidth(agent, AgentConstants.METER);
      clearanceRadius = MaterialHandlingUtils.getClearanceRadius(extension, AgentConstants.METER);
    }
  }

  Agent getAgent() {
    return agent;
  }
  
  IRouteLocation getSource() {
    return source;
  }
  
  IRouteLocation getTarget() {
    return target;
  }

  double getHalfWidth(LengthUnits units) {
    return AgentConstants.METER.convertTo(halfWidth, units);
  }

  double getClearanceRadius(LengthUnits units) {
    return AgentConstants.METER.convertTo(clearanceRadius, units);
  }

  @Override
  public List<Object> getOutgoingEdges(Object site, Object targetSite) {
    List<Object> edges = super.getOutgoingEdges(site, targetSite);
    // A portal must be at least twice the half width, with equal widths passing. Example: a half
    // width of 0.6 m needs a portal of at least 1.2 m. The cast requires the base class to return
    // NavMeshEdge objects.
    return edges.stream().map(NavMeshEdge.class::cast).filter(it -> it.getPortal().getWidth(AgentConstants.METER) >= 2 * halfWidth).collect(Collectors.toList());
  }
}
