/*
 * Samples cubic Bezier curves into points and measures the gap from one angle to another around
 * the circle.
 */
package com.miremex.libraries.road;

class CurveUtils {
	private CurveUtils() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Uses the first four nodes at numPoints+1 evenly spaced values of t from 0 to 1, so both end
	 * nodes appear in the result.
	 */
	public static Vec2D[] bezierPoints(Vec2D[] bezierNodes, int numPoints) {
		Vec2D[] result = new Vec2D[numPoints + 1];
		for (int i = 0; i <= numPoints; i++) {
			double t = (double) i / numPoints;
			double newX = (1 - t) * (1 - t) * (1 - t) * bezierNodes[0].getX() + 3 * t * (1 - t) * (1 - t) * bezierNodes[1].getX() + 3 * t * t * (1 - t) * bezierNodes[2].getX() + t * t * t * bezierNodes[3].getX();
			double newY = (1 - t) * (1 - t) * (1 - t) * bezierNodes[0].getY() + 3 * t * (1 - t) * (1 - t) * bezierNodes[1].getY() + 3 * t * t * (1 - t) * bezierNodes[2].getY() + t * t * t * bezierNodes[3].getY();
			result[i] = new Vec2D(newX, newY);
		}
		return result;
	}

	public static double wrapAngleDifference(double a, double b) {
		double diff = a - b;
		// A non-positive difference gets 2π added: a=0.5 and b=1.0 give about 5.78, and equal
		// angles give 2π.
		return diff > 0 ? diff : Math.PI * 2 + diff;
	}
}
