/*
 * Describes a place inside a space, network or level, and supplies static helpers that resolve any
 * location to a point or convert it to and from routing locations. getXYZ switches on getType and
 * casts to the matching class, so the type and the class must agree. The two convert methods are
 * not symmetric. Route locations can become conveyor offsets, but convert(ILocation) accepts only
 * path offsets, nodes and XYZ locations.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.IRouteLocation;
import com.miremex.engine.routing.PathRouteLocation;
import com.miremex.engine.routing.XYZRouteLocation;
import com.miremex.libraries.modules.core.CoreMarkupUtils;

import java.io.Serializable;

public interface ILocation extends Serializable {

  Agent getSpace();

  INetwork getNetwork();

  Level getLevel();

  LocationType getType();

  String toUserFriendlyString();

  static Point getXYZ(ILocation loc) {
    switch (loc.getType()) {
      case LOCATION_CONVEYOR_OFFSET:
        LocationConveyorOffset cloc = (LocationConveyorOffset) loc;
        // The stored offset is interpreted in meters.
        return CoreMarkupUtils.getPositionAtOffset(
            cloc.getConveyor(), cloc.getOffset(), AgentConstants.METER);

      case LOCATION_CONVEYOR_CUSTOM_STATION:
        return ((LocationConveyorCustomStation) loc).getCustomStation().getCenter();

      case LOCATION_PATH_OFFSET:
        LocationPathOffset ploc = (LocationPathOffset) loc;
        return CoreMarkupUtils.getPositionAtOffset(
            (IPath) ploc.getPath(), ploc.getOffset(), AgentConstants.METER);

      // Both attractor and node types are read as LocationNode, so either kind must be that class,
      // or the cast fails.
      case LOCATION_ATTRACTOR:
      case LOCATION_NODE:
        return ((LocationNode) loc).getPoint();

      case LOCATION_XYZ:
        return ((LocationXYZ) loc).getXYZ();

      case LOCATION_AGENT:
        return ((LocationAgent) loc).getXYZ();

      default:
        throw new RuntimeException("Unsupported location type: " + loc.getType());
    }
  }

  static ILocation convert(IRouteLocation location) {
    if (location == null) {
      return null;
    }
    // A route location sitting on a node becomes a node location before any path check.
    if (location.getNetworkElement() instanceof Node) {
      return new LocationNode((Node) location.getNetworkElement(), location.getPosition());
    }
    // Only Path and ConveyorPath keep their offset; any other IPath falls through to a plain XYZ
    // location.
    if (location instanceof PathRouteLocation) {
      PathRouteLocation pathRouteLocation = (PathRouteLocation) location;
      if (pathRouteLocation.getPath() instanceof Path) {
        return new LocationPathOffset(
            (Path) pathRouteLocation.getPath(),
            pathRouteLocation.getOffset(AgentConstants.METER),
            pathRouteLocation.getDirection());
      } else if (pathRouteLocation.getPath() instanceof ConveyorPath) {
        return new LocationConveyorOffset(
            (ConveyorPath) pathRouteLocation.getPath(),
            pathRouteLocation.getOffset(AgentConstants.METER));
      }
    }
    // The fallback picks the most specific container available: network first, then level, then
    // the space.
    if (location.getNetwork() != null) {
      return new LocationXYZ(location.getNetwork(), location.getPosition());
    }
    if (location.getLevel() != null) {
      return new LocationXYZ(location.getLevel(), location.getPosition());
    }
    return new LocationXYZ(location.getSpace(), location.getPosition());
  }

  /**
   * The default is plain equality; implementations may widen it to treat locations at the same
   * node as equal.
   */
  default boolean equalsOrSameNode(ILocation other) {
    return equals(other);
  }

  AlignmentType getAlignmentType();

  static IRouteLocation convert(ILocation location) {
    if (location == null) {
      return null;
    }
    // The path offset is passed in meters, together with its movement direction.
    if (location instanceof LocationPathOffset) {
      LocationPathOffset loc = (LocationPathOffset) location;
      return new PathRouteLocation(
          (IPath) loc.getPath(), loc.getOffset(), AgentConstants.METER, loc.getMovementDirection());
    }
    if (location instanceof LocationNode) {
      LocationNode loc = (LocationNode) location;
      // A node location keeps its node, so routing can start from it, rather than from bare
      // coordinates.
      return new XYZRouteLocation(loc.getNode(), new Position(loc.getPoint()));
    }
    if (location instanceof LocationXYZ) {
      LocationXYZ loc = (LocationXYZ) location;
      return new XYZRouteLocation(
          loc.getSpace(), loc.getLevel(), loc.getNetwork(), null, new Position(loc.getXYZ()));
    }

    // Conveyor, custom station and agent locations, for example, end up here.
    throw new RuntimeException("Internal error: Unsupported location type " + location);
  }
}
