// Stand-in for the simulation engine (host): a custom station, a rectangular node (corner x, y,
// width, height in pixels) that conveyors lead into and out of; its actions are those of its
// library descriptor.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.Point;
import com.miremex.engine.markup.material_handling.IConveyorCustomStationDescriptor;

import java.util.Random;

public class ConveyorCustomStation<T extends Agent> extends ConveyorNode<T> {
    private final double width;
    private final double height;
    private IConveyorCustomStationDescriptor<T> libraryDescriptor;

    public ConveyorCustomStation(double x, double y, double width, double height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean contains(double px, double py) {
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        r.add(x, y);
        r.add(x + width, y + height);
    }

    public Point getCenter() {
        return new Point(x + width / 2, y + height / 2, z);
    }

    /** A point drawn evenly from the station's area with the model's random generator. */
    public Point randomPointInside() {
        Random random = getSpace().getEngine().getDefaultRandomGenerator();
        return new Point(x + random.nextDouble() * width, y + random.nextDouble() * height, z);
    }

    public ConveyorCustomStationAgentLocation agentLocation(T agent) {
        return libraryDescriptor.agentLocation(agent);
    }

    public void onEnter(T agent) {
        libraryDescriptor.onEnter(agent);
    }
}
