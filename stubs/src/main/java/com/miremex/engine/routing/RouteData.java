// Stand-in for the simulation engine (host): RouteData.
package com.miremex.engine.routing;

import com.miremex.engine.markup.INetworkMarkupElement;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.MarkupShape;
import com.miremex.engine.markup.Node;
import com.miremex.engine.markup.Path;
import com.miremex.engine.Point;

import com.miremex.engine.LengthUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A route: the movements an agent makes one after another. */
public class RouteData implements Serializable, Iterable<IMovement> {
    private final List<IMovement> movements = new ArrayList<>();
    private double distanceInMeters = Double.NaN;

    public RouteData() {
    }

    public RouteData(IMovement[] movements) {
        this.movements.addAll(Arrays.asList(movements));
    }

    public RouteData(Collection<? extends IMovement> movements) {
        this.movements.addAll(movements);
    }

    /** A route of the same movements as {@code route}. */
    public RouteData(RouteData route) {
        this.movements.addAll(route.movements);
    }

    public void addMovement(IMovement movement) {
        movements.add(movement);
        distanceInMeters = Double.NaN;
    }

    /** Adds a movement along the whole of {@code path}, forward (start to end) or backward. */
    public void addPathMovement(IPath<?> path, boolean forward) {
        double length = path.length(LengthUnits.METER);
        addMovement(new PathMovement(path, forward ? 0 : length, forward ? length : 0, LengthUnits.METER));
    }

    /** Adds a movement along {@code path} from offset {@code from} to offset {@code to} (in {@code units}). */
    public void addPathMovement(IPath<?> path, double from, double to, LengthUnits units) {
        addMovement(new PathMovement(path, from, to, units));
    }

    /** Appends the movements of {@code route}. */
    public void add(RouteData route) {
        for (IMovement m : route) {
            addMovement(m);
        }
    }

    /**
     * Adds the passage through {@code node} from the end of {@code from} to the start of
     * {@code to} (a straight movement between the two points).
     */
    public void addNodeTransferMovement(INetworkMarkupElement node, IPath<?> from, IPath<?> to) {
        Level level = from instanceof MarkupShape ? ((MarkupShape) from).getLevel() : null;
        addMovement(new PlainMovement(node, level, from.getEndPoint(), to.getStartPoint()));
    }

    /**
     * The passage through {@code node} from the end of {@code from} at the node to the start of
     * {@code to} at it (each path may meet the node with either of its ends).
     */
    public static IMovement createNodeTransferMovement(Node node, Path from, Path to) {
        Point a = from.getTarget() == node ? from.getEndPoint() : from.getStartPoint();
        Point b = to.getSource() == node ? to.getStartPoint() : to.getEndPoint();
        return new PlainMovement(node, node.getLevel(), a, b);
    }

    /** A straight movement from {@code source} to {@code target} inside {@code node}. */
    public static IMovement createPlainMovement(Node node, Point source, Point target) {
        return new PlainMovement(node, node.getLevel(), source, target);
    }

    public IMovement getMovement(int index) {
        return movements.get(index);
    }

    /** The live list of movements. */
    public List<IMovement> getMovements() {
        return movements;
    }

    public IMovement getFirstMovement() {
        return movements.isEmpty() ? null : movements.get(0);
    }

    public IMovement getLastMovement() {
        return movements.isEmpty() ? null : movements.get(movements.size() - 1);
    }

    public int size() {
        return movements.size();
    }

    public boolean isEmpty() {
        return movements.isEmpty();
    }

    /** The movements in order. */
    @Override
    public java.util.Iterator<IMovement> iterator() {
        return movements.iterator();
    }

    /** Where the route starts: the start of its first movement (null for an empty route). */
    public IRouteLocation getSourceLocation() {
        return movements.isEmpty() ? null : movements.get(0).getLocationAtOffset(0, LengthUnits.METER);
    }

    /** Where the route ends: the end of its last movement (null for an empty route). */
    public IRouteLocation getTargetLocation() {
        IMovement last = getLastMovement();
        return last == null ? null : last.getLocationAtOffset(last.distance(LengthUnits.METER), LengthUnits.METER);
    }

    /** Total length of the movements; kept until {@link #recalculateDistance()} or a movement is added. */
    public double distance(LengthUnits units) {
        if (Double.isNaN(distanceInMeters)) {
            recalculateDistance();
        }
        return LengthUnits.METER.convertTo(distanceInMeters, units);
    }

    /** Sums the movement lengths again, e.g. after their points were changed in place. */
    public void recalculateDistance() {
        double d = 0;
        for (IMovement m : movements) {
            d += m.distance(LengthUnits.METER);
        }
        distanceInMeters = d;
    }

    /**
     * The location {@code offset} along the route; past the end, the end of the last movement. The
     * index of the movement holding it is written to {@code movementIndex[0]} when given.
     */
    /** The location {@code offset} along the route; past the end, the end of the last movement. */
    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units) {
        return getLocationAtOffset(offset, units, (int[]) null);
    }

    public IRouteLocation getLocationAtOffset(double offset, LengthUnits units, int[] movementIndex) {
        for (int i = 0; i < movements.size(); i++) {
            IMovement m = movements.get(i);
            double length = m.distance(units);
            if (offset <= length || i == movements.size() - 1) {
                if (movementIndex != null) {
                    movementIndex[0] = i;
                }
                return m.getLocationAtOffset(Math.min(offset, length), units);
            }
            offset -= length;
        }
        return null;
    }
}
