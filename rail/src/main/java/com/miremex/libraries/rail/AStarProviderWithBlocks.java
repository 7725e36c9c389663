/*
 * Same A* adaptation as its parent, except that blocked tracks are also skipped.
 */
package com.miremex.libraries.rail;

import java.util.function.Predicate;

public class AStarProviderWithBlocks extends AStarProvider {
	private static final long serialVersionUID = 1L;

	public AStarProviderWithBlocks(RailTrackImpl start) {
		super(start);
	}

	// overridden methods

	@Override
	public boolean skipEdge(Object v1, Predicate<Object> filter) {
		RailTrackImpl track = (RailTrackImpl) v1;
		// && binds tighter than ||, so a blocked track is skipped even when the filter accepts it.
		return filter != null && !filter.test(v1) || track.getTrack().isBlocked();
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
