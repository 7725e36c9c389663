/*
 * One indexed stretch of road, built in one of two forms. The node form holds a multilane segment
 * with start and end offsets. The guideline form holds a list of guidelines. The constructor used
 * decides which fields are filled; the rest keep their defaults.
 */
package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class RoadSegment implements Serializable {
    /**
     * Null in the guideline form; getNode and getNodeRef return this same field.
     */
    private MultilaneRoadSegment node;
    /**
     * Stays NaN in the guideline form, and any comparison with NaN is false.
     */
    private double startOffset = Double.NaN;
    private double endOffset = Double.NaN;
    private final List<Guideline> guidelines = new ArrayList<Guideline>();
    /**
     * Separate from startOffset and endOffset; it is 0.0 until setOffset is called.
     */
    private double offset;
    private boolean blocked = false;
    private int index;
    private static final long serialVersionUID = 1L;

    MultilaneRoadSegment getNode() {
        return node;
    }

    RoadSegment(int index, MultilaneRoadSegment node, double startOffset, double endOffset) {
        this.node = node;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.index = index;
    }
    RoadSegment(int index, Guideline guide) {
        this.guidelines.add(guide);
        this.index = index;
    }
    
    RoadSegment(int index, List<Guideline> guides) {
        this.guidelines.addAll(guides);
        this.index = index;
    }
    
    boolean isBlocked() {
        return blocked;
    }
    
    void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }
    
    double getStartOffset() {
        return startOffset;
    }

    double getEndOffset() {
        return endOffset;
    }
    
    MultilaneRoadSegment getNodeRef() {
        return node;
    }

    List<Guideline> getGuidelines() {
        return guidelines;
    }
    
    void setOffset(double offset) {
        this.offset = offset;
    }
    
    double getOffset() {
        return offset;
    }
    
    int getIndex() {
        return index;
    }
    
    @Override
    public String toString() {
        // Guidelines are printed only when there are some; for example, a node-form segment with
        // index 3 prints "3".
        if (guidelines.size() > 0)
            return (index+" guidelines=" + guidelines);
        else
            return (index+"");
    }
}
