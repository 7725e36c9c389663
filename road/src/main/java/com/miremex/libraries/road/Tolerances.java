package com.miremex.libraries.road;

class Tolerances {

	/**
	 * One comparator shared by the whole library; replacing it through setEpsilon changes every
	 * later comparison.
	 */
	private static ToleranceComparator comparator = new ToleranceComparator();

	private Tolerances() {
		// utility class
		throw new UnsupportedOperationException();
	}


	/** Returns epsilon value, which is a maximum allowed difference between 2 double values to consider the two values equal.
	 */
	public static double getEpsilon() {
		return comparator.getEpsilon();
	}


	public static ToleranceComparator getComparator() {
		return comparator;
	}


	/** Sets the value of epsilon precision. */
	@Deprecated
	public static void setEpsilon(double eps) {
		// Builds a new comparator because ToleranceComparator's epsilon is final.
		comparator = new ToleranceComparator(eps);
	}


	/** Compares two values using the epsilon method internally. */
	public static boolean approxEquals(double a, double b) {
		return comparator.approxEquals(a, b);
	}


	/** Compares two values: returns true if value <code>a</code> is less or equal to <code>b</code>, or approximately equal within epsilon. */
	public static boolean isLessOrEqual(double a, double b) {
		// With the default epsilon of 1e-7, isLessOrEqual(1.00000005, 1) is true.
		return comparator.isLessOrEqual(a, b);
	}


	/** Compares two values: returns true if value <code>a</code> is greater or equal to <code>b</code>, or approximately equal within epsilon. */
	public static boolean isGreaterOrEqual(double a, double b) {
		return comparator.isGreaterOrEqual(a, b);
	}


	/** Compares two values: return <code>true</code> if <code>a</code> is clearly less than <code>b</code> by epsilon. */
	public static boolean isClearlyLess(double a, double b) {
		return comparator.isClearlyLess(a, b);
	}


	/** Compares two values: return <code>true</code> if <code>a</code> is clearly greater than <code>b</code> by epsilon. */
	public static boolean isClearlyGreater(double a, double b) {
		return comparator.isClearlyGreater(a, b);
	}
}
