/*
 * Describes one step of a lane plan: a source lane, a range of offsets and, optionally, a
 * destination lane. The constructor chosen fixes whether the step is a lane change. withIndex
 * copies a step and stamps its position in the plan, leaving the original untouched. Equality
 * compares lanes by reference and offsets within tolerance.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;

/**
 * A unit of lane-changing logic.
 * 
 * It consists of source and optional destination lane specification
 * along with the start and end offsets at which the lane change in question
 * happens.
 * 
 * An instance of {@link LaneChange} without a destination lane means that no
 * lane changing is required.
 */
class LaneChange implements Serializable {
	private Guideline srcLane;
	private double startOffset;
	private double endOffset;
	private Guideline destLane;
	/**
	 * Set only by the constructor: true for the four-argument form even if its destination is
	 * null, false for the three-argument form. toString and withIndex branch on this flag, not on
	 * destLane.
	 */
	private boolean laneChanging; 
	/**
	 * Stays 0 unless the instance was created by withIndex.
	 */
	private int index;
	private static final long serialVersionUID = 1L;

	LaneChange(Guideline srcLane, double startOffset, double endOffset,
			Guideline destLane) {
		super();
		this.srcLane = srcLane;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.destLane = destLane;
		this.laneChanging = true;
	}
	
	LaneChange(Guideline srcLane, double startOffset, double endOffset) {
        super();
        this.srcLane = srcLane;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.destLane = null;
        this.laneChanging = false;
    }

	/**
	 * Rebuilds through the matching constructor so that laneChanging carries over, then sets the
	 * index on the copy only.
	 */
	LaneChange withIndex(int index) {
		LaneChange lc = null;
		if (laneChanging) {
			lc = new LaneChange(srcLane, startOffset, endOffset, destLane);	
		} else {
			lc = new LaneChange(srcLane, startOffset, endOffset);
		}
		lc.index = index;
		
		return lc;
	}
	
	int getIndex() {
		return index;
	}
	
	Guideline getSrcLane() {
		return srcLane;
	}

	double getStartOffset() {
		return startOffset;
	}

	double getEndOffset() {
		return endOffset;
	}

	Guideline getDestLane() {
		return destLane;
	}
	
	boolean isLaneChanging() {
		return laneChanging;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("SRC LANE="+srcLane.getLaneNumber());
		b.append(" SO="+Utilities.format(startOffset));
		b.append(" EO="+Utilities.format(endOffset));
		if (laneChanging) 
			b.append(" DEST LANE="+destLane.getLaneNumber());
		else 
			b.append(" NO LANE CHANGING REQUIRED");
		
		return b.toString();
	}
	
	@Override
	public boolean equals(Object o) {
	    if (o instanceof LaneChange) {
	        LaneChange c = (LaneChange)o;
	        // Lanes match by reference and two missing destinations count as a match; index and
	        // laneChanging take no part in equality.
	        return (this.srcLane==c.srcLane && 
	            (this.destLane==null && c.destLane == null || this.destLane==c.destLane) &&
	            Tolerances.approxEquals(this.startOffset, c.startOffset) && 
	            Tolerances.approxEquals(this.endOffset, c.endOffset)
	        );
	    }
	    return false;
	}
	
	@Override
	public int hashCode() {
	    // Joins the parts with bitwise OR; a missing destination adds 1.
	    return this.srcLane.hashCode() |      
	        (this.destLane==null?1:this.destLane.hashCode()) |        
	        Double.hashCode(this.startOffset) |
	        Double.hashCode(this.endOffset);
	}
};
