// Stand-in for the simulation engine (host): ShapeGroup.
package com.miremex.engine.presentation;

import com.miremex.engine.Agent;
import java.util.ArrayList;
import java.util.List;

/** Keeps its member shapes; draws nothing. */
public class ShapeGroup extends Shape {
    private final List<Shape> shapes = new ArrayList<>();
    private Agent owner;

    public ShapeGroup() {
    }

    public ShapeGroup(Agent owner) {
        this.owner = owner;
    }

    /** Group at (x, y) holding the given shapes (other entries are ignored). */
    public ShapeGroup(Agent owner, ShapeDrawMode drawMode, boolean isPublic, double x, double y, double z,
            double rotation, Object... contents) {
        this.owner = owner;
        setPos(x, y);
        setRotation(rotation);
        addShapes(contents);
    }

    /** Adds the shapes among {@code contents} (other entries, such as levels, are ignored). */
    protected void addShapes(Object... contents) {
        for (Object o : contents) {
            if (o instanceof Shape) {
                add((Shape) o);
            }
        }
    }

    public void add(Shape shape) {
        shapes.add(shape);
        shape.setGroup_xjal(this);
    }

    public void remove(Shape shape) {
        if (shapes.remove(shape)) {
            shape.setGroup_xjal(null);
        }
    }

    /** The agent the group is drawn for. */
    public Agent getPresentable() {
        return owner;
    }

    public int size() {
        return shapes.size();
    }

    public Shape get(int index) {
        return shapes.get(index);
    }

    public void clear() {
        shapes.forEach(s -> s.setGroup_xjal(null));
        shapes.clear();
    }

    /** The member shapes, in the order added. */
    public List<Shape> getShapes() {
        return shapes;
    }
}
