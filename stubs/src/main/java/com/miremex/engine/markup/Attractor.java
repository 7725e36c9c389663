// Stand-in for the simulation engine (host): Attractor.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Position;

/** A point inside an area node: the node that holds it is its owner (set when added to the node). */
public class Attractor extends AbstractMarkup implements INode {
    private final double x, y, z;
    private Node owner;
    private String name;

    /** An attractor at (x, y, z), in pixels. */
    public Attractor(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Node getOwner() {
        return owner;
    }

    void setOwner(Node owner) {
        this.owner = owner;
    }

    @Override
    public Agent getSpace() {
        return owner == null ? null : owner.getSpace();
    }

    /** The attractor lies on its node's level. */
    public Level getLevel() {
        return owner == null ? null : owner.getLevel();
    }

    public String getName() {
        return name != null ? name : getClass().getSimpleName();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    private double orientation;

    /** Direction (radians) an agent at the attractor faces. */
    public double getOrientation() {
        return orientation;
    }

    /** Every position in an attractor is the attractor's point, facing its orientation. */
    @Override
    public Position getPosition(int index, int count, Position out) {
        Position p = getPosition(out);
        p.rotation = orientation;
        return p;
    }

    public Position getPosition(Position out) {
        Position p = out != null ? out : new Position();
        p.x = x;
        p.y = y;
        p.z = z;
        return p;
    }
}
