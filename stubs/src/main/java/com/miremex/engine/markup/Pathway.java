// Stand-in for the simulation engine (host): a pathway of pedestrian markup: a chain of line segments pedestrians walk along.
package com.miremex.engine.markup;

import java.util.ArrayList;
import java.util.List;

public class Pathway extends MarkupShape {
    private final List<MarkupSegment> segments = new ArrayList<>();

    public void addSegment(MarkupSegment segment) {
        segments.add(segment);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public List<MarkupSegment> getSegments() {
        return segments;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        for (MarkupSegment s : segments) {
            r.add(s.getStartX(), s.getStartY());
            r.add(s.getEndX(), s.getEndY());
        }
    }
}
