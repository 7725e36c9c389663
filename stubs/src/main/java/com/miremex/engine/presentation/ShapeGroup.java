// Stand-in for the simulation engine (host): ShapeGroup.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import java.util.ArrayList;
import java.util.List;

/** Keeps its member shapes; draws nothing. */
public class ShapeGroup extends Shape {
    private final List<Shape> shapes = new ArrayList<>();

    public ShapeGroup() {
    }

    public ShapeGroup(Agent owner) {
    }

    /** Group at (x, y) holding the given shapes (other entries are ignored). */
    public ShapeGroup(Agent owner, ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z,
            double rotation, Object... contents) {
        setPos(x, y);
        addShapes(contents);
    }

    /** Adds the shapes among {@code contents} (other entries, such as levels, are ignored). */
    protected void addShapes(Object... contents) {
        for (Object o : contents) {
            if (o instanceof Shape) {
                shapes.add((Shape) o);
            }
        }
    }

    public void add(Shape shape) {
        shapes.add(shape);
    }

    public void remove(Shape shape) {
        shapes.remove(shape);
    }

    /** The member shapes, in the order added. */
    public List<Shape> getShapes() {
        return shapes;
    }
}
