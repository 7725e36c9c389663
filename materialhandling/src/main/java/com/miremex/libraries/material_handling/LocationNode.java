package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.INetwork;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.Node;

import java.util.Objects;

/**
 * Location on the ({@link LocationType#LOCATION_NODE}) concrete {@link Node} with a certain position
 * to it
 *
 * <p>
 * Consists of two values: {@link Node} and {@link Point}
 * <br/>
 * {@link Node} is a concrete node to which location is defined
 * <br/>
 * {@link Point} is a position to the node
 * </p>
 *
 */
public class LocationNode implements ILocation {

    private static final long serialVersionUID = 1L;

    /**
     * Reference to a {@link Node}
     */
    @MireMexCustomSerialization
    private final transient Node node;

    /**
     * Position of the location
     */
    private final Point point;

    /**
     * Creates {@link LocationNode} instance with the default point of the {@code node}
     *
     * @param node {@link Node}, must not be {@code null}
     */
    public LocationNode(Node node) {
        // The point is chosen by MarkupUtils.choosePosition. If it returns null, the main
        // constructor throws.
        this(node, MarkupUtils.choosePosition(node, null));
    }

    /**
     * Creates {@link LocationNode} instance with the point of the {@code node} given by two indices
     *
     * @param node {@link Node}, must not be {@code null}
     * @param m    first index of the point
     * @param n    second index of the point
     */
    public LocationNode(Node node, int m, int n) {
        // The point is picked by the indices m and n. A null result likewise fails in the main
        // constructor.
        this(node, MarkupUtils.getNodePosition(node, m, n, null));
    }

    /**
     * Creates {@link LocationNode} instance with the given values of point
     *
     * @param node {@link Node}, must not be {@code null}
     * @param x    x value of point
     * @param y    y value of point
     * @param z    z value of point
     */
    public LocationNode(Node node, double x, double y, double z) {
        // The coordinates are used as given; nothing checks that they lie on or inside the node.
        this(node, new Point(x, y, z));
    }

    /**
     * Main constructor
     *
     * @param node  {@link Node}, must not be {@code null}
     * @param point {@link Point} inner point, must not be {@code null}
     */
    public LocationNode(Node node, Point point) {
        Objects.requireNonNull(node);
        // Both parts are mandatory, so the null branches in hashCode and equals never fire for
        // constructed instances.
        Objects.requireNonNull(point);
        this.node = node;
        this.point = point;
    }

    /**
     * Returns node part of the location
     */
    public Node getNode() {
        return node;
    }

    /**
     * Return point part of the location
     */
    public Point getPoint() {
        return point;
    }

    @Override
    public INetwork getNetwork() {
        return (INetwork) node.getNetwork();
    }

    @Override
    public Level getLevel() {
        return node.getLevel();
    }

    @Override
    public Agent getSpace() {
        return node.getSpace();
    }

    @Override
    public LocationType getType() {
        return LocationType.LOCATION_NODE;
    }

    @Override
    public AlignmentType getAlignmentType() {
        return AlignmentType.CENTER;
    }

    /**
     * Returns a copy of this {@link ILocation location} with a cloned point
     */
    @Override
    public LocationNode clone() {
        // Node is shared by reference; only the point goes through Point.clone, so the copy equals
        // the original.
        return new LocationNode(node, point.clone());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash depends on the point's value. If the point returned by getPoint is changed while
        // this location sits in a hashed collection, lookups stop finding it.
        result = prime * result + ((node == null) ? 0 : node.hashCode());
        return prime * result + ((point == null) ? 0 : point.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // getClass comparison: a subclass instance is never equal to a plain LocationNode.
        if (getClass() != obj.getClass()) return false;
        LocationNode other = (LocationNode) obj;
        if (node == null) {
            if (other.node != null) return false;
        } else if (!node.equals(other.node)) return false;
        if (point == null) {
            if (other.point != null) return false;
        } else if (!point.equals(other.point)) return false;
        return true;
    }

    /** Also true when the other location, including a subclass, lies on the same node object, whatever its point. */
    @Override
    public boolean equalsOrSameNode(ILocation other) {
        return equals(other) || node != null && other instanceof LocationNode && node == ((LocationNode) other).node;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(getClass().getSimpleName())
                .append("{node=").append(node.getFullName())
                .append(", point=").append(point).append("}")
                .toString();
    }

    @Override
    public String toUserFriendlyString() {
        // Coordinates are rounded to two decimals in the default locale.
        return String.format("{ node = %s, , point = { %.2f, %.2f, %.2f } }", node.getFullName(), point.x, point.y, point.z);
    }
}
