// Stand-in for the simulation engine (host): PlainMovement.
package com.miremex.engine.routing;

import com.miremex.engine.markup.Path;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.Agent;
import com.miremex.engine.LengthUnits;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.Level;
import java.io.Serializable;

public class PlainMovement implements IMovement, Serializable {
    private final Agent space;
    private final Point source;
    private final Position target;
    private Level level;
    private INetworkMarkupElement networkElement;
    private INetwork network;

    /** Straight movement on {@code level} between copies of the two points, in pixels of the level's space. */
    public PlainMovement(Level level, Point source, Point target) {
        this(level.getSpace(), new Point(source), new Position(target.x, target.y, target.z));
        this.level = level;
    }

    /** Straight movement from {@code source} to {@code target}, in pixels of {@code space}. */
    public PlainMovement(Agent space, Point source, Point target) {
        this.space = space;
        this.source = source;
        this.target = target instanceof Position ? (Position) target : new Position(target.x, target.y, target.z);
    }

    /** Straight movement through the network element {@code element} (e.g. a node passed between two paths). */
    public PlainMovement(INetworkMarkupElement element, Level level, Point source, Point target) {
        this(level, source, target);
        this.networkElement = element;
    }

    /** Straight movement through the network element {@code element} (a node or path), on its level. */
    public PlainMovement(INetworkMarkupElement element, Point source, Position target) {
        this(element, ((MarkupShape) element).getLevel(), source, target);
    }

    /** Straight movement in {@code network}, on its level. */
    public PlainMovement(INetwork network, Point source, Position target) {
        this(((MarkupShape) network).getLevel(), source, target);
        this.network = network;
    }

    /** The network the movement runs in: that of its network element, or the one it was made in (null if none). */
    public INetwork getNetwork() {
        if (networkElement instanceof Node) {
            return ((Node) networkElement).getNetwork();
        }
        if (networkElement instanceof Path) {
            return ((Path) networkElement).getNetwork();
        }
        return network;
    }

    /** The direction of the movement: its source point, rotated toward its target. */
    public Position getNormal() {
        return new Position(source, Math.atan2(target.y - source.y, target.x - source.x), 0);
    }

    @Override
    public INetworkMarkupElement getNetworkElement() {
        return networkElement;
    }

    public Agent getSpace() {
        return space;
    }

    @Override
    public Level getLevel() {
        return level;
    }

    @Override
    public MovementType getType() {
        return MovementType.PLAIN;
    }

    @Override
    public double distance(LengthUnits units) {
        return space.toLengthUnits(source.distance(target), units);
    }

    public Point getSource() {
        return source;
    }

    public Position getTarget() {
        return target;
    }

    @Override
    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units) {
        double dx = target.x - source.x, dy = target.y - source.y, dz = target.z - source.z;
        double length = Utilities.getLength(dx, dy, dz);
        double t = length == 0 ? 0 : space.toPixels(offset, units) / length;
        Position p = new Position(source.x + dx * t, source.y + dy * t, source.z + dz * t, Math.atan2(dy, dx), 0);
        return new XYZRouteLocation(level != null ? level : space.getLevel(), p);
    }
}
