// Stand-in for the simulation engine (host): the serpentine queue of a service: a chain of segments of a given width.
package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueueSerpentine implements Serializable {
    private final ServiceWLine<?> owner;
    private final double width;
    private final List<MarkupSegment> segments = new ArrayList<>();

    /** A serpentine {@code width} pixels wide of {@code owner}. */
    public QueueSerpentine(ServiceWLine<?> owner, double width) {
        this.owner = owner;
        this.width = width;
    }

    public ServiceWLine<?> getOwner() {
        return owner;
    }

    public double getWidth() {
        return width;
    }

    public void addSegment(MarkupSegment segment) {
        segments.add(segment);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public MarkupSegment getSegment(int index) {
        return segments.get(index);
    }
}
