// Stand-in for the simulation engine (host): a shape drawn once per index (0 .. replication - 1).
package com.miremex.engine.presentation;

import java.util.ArrayList;
import java.util.List;

/** Keeps the replicas it made; draws nothing. */
public abstract class ReplicatedShape<T extends Shape> extends Shape {
    private final List<Shape> shapes = new ArrayList<>();

    public abstract Class<T> getShapeClass();

    public abstract int getReplication();

    public abstract Shape createShapeWithStaticProperties_xjal(int index);

    public abstract void setShapeDynamicProperties_xjal(Shape shape, int index);

    /** Makes the replicas, one per index, and sets their dynamic properties. */
    public void createShapes() {
        shapes.clear();
        for (int i = 0, n = getReplication(); i < n; i++) {
            Shape s = createShapeWithStaticProperties_xjal(i);
            setShapeDynamicProperties_xjal(s, i);
            shapes.add(s);
        }
    }
}
