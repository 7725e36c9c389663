// Stand-in for the simulation engine (host): Attractor.
package com.miremex.engine.markup;

import com.miremex.engine.Position;

public class Attractor extends MarkupShape implements INode {
    /** An attractor at (x, y, z), in pixels. */
    public Attractor(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private double orientation;

    /** Direction (radians) an agent at the attractor faces. */
    public double getOrientation() {
        return orientation;
    }

    public void setOrientation(double orientation) {
        this.orientation = orientation;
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
