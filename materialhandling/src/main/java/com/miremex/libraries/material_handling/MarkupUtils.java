/*
 * Static helpers over the engine's markup that move agents between places and find the markup they
 * should use. Agent whereabouts are turned into ILocation values (getAgentLocation), read back as
 * points (getLocationPoint) or applied to an agent (moveAgentToLocation), and snapToNetwork
 * projects a location onto the nearest element of a network. Every location switch reads getType()
 * and then casts to the matching concrete class, so a location's type and class must agree. Other
 * helpers walk chains of port-joined paths, find arc segments, bound overhead-crane bridges and
 * stacker cranes in meters, map storage rack numbers to crane indices, and pick the nearest point
 * node or conveyor path as a stacker-crane I/O unit.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Pair;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.ConveyorPath;
import com.miremex.engine.markup.ConveyorStation;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupPort;
import com.miremex.engine.markup.MarkupSegment;
import com.miremex.engine.markup.MarkupSegmentArc;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.NetworkPortImpl;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.OverheadCrane;
import com.miremex.engine.markup.Path;
import com.miremex.engine.routing.PathMovementDirection;
import com.miremex.libraries.modules.core.CoreMath;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorNetwork;
import com.miremex.engine.markup.INode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.PointNode;
import com.miremex.engine.markup.RackPlacement;
import com.miremex.engine.markup.StackerCraneIOSystemUnit;
import com.miremex.engine.markup.StackerCraneSystem;
import com.miremex.engine.markup.Storage;
import com.miremex.engine.markup.StorageCell;
import com.miremex.engine.markup.material_handling.stacker_crane.StackerCraneIOSystemType;
import com.miremex.libraries.modules.rack_system_module.CellPointer;
import java.util.Objects;
import java.util.function.Predicate;
import static com.miremex.engine.AgentConstants.METER;
import static com.miremex.engine.markup.RackPlacement.RACK_PLACEMENT_BACK_TO_BACK;
import static com.miremex.engine.markup.RackPlacement.RACK_PLACEMENT_STAND_ALONE;
import static com.miremex.libraries.material_handling.LocationType.LOCATION_PATH_OFFSET;
import static java.lang.Double.MAX_VALUE;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Double.isFinite;
import static java.lang.Math.max;
import static java.lang.Math.min;

final class MarkupUtils {
  private MarkupUtils() {}

  /**
   * Works out how many candidate positions the node offers and hands that count to
   * choosePositionCount for a random pick. An area node that chooses by attractors offers one
   * position per attractor (3 attractors gives count 3). Any other node is treated as offering 100
   * positions.
   */
  static Position choosePosition(Node node, Position position) {
    int posCount;
    if (node instanceof AreaNode) {
      AreaNode areaNode = (AreaNode) node;
      if (areaNode.getPositionChoiceMode() == AgentConstants.POSITION_CHOICE_BY_ATTRACTORS) {
        posCount = areaNode.getAttractors().size();
      } else {
        posCount = 100;
      }
    } else {
      posCount = 100;
    }
    return choosePositionCount(node, posCount, position);
  }

  static Position choosePositionCount(Node node, int count, Position position) {
    // The draw bound is count - 1, floored at 0. An area node with no attractors therefore still
    // yields index 0 rather than a negative bound for uniform_discr.
    return getNodePosition(node, node.getSpace().uniform_discr(max(count - 1, 0)), count, position);
  }

  static Position getNodePosition(Node node, int agentIndex, int numberOfAgents, Position pos) {
    return node.getPosition(agentIndex, numberOfAgents, pos);
  }

  /** The attractor of {@code node} (a node whose positions are its attractors) at {@code point}, or null. */
  static Attractor findAttractorNear(Node node, Point point) {
    // Only area nodes in attractor mode are searched. Every other node returns null without any
    // distance check, and so does a null attractor list.
    if (node instanceof AreaNode && ((AreaNode) node).getPositionChoiceMode() == AgentConstants.POSITION_CHOICE_BY_ATTRACTORS) {
      List<Attractor> attractors = ((AreaNode) node).getAttractors();
      if (attractors != null) {
        // matched in 2D within 0.0001 of the point's units
        return attractors.stream().filter(a -> a.getPosition(null).distance2D(point) < MaterialHandlingUtils.POSITION_TOLERANCE).findFirst().orElse(null);
      }
    }
    return null;
  }

  static boolean acceptsAgent(AreaNode node, Agent agent) {
    // True when the agent's runtime class is the restricted class or a subclass or implementor of
    // it. A node restricted to Agent therefore accepts every agent.
    return node.getRestrictedAgentClass().isAssignableFrom(agent.getClass());
  }

  /**
   * Offsets are in meters. A station's offset is its far end, so it covers the closed range
   * [anchor - length, anchor]. For example, anchor 10 and length 2 match any offset from 8 to 10.
   * The first station in getStations() order that matches wins, and null means no station covers
   * the offset.
   */
  static ConveyorStation<?> findStationAtOffset(ConveyorPath<?> path, double offset) {
    for (ConveyorStation s : path.getStations()) {
      double stationAnchor = s.getOffset(AgentConstants.METER);
      double stationLength = s.getLength(AgentConstants.METER);
      if (offset <= stationAnchor && offset >= stationAnchor - stationLength) {
        return s;
      }
    }
    return null;
  }

  /**
   * Sums each path's length in the requested units. An empty collection gives 0.
   */
  static double totalPathLength(Collection<? extends Path> paths, LengthUnits units) {
    double totalLength = 0.0D;

    for (Path path : paths) {
      totalLength += path.length(units);
    }

    return totalLength;
  }

  /**
   * Precedence decides the result. An item that sits on a conveyor is reported as a conveyor
   * offset. Otherwise a transporter on a path is reported as a path offset with no third argument.
   * Otherwise the raw XYZ is reported relative to the agent's network, then its level, then its
   * space. An agent with both extensions is therefore reported on its conveyor.
   */
  static ILocation getAgentLocation(Agent agent) {
    MaterialItemExtension materialItemExt = (MaterialItemExtension) agent
        .tryExt(MaterialItemExtension.class);

    if (materialItemExt != null) {
      ConveyorItem conveyorItem = materialItemExt.getConveyorItem();

      if (conveyorItem != null) {
        return new LocationConveyorOffset(
            conveyorItem.getConveyorPath(),
            conveyorItem.getCenterOffset()
        );
      }
    }

    TransporterExtension transporterExt = (TransporterExtension) agent
        .tryExt(TransporterExtension.class);

    if (transporterExt != null) {
      TransporterPathItem pathItem = transporterExt.getPathItem();

      if (pathItem != null) {
        return new LocationPathOffset(
            pathItem.getPath(),
            pathItem.getCenterOffset(),
            null
        );
      }
    }

    if (agent.getNetwork() != null) {
      return new LocationXYZ(agent.getNetwork(), agent.getXYZ());
    } else if (agent.getLevel() != null) {
      return new LocationXYZ(agent.getLevel(), agent.getXYZ());
    } else {
      return new LocationXYZ(agent.getSpace(), agent.getXYZ());
    }
  }

  static Point getLocationPoint(ILocation location) {
    // Conveyor and path offsets are read in meters. An attractor's point is its own position with
    // no output object supplied. Any type not listed throws.
    switch (location.getType()) {
      case LOCATION_CONVEYOR_OFFSET:
        LocationConveyorOffset conveyorOffsetLocation = (LocationConveyorOffset) location;
        return CoreMath.getPositionAtOffset(
            conveyorOffsetLocation.getConveyor(),
            conveyorOffsetLocation.getOffset(),
            AgentConstants.METER);
      case LOCATION_CONVEYOR_CUSTOM_STATION:
        LocationConveyorCustomStation customStationLocation = (LocationConveyorCustomStation)
            location;
        return customStationLocation.getCustomStation().getCenter();
      case LOCATION_PATH_OFFSET:
        LocationPathOffset pathOffsetLocation = (LocationPathOffset) location;
        return CoreMath.getPositionAtOffset(
            pathOffsetLocation.getPath(),
            pathOffsetLocation.getOffset(),
            AgentConstants.METER);
      case LOCATION_NODE:
        LocationNode nodeLocation = (LocationNode) location;
        return nodeLocation.getPoint();
      case LOCATION_ATTRACTOR:
        LocationAttractor attractorLocation = (LocationAttractor) location;
        return attractorLocation.getAttractor().getPosition(null);
      case LOCATION_XYZ:
        LocationXYZ xyzLocation = (LocationXYZ) location;
        return xyzLocation.getXYZ();
      default:
        throw new RuntimeException("Unsupported location type: " + location.getType());
    }
  }

  static void moveAgentToLocation(Agent agent, ILocation location) {
    // Every branch returns directly, and an unlisted type throws. Conveyor placement leaves any
    // network via setNetwork(null) and takes the full position, including rotation, at the offset
    // in meters.
    switch (location.getType()) {
      case LOCATION_CONVEYOR_OFFSET:
        LocationConveyorOffset conveyorOffsetLocation = (LocationConveyorOffset) location;
        Position p = conveyorOffsetLocation.getConveyor().getPositionAtOffset(
            conveyorOffsetLocation.getOffset(), AgentConstants.METER, null);
        agent.setNetwork(null);
        agent.setPosition(p);
        return;
      case LOCATION_CONVEYOR_CUSTOM_STATION:
        LocationConveyorCustomStation customStationLocation = (LocationConveyorCustomStation)
            location;
        // A custom station sets coordinates only, so the agent's rotation is not changed.
        Point point = customStationLocation.getCustomStation().getCenter();
        agent.setNetwork(null);
        agent.setXYZ(point);
        return;
      case LOCATION_PATH_OFFSET:
        LocationPathOffset pathOffsetLocation = (LocationPathOffset) location;
        Path path = pathOffsetLocation.getPath();
        // For a path offset, the path's network is set before the position, so the agent is placed
        // on that network at the path point.
        p = path.getPositionAtOffset(pathOffsetLocation.getOffset(), AgentConstants.METER, null);
        agent.setNetwork(path.getNetwork());
        agent.setPosition(p);
        return;
      case LOCATION_NODE:
        LocationNode nodeLocation = (LocationNode) location;
        Node node = nodeLocation.getNode();
        Point nodePoint = nodeLocation.getPoint();
        // The agent is first bound to the node. The node point is applied as a full Position only
        // when it is a Position with a finite rotation. Otherwise only XYZ is written and the
        // current rotation is kept.
        agent.setNetworkNode(node);
        if (nodePoint instanceof Position && Double.isFinite(((Position) nodePoint).getRotation())) {
          agent.setPosition((Position) nodePoint);
        } else {
          agent.setXYZ(nodePoint);
        }

        return;
      case LOCATION_ATTRACTOR:
        LocationAttractor attractorLocation = (LocationAttractor) location;
        // Only the network node is set here, and no coordinates are written explicitly.
        agent.setNetworkNode(attractorLocation.getAttractor());
        return;
      case LOCATION_XYZ:
        LocationXYZ xyzLocation = (LocationXYZ) location;
        // The stored network, which may be null, and the stored level are applied before the
        // coordinates are written.
        agent.setNetwork(xyzLocation.getNetwork());
        Level level = xyzLocation.getLevel();
        if (xyzLocation != null) {
          agent.setLevel(level);
        }

        agent.setXYZ(xyzLocation.getXYZ());
        return;
      default:
        throw new RuntimeException(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("locationType"));
    }
  }

  static ILocation snapToNetwork(Network network, ILocation location) {
    // Uses stayAtNodes = false, so even a node location is re-projected onto the nearest network
    // element.
    return snapToNetwork(network, location, false);
  }

  static ILocation snapToNetwork(Network network, ILocation location, boolean stayAtNodes) {
    // Each location type is first reduced to one point. A path offset uses getPointAtOffset, and a
    // conveyor offset uses getPositionAtOffset, both in meters. The point and the original
    // location then go to findNearestLocation.
    Point locationPoint;
    switch (location.getType()) {
      case LOCATION_CONVEYOR_OFFSET:
        LocationConveyorOffset conveyorOffsetLocation = (LocationConveyorOffset) location;
        locationPoint = conveyorOffsetLocation.getConveyor().getPositionAtOffset(
            conveyorOffsetLocation.getOffset(), AgentConstants.METER, null);
        break;
      case LOCATION_CONVEYOR_CUSTOM_STATION:
        LocationConveyorCustomStation customStationLocation = (LocationConveyorCustomStation)
            location;
        locationPoint = customStationLocation.getCustomStation().getCenter();
        break;
      case LOCATION_PATH_OFFSET:
        LocationPathOffset pathOffsetLocation = (LocationPathOffset) location;
        locationPoint = pathOffsetLocation.getPath().getPointAtOffset(
            pathOffsetLocation.getOffset(), AgentConstants.METER, null);
        break;
      case LOCATION_NODE:
        LocationNode nodeLocation = (LocationNode) location;
        locationPoint = nodeLocation.getPoint();
        break;
      case LOCATION_ATTRACTOR:
        LocationAttractor attractorLocation = (LocationAttractor) location;
        locationPoint = attractorLocation.getAttractor().getPosition(null);
        break;
      case LOCATION_XYZ:
        LocationXYZ xyzLocation = (LocationXYZ) location;
        locationPoint = xyzLocation.getXYZ();
        break;
      default:
        throw new RuntimeException(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("location type"));
    }

    return findNearestLocation(network, location, locationPoint, stayAtNodes);
  }

  /**
   * Only related networks that are Network instances and share the location's space are
   * candidates. The one whose projected point is closest wins. The comparison is strict, so on an
   * exact tie the first candidate visited stays. The visit order comes from the collected set. A
   * null result means no candidate in the same space produced a location.
   */
  private static ILocation findNearestLocation(
      Network network, ILocation location, Point point, boolean stayAtNodes) {
    Set<INetwork> relatedNetworks = network.getRelatedNetworks().stream()
        .filter(n -> n instanceof Network)
        .collect(Collectors.toSet());
    ILocation result = null;
    double resultDist = Double.POSITIVE_INFINITY;

    for (INetwork<?, ?> relatedNetwork : relatedNetworks) {
      ILocation netLocation;
      // A fresh point per network, filled by nearestLocationOnNetwork as an output, so the
      // distance below is measured to this network's projection.
      Point closestPoint = new Point();

      if (relatedNetwork.getSpace() != location.getSpace()) {
        continue;
      } else if (stayAtNodes && location instanceof LocationNode
          && ((LocationNode) location).getNode().getNetwork() == relatedNetwork) {
        netLocation = ((LocationNode) location).clone();
        closestPoint = ((LocationNode) netLocation).getPoint();
      } else {
        netLocation = nearestLocationOnNetwork(relatedNetwork, point, closestPoint);
      }

      if (netLocation != null) {
        // Squared distance is enough for ranking and avoids a square root.
        double dist = closestPoint.distanceSq(point);
        if (resultDist > dist) {
          result = netLocation;
          resultDist = dist;
        }
      }
    }

    return result;
  }

  /**
   * Asks the network for its nearest element and fills closestPoint with the projected point. When
   * closestPoint is null, a local point is used and the caller cannot see it. The result is null
   * when no element is found. A Path gives a path offset in meters at the projection, and a Node
   * gives a node location at the projection. Any other element kind throws.
   */
  private static ILocation nearestLocationOnNetwork(
      INetwork<?, ?> net,
      Point position,
      Point closestPoint) {

    if (closestPoint == null) {
      closestPoint = new Point();
    }

    INetworkMarkupElement nearestElement = net.getNearestNetworkElement(position, closestPoint);

    if (nearestElement == null) {
      return null;
    }

    if (nearestElement instanceof Path) {
      Path path = (Path) nearestElement;
      double offset = CoreMath.getOffsetOfPoint(path, closestPoint, AgentConstants.METER);
      return new LocationPathOffset(
          path,
          offset,
          null
      );
    } else if (nearestElement instanceof Node) {
      Node node = (Node) nearestElement;
      return new LocationNode(node, new Position(closestPoint));
    } else {
      throw new RuntimeException(MaterialHandlingMessages.ErrorMessage.UNSUPPORTED.getFormattedText("network element"));
    }
  }

  /**
   * Follows nextConnectedPath from the given path, adding each reached path with its travel
   * direction. It stops at a dead end, a branch, or a path seen before. For example, a ring
   * A→B→C→A started at A returns [B, C]. The list order is the travel order.
   */
  static List<Pair<Path, PathMovementDirection>> collectConnectedPaths(
      Path path,
      PathMovementDirection direction) {
    List<Pair<Path, PathMovementDirection>> result = new LinkedList<>();
    Pair<Path, PathMovementDirection> cur;

    //start from the given path, which itself is not part of the result
    cur = new Pair<>(path, direction);
    while (cur != null) {
      cur = nextConnectedPath(cur.getFirst(), cur.getSecond());
      if (cur != null) {
        Path p = cur.getFirst();

        //stop when the chain loops back to an already visited path
        if (cur.getFirst() == path || result.stream().anyMatch(pair -> pair.getFirst() == p)) {
          break;
        } else {
          result.add(cur);
        }
      } else {
        break;
      }
    }

    return result;
  }

  /**
   * The end reached is the target when moving forward and the source when moving backward. Any
   * other direction gives no node, so the result is null.
   */
  static Pair<Path, PathMovementDirection> nextConnectedPath(Path p, PathMovementDirection d) {
    Node node;

    switch (d) {
      case FORWARD:
        node = p.getTarget();
        break;
      case BACKWARD:
        node = p.getSource();
        break;
      default:
        node = null;
    }

    // A continuation exists only when that end is a network port whose paired port is also a
    // network port with exactly one connection. Zero connections (dead end) or several (branch)
    // give null.
    if ((Object) node instanceof NetworkPortImpl) {
      MarkupPort port = ((MarkupPort) node).getPairedPort();
      if (port instanceof NetworkPortImpl) {
        NetworkPortImpl netPort = (NetworkPortImpl) port;
        if (netPort.getConnectionsCount() == 1) {
          Path path = netPort.getConnection(0);
          //in case of self-looping path
          if (path != p) {
            // The next path is travelled forward when it starts at the paired port, and backward
            // when it ends there.
            PathMovementDirection direction =
                path.getSource() == port ?
                    PathMovementDirection.FORWARD :
                    PathMovementDirection.BACKWARD;
            return new Pair<>(path, direction);
          }
        }
      }
    }

    return null;
  }

  /**
   * Looks for the first arc that starts no later than offset + length, at or after the segment
   * that holds offset. Both arguments are in meters. Segment lengths are scaled by
   * toLengthUnits(1, METER) of the path's space. It returns the arc and the distance from offset
   * to the arc's start, clamped to 0. Null means the path has no segments or no such arc exists.
   */
  static Pair<MarkupSegmentArc, Double> findArcSegmentAt(Path path, double offset, double length) {
    double segmentAnchor = 0;
    double prevLength = 0;
    double totalLength = offset + length;
    double scale = path.getSpace().toLengthUnits(1, AgentConstants.METER);

    MarkupSegment segment = null;
    Iterator<MarkupSegment> it = path.iterator();

    // Advances until a segment's end passes offset, leaving segmentAnchor at that segment's start.
    // For segments of 5 m and 5 m with offset 7, it stops on the second segment with anchor 5. An
    // offset past the end stops on the last segment.
    while (prevLength <= offset && it.hasNext()) {
      segment = it.next();
      segmentAnchor = prevLength;
      prevLength += segment.length() * scale;
    }

    if (segment == null) {
      return null;
    }

    // Continuing that example with length 4: if the second segment is an arc, the arc offset is 5
    // - 7, clamped to 0. If it is a line and a 3 m arc follows, the anchor becomes 10, which is at
    // most 11, so the result is arc offset 3.
    while (segmentAnchor <= totalLength) {
      if (segment instanceof MarkupSegmentArc) {
        double arcOffset = segmentAnchor - offset;
        if (arcOffset < 0) {
          arcOffset = 0;
        }

        return new Pair<>((MarkupSegmentArc) segment, arcOffset);
      } else {
        segmentAnchor = prevLength;

        if (it.hasNext()) {
          segment = it.next();
          prevLength += segment.length() * scale;
          continue;
        }
      }

      break;
    }

    return null;
  }

  /**
   * Both ends are inclusive, and location is in meters along the runway.
   */
  static boolean isWithinBridgeSpan(OverheadCrane crane, int bridgeIndex, double location) {
    return location >= getBridgeStartOffset(crane, bridgeIndex)
        && location <= getBridgeEndOffset(crane, bridgeIndex);
  }

  /**
   * Each bridge with a lower index needs its own width plus one safety gap before this one. With
   * width 4 and gap 1, bridge 2 starts at 10.
   */
  static double getBridgeStartOffset(OverheadCrane crane, int bridgeIndex) {
    return bridgeIndex * (crane.getBridgeWidth(AgentConstants.METER)
        + crane.getSafetyGap(AgentConstants.METER));
  }

  /**
   * Mirrors the start offset from the far end of the runway, leaving room for every bridge with a
   * higher index. With runway 50, three bridges, width 4 and gap 1, bridge 0 ends at 40 and bridge
   * 2 ends at 50.
   */
  static double getBridgeEndOffset(OverheadCrane crane, int bridgeIndex) {
    return crane.getRunwayLength(AgentConstants.METER) - ((crane.getBridges().size() - 1)
        - bridgeIndex
    ) * (crane.getBridgeWidth(AgentConstants.METER) + crane.getSafetyGap(AgentConstants.METER));
  }


    /**
     * Calculates distance from crane rail position to the side stacker crane (or pallet aisle if there is no side stacker crane)
     * can go to.
     * 
     * @return distance in meters
     */
    private static double getCraneClearance(final StackerCraneSystem craneSystem,
                                            final int craneIdx,
                                            final boolean inbound,
                                            final boolean isLeft) {
        // Passages count as present only when their width is positive, and all widths are read in
        // meters.
        final Storage<?> storage = craneSystem.getStorage();
        final RackPlacement rackPlacement = storage.getRackPlacement();
        final double leftPassage = storage.getLeftPassage(METER);
        final double rightPassage = storage.getRightPassage(METER);
        boolean hasLeftSideCrane = leftPassage > 0;
        boolean hasRightSideCrane = rightPassage > 0;
        int lastCraneIdx = craneSystem.getStackerCranes().size() - 1;

        double rackDepth = storage.getRackDepth(METER);
        // The base reach is half the aisle width, or 0 when the storage has no aisles.
        double distance = 0;
        
        if(storage.getNumberOfAisles() > 0) {
            distance = storage.getAisleWidth(METER) / 2;
        }
        
        //Left side stacker crane or pallet aisle if there is no left side stacker crane
        if(craneIdx == 0 && hasLeftSideCrane && isLeft) {
            distance = leftPassage - distance;
            rackDepth = 0;
        }
        
        if(craneIdx == lastCraneIdx && hasRightSideCrane && !isLeft) {
            distance = rightPassage - distance;
            rackDepth = 0;
        }
        
        // With stand-alone racks, inbound clearance drops the rack depth on the loading side. That
        // is the left side when loading is not reversed, and the right side when it is.
        if(rackPlacement == RACK_PLACEMENT_STAND_ALONE 
                && isLeft == !storage.isLoadingDirectionReversed() && inbound) {
            rackDepth = 0;
        }
                
        
        // In the ordinary case, an aisle of 2 and a rack depth of 1.2 give 2 / 2 + 1.2 = 2.2 m.
        return distance + rackDepth;
    }

    /**
     * The lower bound is the rail location minus the left clearance, and the upper bound below
     * uses the right clearance. Both are in meters.
     */
    static double getCraneLowerBound(final StackerCraneSystem craneSystem, int craneIdx, final boolean inbound) {
        return craneSystem.getStackerCrane(craneIdx).getRailLocation(METER) - getCraneClearance(craneSystem, craneIdx, inbound, true);
    }

    static double getCraneUpperBound(final StackerCraneSystem craneSystem, int craneIdx, final boolean inbound) {
        return craneSystem.getStackerCrane(craneIdx).getRailLocation(METER) + getCraneClearance(craneSystem, craneIdx, inbound, false);
    }
    
    /**
     * Throws on a null cell. Otherwise it converts the cell's rack number in its own storage with
     * toRackIndex.
     */
    static int getRackIndexOfCell(StorageCell cell) {
        if (cell == null) {
            throw new RuntimeException("Internal error: cell is null");
        }
        int cellRackIndex = cell.getRack();
        return toRackIndex(cell.getStorage(), cellRackIndex);
    }

    /**
     * Same conversion as for a cell, using the pointer's unit number and its storage.
     */
    static int getRackIndexOfPointer(CellPointer cellPointer) {
        if (cellPointer == null) {
            throw new RuntimeException("Internal error: cell is null");
        }
        int pointerRackIndex = cellPointer.getUnit();
        return toRackIndex(cellPointer.getStorage(), pointerRackIndex);
    }

    /**
     * Returns the crane index whose getRackRange includes the given rack number, so the two
     * methods invert each other. Integer division truncates toward zero. For back-to-back racks
     * with single racks at the sides, racks 2 and 3 map to 1. With a left passage, racks 1 and 2
     * map to 1 and rack 0 maps to 0. With neither, racks 1 and 2 map to 0 and racks 3 and 4 map to
     * 1.
     */
    static int toRackIndex(Storage<?> storage, int cellRackIndex) {
        if (storage == null) {
            throw new RuntimeException("Internal error: storage is null");
        }
        if (storage.getRackPlacement() == RACK_PLACEMENT_BACK_TO_BACK) {
            return storage.getPlaceSingleRacksAtSides()
                   ? cellRackIndex / 2
                   : storage.getLeftPassage() > 0
                     ? (cellRackIndex + 1) / 2
                     : (cellRackIndex - 1) / 2
                    ;
        }
        if (storage.getRackPlacement() == RACK_PLACEMENT_STAND_ALONE) {
            // Stand-alone racks are shifted down by one only when loading is not reversed and
            // there is no left passage. Every other stand-alone setup keeps the number as it is.
            return !storage.isLoadingDirectionReversed() && !(storage.getLeftPassage() > 0) ? cellRackIndex - 1 : cellRackIndex;
        }
        throw new RuntimeException(String.format("Internal error: unsupported rack placement %s",  storage.getRackPlacement()));
    }
    
    /**
     * Returns the inclusive (first, last) rack numbers served by a crane, and throws on a negative
     * index or a null storage. With single racks at the sides, crane 1 serves racks 2 to 3. With a
     * left passage, crane 0 serves only rack 0, because -1 is clamped to 0. Without one, crane 0
     * serves racks 1 to 2. The last rack is clamped to numberOfRacks - 1.
     */
    static Pair<Integer, Integer> getRackRange(Storage<?> storage, int craneIndex) {
        if (craneIndex < 0) {
            throw new RuntimeException("Internal error: stacker crane index should be positive");
        }
        if (storage == null) {
            throw new RuntimeException("Internal error: storage is null");
        }
        if (storage.getRackPlacement() == RACK_PLACEMENT_BACK_TO_BACK) {
            if (storage.getPlaceSingleRacksAtSides()) {
                return Pair.of(craneIndex * 2, craneIndex * 2 + 1);
            }
            else {
                if (storage.getLeftPassage() > 0) {
                    int firstRackIndex = max(craneIndex * 2 - 1, 0);
                    int lastRackIndex = min(craneIndex * 2, storage.getNumberOfRacks() - 1);
                    return Pair.of(firstRackIndex, lastRackIndex);
                }
                else {
                    int firstRackIndex = max(craneIndex * 2 + 1, 0);
                    int lastRackIndex = min(craneIndex * 2 + 2, storage.getNumberOfRacks() - 1);
                    return Pair.of(firstRackIndex, lastRackIndex);
                }
            }
        }
        else if (storage.getRackPlacement() == RACK_PLACEMENT_STAND_ALONE) {
            // A stand-alone crane serves a single rack, shifted by one under the same condition
            // that toRackIndex reverses.
            int firstRackIndex = craneIndex;
            if (!storage.isLoadingDirectionReversed() && !(storage.getLeftPassage() > 0)) {
                firstRackIndex++;
            }
            return Pair.of(firstRackIndex, firstRackIndex);
        }
        throw new RuntimeException(String.format("Internal error: unsupported rack placement %s",  storage.getRackPlacement()));
    }

    /**
     * A null level gives null. Otherwise candidates are the point nodes in every network of the
     * level plus point nodes placed directly as markups. The nearest one that passes the filter is
     * returned.
     */
    static PointNode findPointNodeMatching(Level level, Point point, Predicate<Point> filter, double z, Point closestOnMarkup) {
        if (level == null) {
            return null;
        }

        List<PointNode> pointNodes = level.getNetworks().stream()
                                        .flatMap(network -> network.nodes().stream())
                                        .filter(PointNode.class::isInstance)
                                        .map(PointNode.class::cast)
                                        .collect(Collectors.toList());
        pointNodes.addAll(level.getMarkups().stream()
                             .filter(PointNode.class::isInstance)
                             .map(PointNode.class::cast)
                             .collect(Collectors.toList()));

        return findNearestElement(pointNodes, point, filter, z, closestOnMarkup);
    }

    /**
     * Uses the conveyor network's or the basic network's own z. Any other type, null included,
     * throws.
     */
    static double getNetworkZ(INetwork<?, ?> network) {
        if (network instanceof ConveyorNetwork convNetwork) {
            return convNetwork.getZ();
        } else if (network instanceof Network basicNetwork) {
            return basicNetwork.getZ();
        } else {
            throw new RuntimeException("Internal error: undefined network type to get z for network [%s]".formatted(network == null ? "null" : network));
        }
    }

    /**
     * Returns the nearest element whose closest point passes the filter, or null for an empty list
     * or no match. Elements that are not MarkupShape are skipped. For each shape, refPoint's z is
     * set to its initial value plus z, minus the shape's outside-level z, minus its network's z.
     * For example, z 5, shape z 1 and network z 2 measure from initial z + 2. closestOnMarkup
     * receives only the winning point.
     */
    static <NE extends INetworkMarkupElement> NE findNearestElement(List<NE> elements, Point refPoint, Predicate<Point> filter, double z, Point closestOnMarkup) {
        double minDistance = MAX_VALUE;
        double d = 0;
        INetworkMarkupElement nearest = null;

        double initialZ = refPoint.getZ();
        Point closest = new Point();
        for (INetworkMarkupElement e : elements) {
            if(e instanceof MarkupShape shape) {
                // The z shift starts again from the caller's value for every element, so shifts
                // never add up across elements.
                refPoint.z = initialZ;
                double correctedZ = z - shape.getOutsideLevelZ();
                if (e.getNetwork() != null) {
                    correctedZ = correctedZ - getNetworkZ(e.getNetwork());
                }
                refPoint.z += correctedZ;

                d = e.getNearestPoint(refPoint, closest);
                // The comparison is strict, so the first element at a given distance stays. The
                // filter judges the projected point, not the element itself.
                if (d < minDistance && filter.test(closest)) {
                    minDistance = d;
                    nearest = e;
                    if (closestOnMarkup != null) {
                        closestOnMarkup.setLocation(closest);
                    }
                }
            }
        }

        // The caller's point leaves with its original z.
        refPoint.z = initialZ;

        //noinspection unchecked
        return (NE) nearest;
    }

    /**
     * Same search as for point nodes, over conveyor paths in the level's conveyor networks plus
     * conveyor paths placed directly as markups.
     */
    static ConveyorPath findConveyorPathMatching(Level level, Point point, Predicate<Point> filter, double z, Point closestOnMarkup) {
        if (level == null) {
            return null;
        }

        List<ConveyorPath> paths = level.getConveyorNetworks().stream()
                                        .flatMap(network -> network.paths().stream())
                                        .filter(ConveyorPath.class::isInstance)
                                        .map(ConveyorPath.class::cast)
                                        .collect(Collectors.toList());
        paths.addAll(level.getMarkups().stream()
                          .filter(ConveyorPath.class::isInstance)
                          .map(ConveyorPath.class::cast)
                          .collect(Collectors.toList()));

        return findNearestElement(paths, point, filter, z, closestOnMarkup);
    }

    static StackerCraneIOSystemUnit findCraneIOUnit(Level level, Point point,
                                                    StackerCraneIOSystemType ioType,
                                                    Predicate<Point> filter,
                                                    double z, Point closestOnMarkup) {
        // Chooses the search by I/O type: a conveyor type searches conveyor paths on the level,
        // and a point-node type searches point nodes.
        return switch (ioType) {
            case CONVEYOR -> findConveyorPathMatching(level, point, filter, z, closestOnMarkup);
            case POINT_NODE -> findPointNodeMatching(level, point, filter, z, closestOnMarkup);
        };
    }

    static StackerCraneIOSystemUnit findCraneIOUnitInList(List<StackerCraneIOSystemUnit> units, Point point,
                                                          StackerCraneIOSystemType ioType, Predicate<Point> filter,
                                                          double z, Point closestOnMarkup) {
        // Searches only the given units. Each branch keeps only units of the class that matches
        // the I/O type.
        return switch (ioType) {
            case CONVEYOR -> findNearestElement(
                    units.stream().filter(ConveyorPath.class::isInstance).map(ConveyorPath.class::cast).collect(Collectors.toList()),
                    point, filter, z, closestOnMarkup
            );
            case POINT_NODE -> findNearestElement(
                    units.stream().filter(PointNode.class::isInstance).map(PointNode.class::cast).collect(Collectors.toList()),
                    point, filter, z, closestOnMarkup
            );
            default -> null;
        };
    }


    static StackerCraneIOSystemUnit findCraneIOUnitInListNear(
            List<StackerCraneIOSystemUnit> units, Point point, StackerCraneIOSystemType ioType, double z, Point closestOnMarkup) {
        // The filter accepts every point, so the search returns the nearest matching unit.
        return findCraneIOUnitInList(units, point, ioType, p -> true, z, closestOnMarkup);
    }
}
