/*
 * Groups several RoadNode members into one graph node. The constructor registers this node with
 * each member and keeps the members' start-lane numbers in ascending order. The lane, offset and
 * owner queries answer for the first member only, so the member list must not be empty.
 */
package com.miremex.libraries.road;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AbstractRoadConnectableElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RoadGraphNode implements RoadGraphElement, Serializable {

	private int index;
	private List<Integer> sortedIndices = new ArrayList<>();
	@MireMexCustomSerialization
	private final transient List<RoadNode> members = new ArrayList<>();

	private static final long serialVersionUID = 1L;

	RoadGraphNode( int index, List<RoadNode> members ) {
		this.index = index;
		this.members.addAll( members );

		for ( RoadNode node : members ) {
			// Each member gets its back link to this node before any index is gathered.
			node.addLink( this );
		}

		for ( RoadNode node : members ) {
			sortedIndices.add( node.getStartLane() );
		}

		// Sorting lets getFirstIndex and getLastIndex read the smallest and largest start lanes
		// directly: start lanes 2, 0 and 1 give [0, 1, 2], so first is 0 and last is 2. Duplicates
		// are kept.
		Collections.sort( sortedIndices );
	}

	int getIndex() {
		return index;
	}

	List<RoadNode> getMembers() {
		return members;
	}

	LaneReference getStartLane() {
		return members.get( 0 ).getStartSegment();
	}

	LaneReference getEndLane() {
		return members.get( 0 ).getEndSegment();
	}

	double getStartOffset() {
		return members.get( 0 ).getStartPos();
	}

	double getEndOffset() {
		return members.get( 0 ).getEndPos();
	}

	AbstractRoadConnectableElement getStartElement() {
		return members.get( 0 ).getStartOwner();
	}

	AbstractRoadConnectableElement getEndElement() {
		return members.get( 0 ).getEndOwner();
	}

	/**
	 * Returns the live sorted list, so a caller that adds to it can break the ordering.
	 */
	List<Integer> getIndices() {
		return sortedIndices;
	}

	int getFirstIndex() {
		return sortedIndices.get( 0 );
	}

	int getLastIndex() {
		return sortedIndices.get( sortedIndices.size() - 1 );
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append( "LogicalRoadGraphNode [" );
		// Every member is followed by ", ", the last one included.
		for ( RoadNode node : members ) {
			builder.append( new StringBuilder().append( node ).append( ", " ).toString() );
		}
		builder.append( "]" );

		return builder.toString();
	}

}
