package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

/**
 * Funnel (string pulling) algorithm over the portals of a route, from its start point to its end point.
 */
final class PathFunnel {

	/**
	 * Distance below which the apex and a funnel side count as the same point.
	 */
	private static final double EPSILON = 0.0001;

	/**
	 * Shortens the route by string pulling: every step where the shortest path turns gets that turning point as its center.
	 */
	public static void funnel(PedRoute route) {
		PedBoundedPlacement currentPortalSegment = null;

		Point leftLine, rightLine, leftPortalPoint, rightPortalPoint, apex;
		int leftLineIndex, rightLineIndex, apexIndex;

		// The apex and both funnel sides start at the route's start; the indices refer to route
		// steps.
		apex = leftLine = rightLine = route.getStart();
		rightLineIndex = leftLineIndex = apexIndex = 0;

		leftPortalPoint = rightPortalPoint = null;

		// One extra pass treats the end point as a final, zero-width portal.
		for (int i = 0; i < route.size() + 1; i++) {

			if (i == route.size()) {
				// past the last step, the end point serves as both portal points
				 leftPortalPoint = rightPortalPoint = route.getEnd();
			} else {
				currentPortalSegment = route.get(i);
				leftPortalPoint = currentPortalSegment.getStartPoint();
				rightPortalPoint = currentPortalSegment.getEndPoint();
			}

			// skip portals that touch the apex
			if (apex == leftPortalPoint || apex == rightPortalPoint) {
				// Compared by identity, so only the very same Point object is skipped, not an
				// equal copy.
				continue;
			}

			// update left side of the funnel
			if (PedGeometry.crossProduct(apex, leftLine, rightPortalPoint) <= 0) {
				// narrow the funnel if the new point does not cross the other side
				if (PedGeometry.isWithinDistance(apex, leftLine, EPSILON) || PedGeometry.crossProduct(apex, rightLine, rightPortalPoint) > 0) {
					// On the last pass, narrowing means the end point is visible from the apex, so
					// no further turn is recorded and the scan ends.
					if (i == route.size()) {
						return;
					}
					// The left side follows each step's end point and the right side its start
					// point.
					leftLine = rightPortalPoint;
					leftLineIndex = i;
				} else {
					// crossed the other side - its point becomes the new apex and the center of its step
					currentPortalSegment = route.get(rightLineIndex);
					// The step that supplied the crossed side is where the path turns.
					currentPortalSegment.setCenter(new Point(rightLine));

					// reset
					leftLine = rightLine;
					leftLineIndex = rightLineIndex;
					apex = rightLine;
					leftLineIndex = rightLineIndex;
					apexIndex = rightLineIndex;

					// Restart the scan after the new apex; the loop increment moves past it.
					i = rightLineIndex;

					continue;
				}
			}

			// update right side of the funnel
			if (PedGeometry.crossProduct(apex, rightLine, leftPortalPoint) >= 0) {
				// narrow the funnel if the new point does not cross the other side
				if (PedGeometry.isWithinDistance(apex, rightLine, EPSILON) || PedGeometry.crossProduct(apex, leftLine, leftPortalPoint) < 0) {
					// Same early exit as on the left side: the end point is visible from the apex.
					if (i == route.size()) {
						return;
					}
					rightLine = leftPortalPoint;
					rightLineIndex = i;
				} else {
					// crossed the other side - its point becomes the new apex and the center of its step
					currentPortalSegment = route.get(leftLineIndex);
					currentPortalSegment.setCenter(new Point(leftLine));

					// reset
					rightLine = leftLine;
					rightLineIndex = leftLineIndex;
					apex = leftLine;
					rightLineIndex = leftLineIndex;
					apexIndex = leftLineIndex;

					// Restart the scan after the new apex; the loop increment moves past it.
					i = leftLineIndex;

					continue;
				}
			}
		}
	}

}
