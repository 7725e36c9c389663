/*
 * Describes one segment of a route, built either from a lane reference with start and end offsets
 * or from one or more guidelines. Callers set the distance and the blocked flag afterwards, and
 * the index is carried along for identification and printing.
 */
package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class LaneSegment implements Serializable {

	private int index;
	private LaneReference laneRef;
	/**
	 * These stay NaN when a guideline constructor is used, because only the lane-reference
	 * constructor assigns them; laneRef stays null in that case too.
	 */
	private double startOffset = Double.NaN;
	private double endOffset = Double.NaN;
	private final List<Guideline> guidelines = new ArrayList<>();
	private double distance;
	private boolean blocked = false;

	private static final long serialVersionUID = 1L;

	LaneReference getLaneRef() {
		return laneRef;
	}

	LaneSegment( int index, LaneReference laneRef, double startOffset, double endOffset ) {
		this.laneRef = laneRef;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.index = index;
	}

	LaneSegment( int index, Guideline guideline ) {
		guidelines.add( guideline );
		this.index = index;
	}

	LaneSegment( int index, List<Guideline> guidelines ) {
		this.guidelines.addAll( guidelines );
		this.index = index;
	}

	boolean isBlocked() {
		return blocked;
	}

	void setBlocked( boolean blocked ) {
		this.blocked = blocked;
	}

	double getStartOffset() {
		return startOffset;
	}

	double getEndOffset() {
		return endOffset;
	}

	LaneReference getLane() {
		return laneRef;
	}

	/**
	 * Returns the live list, so a caller's changes alter this segment.
	 */
	List<Guideline> getGuidelines() {
		return guidelines;
	}

	void setDistance( double distance ) {
		this.distance = distance;
	}

	double getDistance() {
		return distance;
	}

	int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// For example, index 4 with guidelines prints "4 guidelines=[...]", and without guidelines
		// it prints just "4".
		if ( guidelines.size() > 0 )
			return new StringBuilder().append( index ).append( " guidelines=" ).append( guidelines ).toString();
		else
			return new StringBuilder().append( index ).toString();
	}
}
