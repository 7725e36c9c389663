/*
 * Common contract for model locations, plus static helpers. getXYZ resolves any supported location
 * to a point by switching on its type. The two convert overloads translate between the engine's
 * routing locations and this package's location classes. The conversions are not symmetric:
 * conveyor offsets can come out of the routing-to-location direction but are rejected going back.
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
import com.miremex.libraries.modules.core.CoreMath;

import java.io.Serializable;

/**
 * A location in the model: an offset on a conveyor or a path, a custom conveyor station,
 * a node or a point in a space, level or network.
 */
public interface ILocation extends Serializable {

    Agent getSpace();

    INetwork getNetwork();

    Level getLevel();

    LocationType getType();

    AlignmentType getAlignmentType();

    String toUserFriendlyString();

    /**
     * Default is plain equals; implementing types may override it to loosen the match.
     */
    default boolean equalsOrSameNode(ILocation other) {
        return equals(other);
    }

    /**
     * Offsets on conveyors and paths are turned into points in meters via CoreMath; custom
     * stations give their center, and nodes and attractors give their point. An unknown type
     * throws rather than returning null.
     */
    static Point getXYZ(final ILocation location) {
        switch (location.getType()) {
        case LOCATION_CONVEYOR_OFFSET:
            final LocationConveyorOffset conveyorLocation = (LocationConveyorOffset)location;
            return CoreMath.getPositionAtOffset(conveyorLocation.getConveyor(), conveyorLocation.getOffset(),
                AgentConstants.METER);
        case LOCATION_CONVEYOR_CUSTOM_STATION:
            return ((LocationConveyorCustomStation) location).getCustomStation().getCenter();
        case LOCATION_PATH_OFFSET:
            final LocationPathOffset pathLocation = (LocationPathOffset) location;
            return CoreMath.getPositionAtOffset((IPath) pathLocation.getPath(), pathLocation.getOffset(),
                AgentConstants.METER);
        case LOCATION_NODE:
        // Falls through: an attractor location is read as a LocationNode, so its object must be
        // one.
        case LOCATION_ATTRACTOR:
            return ((LocationNode) location).getPoint();
        case LOCATION_XYZ:
            return ((LocationXYZ) location).getXYZ();
        default:
            throw new RuntimeException("Unsupported location type: " + location.getType());
        }
    }

    /**
     * Order matters. A node element is checked first, so any route location on a Node becomes a
     * LocationNode. Path route locations then become a path offset with direction if they lie on a
     * Path, or a conveyor offset without direction if they lie on a ConveyorPath; any other path
     * type falls through. Whatever is left becomes an XYZ location bound to the network if set,
     * otherwise the level, otherwise the space.
     */
    static ILocation convert(IRouteLocation l) {
        if (l == null)
            return null;
        if (l.getNetworkElement() instanceof Node) {
            return new LocationNode((Node) l.getNetworkElement(), l.getPosition());
        } else if (l instanceof PathRouteLocation) {
            PathRouteLocation mRoutableLocation = (PathRouteLocation) l;
            if (mRoutableLocation.getPath() instanceof Path)
                return new LocationPathOffset((Path) mRoutableLocation.getPath(),
                        mRoutableLocation.getOffset(AgentConstants.METER), mRoutableLocation.getDirection());
            if (mRoutableLocation.getPath() instanceof ConveyorPath)
                return new LocationConveyorOffset((ConveyorPath) mRoutableLocation.getPath(),
                        mRoutableLocation.getOffset(AgentConstants.METER));
        }
        if (l.getNetwork() != null) {
            return new LocationXYZ(l.getNetwork(), l.getPosition());
        } else if (l.getLevel() != null) {
            return new LocationXYZ(l.getLevel(), l.getPosition());
        } else {
            return new LocationXYZ(l.getSpace(), l.getPosition());
        }
    }

    /**
     * Accepts only path offset, node and XYZ locations; anything else, such as a conveyor offset,
     * throws.
     */
    static IRouteLocation convert(ILocation l) {
        if (l == null)
            return null;
        if (l instanceof LocationPathOffset) {
            LocationPathOffset lo = (LocationPathOffset) l;
            // The offset is passed with METER as its unit, matching the meter offsets produced by
            // the other convert.
            return new PathRouteLocation((IPath) lo.getPath(), lo.getOffset(), AgentConstants.METER,
                    lo.getMovementDirection());
        } else if (l instanceof LocationNode) {
            LocationNode ln = (LocationNode) l;
            // The node is kept as the network element and its point becomes the position.
            return new XYZRouteLocation(ln.getNode(), new Position(ln.getPoint()));
        } else if (l instanceof LocationXYZ) {
            LocationXYZ lxyz = (LocationXYZ) l;
            return new XYZRouteLocation(lxyz.getSpace(), lxyz.getLevel(), lxyz.getNetwork(), null,
                    new Position(lxyz.getXYZ()));
        } else {
            throw new RuntimeException("Internal error: Unsupported location type " + l);
        }

    }

}
