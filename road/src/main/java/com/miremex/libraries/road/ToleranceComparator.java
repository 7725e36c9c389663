package com.miremex.libraries.road;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Raw Comparator over Double values: other types throw ClassCastException, and null throws on
 * unboxing.
 */
class ToleranceComparator implements Serializable, Comparator {

	private final double epsilon;


	public ToleranceComparator(double epsilon) {
		this.epsilon = epsilon;
	}


	public ToleranceComparator() {
		this(1e-07);
	}


	public double getEpsilon() {
		return epsilon;
	}


	/** Compares two values using the epsilon method internally. */
	public boolean approxEquals(double a, double b) {
		if (Math.abs(a - b) < epsilon) {
			return true;
		}
		return false;
	}


	/** Compares two values: returns true if value <code>a</code> is less or equal to <code>b</code>, or approximately equal within epsilon. */
	public boolean isLessOrEqual(double a, double b) {
		// True for equal values and for a up to just under epsilon above b; for example,
		// 1.00000005 against 1 is true.
		if (a - b < epsilon) {
			return true;
		}
		return false;
	}


	/** Compares two values: returns true if value <code>a</code> is greater or equal to <code>b</code>, or approximately equal within epsilon. */
	public boolean isGreaterOrEqual(double a, double b) {
		if (a - b > -epsilon) {
			return true;
		}
		return false;
	}


	/** Compares two values: return <code>true</code> if <code>a</code> is clearly less than <code>b</code> by epsilon. */
	public boolean isClearlyLess(double a, double b) {
		if (a - b < -epsilon) {
			return true;
		}
		return false;
	}


	/** Compares two values: return <code>true</code> if <code>a</code> is clearly greater than <code>b</code> by epsilon. */
	public boolean isClearlyGreater(double a, double b) {
		if (a - b > epsilon) {
			return true;
		}
		return false;
	}


	/**
	 * Returns -1 when a is clearly below b and 0 within epsilon, else 1. For example, 1.00000005
	 * against 1 gives 0.
	 */
	public int compareValues(Double a, Double b) {
		if (isClearlyLess(a, b)) {
			return -1;
		}
		if (approxEquals(a, b)) {
			return 0;
		}
		return 1;
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof ToleranceComparator) {
			// Equal only when the epsilons match exactly.
			if (((ToleranceComparator)o).getEpsilon() == getEpsilon()) return true;
			return false;
		} else return false;
	}


	@Override
	public int compare(Object o1, Object o2) {
		return compareValues((Double) o1, (Double) o2);
	}

	private static final long serialVersionUID = 1L;

}
