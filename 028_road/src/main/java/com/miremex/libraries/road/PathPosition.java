/*
 * Records a position along a road segment as a start offset with its lateral value and an end
 * offset with its lateral value. Equality is tolerance-based through isSamePosition, which is why
 * the hash is constant, and shift is the only method that changes the fields.
 */
package com.miremex.libraries.road;

import com.miremex.engine.Utilities;

import java.io.Serializable;

class PathPosition implements Serializable {

	private RoadPoint2D segment;
	private double startOffset;
	private double startLateral;
	private double endOffset;
	private double endLateral;

	private static final long serialVersionUID = 1L;

	public PathPosition( RoadPoint2D segment, double startOffset, double startLateral, double endOffset, double endLateral ) {

		this.segment = segment;
		this.startOffset = startOffset;
		this.startLateral = startLateral;
		this.endOffset = endOffset;
		this.endLateral = endLateral;
	}

	public RoadPoint2D getSegment() {
		return segment;
	}

	public double getStartOffset() {
		return startOffset;
	}

	public double getStartLateral() {
		return startLateral;
	}

	public double getEndOffset() {
		return endOffset;
	}

	public double getEndLateral() {
		return endLateral;
	}

	/**
	 * Moves only the start point; the end offset and end lateral stay as they were.
	 */
	void shift( double lateralDelta, double offsetDelta ) {
		startLateral += lateralDelta;
		startOffset += offsetDelta;
	}

	@Override
	public int hashCode() {
		// equals compares within tolerances, so only a constant hash stays consistent with it.
		return 0;
	}

	@Override
	public boolean equals( Object obj ) {
		// instanceof also rejects null, so equals(null) returns false.
		if ( obj instanceof PathPosition && isSamePosition( ( PathPosition ) obj ) ) {
			return true;
		}

		return false;
	}

	/**
	 * Compares the segments with isSamePoint and all four numbers with MathUtils.isEqual, so small
	 * floating-point differences still count as the same position. This instance's segment must
	 * not be null.
	 */
	public boolean isSamePosition( PathPosition anotherPos ) {
		if ( segment.isSamePoint( anotherPos.segment ) && MathUtils.isEqual( startOffset, anotherPos.startOffset ) && MathUtils.isEqual( startLateral, anotherPos.startLateral )
				&& MathUtils.isEqual( endOffset, anotherPos.endOffset ) && MathUtils.isEqual( endLateral, anotherPos.endLateral ) ) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		// Prints the segment, then the start offset with its lateral in parentheses, then the end
		// offset with its lateral, with the numbers formatted by Utilities.format.
		return new StringBuilder( segment.toString() ).append( "  " ).append( Utilities.format( startOffset ) ).append( "(" ).append( Utilities.format( startLateral ) ).append( ")  " ).append( Utilities.format( endOffset ) )
				.append( "(" ).append( Utilities.format( endLateral ) ).append( ")" )
				.toString();
	}
}
