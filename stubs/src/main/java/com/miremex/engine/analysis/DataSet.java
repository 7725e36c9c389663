// Stand-in for the simulation engine (host): DataSet.
package com.miremex.engine.analysis;

import java.io.Serializable;
import java.util.ArrayDeque;

public class DataSet implements Serializable {
    private final ArrayDeque<double[]> points = new ArrayDeque<>();
    private int capacity;

    /** Keeps the last {@code capacity} (x, y) points. */
    public DataSet(int capacity) {
        this.capacity = capacity;
    }

    public void add(double x, double y) {
        points.addLast(new double[]{x, y});
        trim();
    }

    /** Changes the number of points kept, dropping the oldest ones beyond it. */
    public void setCapacity(int capacity) {
        this.capacity = capacity;
        trim();
    }

    private void trim() {
        while (points.size() > Math.max(capacity, 0)) {
            points.removeFirst();
        }
    }

    public int size() {
        return points.size();
    }

    public double getX(int i) {
        return get(i)[0];
    }

    public double getY(int i) {
        return get(i)[1];
    }

    private double[] get(int i) {
        if (i < 0 || i >= points.size()) {
            throw new IndexOutOfBoundsException(i);
        }
        return points.toArray(new double[0][])[i];
    }

    public void reset() {
        points.clear();
    }

    /** Ends the chart updater; the stand-in has none. */
    public void destroyUpdater_xjal() {
    }
}
