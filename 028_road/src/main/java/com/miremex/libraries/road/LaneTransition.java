/*
 * Describes how a car moves along a source guideline between two offsets, either staying on it or
 * changing to a destination guideline. Instances are not changed after construction: withIndex
 * returns a numbered copy instead of setting the index in place, and equality ignores the index.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;

class LaneTransition implements Serializable {

	private Guideline sourceLane;
	private double startOffset;
	private double endOffset;
	private Guideline destinationLane;
	private boolean laneChanging;
	private int index;

	private static final long serialVersionUID = 1L;

	/**
	 * Supplying a destination marks the transition as lane changing.
	 */
	LaneTransition( Guideline sourceLane, double startOffset, double endOffset, Guideline destinationLane ) {
		this.sourceLane = sourceLane;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		this.destinationLane = destinationLane;
		laneChanging = true;
	}

	/**
	 * Without a destination, the transition keeps to the source guideline and the destination
	 * stays null.
	 */
	LaneTransition( Guideline sourceLane, double startOffset, double endOffset ) {
		this.sourceLane = sourceLane;
		this.startOffset = startOffset;
		this.endOffset = endOffset;
		destinationLane = null;
		laneChanging = false;
	}

	/**
	 * Copies through the matching constructor so the lane-changing flag and destination match the
	 * original, then sets the index on the copy only. The receiver keeps its own index, which is 0
	 * unless it was itself made by withIndex.
	 */
	LaneTransition withIndex( int index ) {
		LaneTransition result = null;
		if ( laneChanging ) {
			result = new LaneTransition( sourceLane, startOffset, endOffset, destinationLane );
		}
		else {
			result = new LaneTransition( sourceLane, startOffset, endOffset );
		}
		result.index = index;
		return result;
	}

	int getIndex() {
		return index;
	}

	Guideline getSourceLane() {
		return sourceLane;
	}

	double getStartOffset() {
		return startOffset;
	}

	double getEndOffset() {
		return endOffset;
	}

	Guideline getDestinationLane() {
		return destinationLane;
	}

	boolean isLaneChanging() {
		return laneChanging;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append( new StringBuilder( "SRC LANE=" ).append( sourceLane.getLane() ).toString() );
		builder.append( new StringBuilder( " SO=" ).append( Utilities.format( startOffset ) ).toString() );
		builder.append( new StringBuilder( " EO=" ).append( Utilities.format( endOffset ) ).toString() );
		// The destination is dereferenced only in the lane-changing case, since it is null
		// otherwise.
		if ( laneChanging ) {
			builder.append( new StringBuilder( " DEST LANE=" ).append( destinationLane.getLane() ).toString() );
		}
		else {
			builder.append( " NO LANE CHANGING REQUIRED" );
		}

		return builder.toString();
	}

	@Override
	public boolean equals( Object obj ) {
		if ( obj instanceof LaneTransition ) {
			LaneTransition another = ( LaneTransition ) obj;
			// Guidelines are compared by reference, while offsets only need to match within
			// MathUtils.isEqual's tolerance rather than exactly. The index takes no part in the
			// comparison.
			if ( sourceLane == another.sourceLane && ( ( destinationLane == null && another.destinationLane == null ) || destinationLane == another.destinationLane ) && MathUtils.isEqual( startOffset, another.startOffset ) && MathUtils.isEqual( endOffset, another.endOffset ) ) {
				return true;
			}

			return false;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return sourceLane.hashCode() | ( destinationLane == null ? 1 : destinationLane.hashCode() ) | Double.hashCode( startOffset ) | Double.hashCode( endOffset );
	}
}
