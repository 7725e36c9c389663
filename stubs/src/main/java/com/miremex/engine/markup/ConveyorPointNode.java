// Stand-in for the simulation engine (host): a point node of a conveyor network where several
// conveyor paths meet.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;

public class ConveyorPointNode extends ConveyorNode<Agent> {
    private final double radius;

    public ConveyorPointNode(double x, double y, double radius) {
        super(x, y);
        this.radius = radius;
    }

    @Override
    public boolean contains(double px, double py) {
        return Math.hypot(px - x, py - y) <= Math.max(radius, 1e-3);
    }
}
