package com.miremex.libraries.pedestrian;

import com.miremex.engine.Point;

import java.io.Serializable;

/**
 * Simple 2D vector strongly similar to Point, but mentally separated from it.
 * 
 *
 */
final class Vector2D implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Horizontal component
	 */
	protected double x;
	
	/**
	 * Vertical component
	 */
	protected double y;
	
	/**
	 * Creates an instance of <code>Vector2D</code> with zero components.
	 */
	protected Vector2D() {
		this(0., 0.);
	}
	
	/**
	 * Creates an instance of <code>Vector2D</code> with specified components
	 */
	protected Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Creates a <code>Vector2D</code> instance and initializes it with the copy of <code>other</code>
	 */
	protected Vector2D(Vector2D other) {
		this.x = other.x;
		this.y = other.y;
	}
	
	/**
	 * Vector from begin to end: begin (1, 1) and end (4, 5) give (3, 4).
	 */
	protected final void setFromPoints(Point begin, Point end) {
		this.x = end.x - begin.x;
		this.y = end.y - begin.y;
	}
	
	protected final void setFromCoords(double xb, double yb, double xe, double ye) {
		x = xe - xb;
		y = ye - yb;
	}
	
	/**
	 * Returns horizontal component
	 */
	public final double getX() {
		return x;
	}
	
	protected final void setX(double x) {
		this.x = x;
	}
	
	/**
	 * Returns vertical component
	 */
	public final double getY() {
		return y;
	}
	
	protected final void setY(double y) {
		this.y = y;
	}
	
	/**
	 * Returns length (Euclidean norm)
	 */
	public final double length() {
		// For (3, 4) the length is 5.
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Sets the x and y components of <code>this</code> vector to be equal to <code>other</code>
	 */
	protected final void set(Vector2D other) {
		x = other.x;
		y = other.y;
	}
	
	/**
	 * Sets the x and y components of <code>this</code> vector.
	 */
	protected final void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Adds the x and y components of <code>other</code> to the respective components of <code>this</code> vector.
	 */
	protected final void add(Vector2D other) {
		x = x + other.x;
		y = y + other.y;
	}
	
	/**
	 * Returns a new vector whose components are equal to the sums of respective components of <code>v1</code> and <code>v2</code> 
	 */
	protected static Vector2D sum(Vector2D v1, Vector2D v2) {
		return new Vector2D(v1.x + v2.x, v1.y + v2.y);
	}
	
	/**
	 * Subtracts the x and y components of <code>other</code> from the respective components of <code>this</code> vector.
	 */
	protected final void subtract(Vector2D other) {
		this.x = this.x - other.x;
		this.y = this.y - other.y;
	}
	
	/**
	 * Returns a new vector whose components are equal to the differences of respective components of <code>v1</code> and <code>v2</code> 
	 */
	protected static Vector2D difference(Vector2D v1, Vector2D v2) {
		return new Vector2D(v1.x - v2.x, v1.y - v2.y);
	}
	
	/**
	 * Multiplies the x and y components of <code>this</code> vector by the respective components of <code>other</code>.
	 */
	protected final void multiplyBy(Vector2D other) {
		// Component-wise product, not a dot product: (2, 3) times (4, 5) gives (8, 15).
		this.x = this.x * other.x;
		this.y = this.y * other.y;
	}
	
	/**
	 * Returns a new vector whose components are equal to the products of respective components of <code>v1</code> and <code>v2</code> 
	 */
	protected static Vector2D product(Vector2D v1, Vector2D v2) {
		return new Vector2D(v1.x * v2.x, v1.y * v2.y); 
	}
	
	/**
	 * Multiplies each component of <code>this</code> vector by <code>factor</code>.
	 */
	protected final void scaleBy(double factor) {
		this.x = this.x * factor;
		this.y = this.y * factor;
	}
	
	/**
	 * Returns a new vector whose components are equal to the products of <code>v</code>'s components and <code>factor</code> 
	 */
	protected static Vector2D scaled(Vector2D v, double factor) {
		return new Vector2D(v.x * factor, v.y * factor);
	}
	
	/**
	 * Divides the x and y components of <code>this</code> vector by the respective components of <code>other</code>.
	 */
	protected final void divideBy(Vector2D other) {
		// Component-wise division. A zero component in other gives an infinite or NaN result by
		// double arithmetic, with no exception.
		this.x = this.x / other.x;
		this.y = this.y / other.y;
	}
	
	/**
	 * Returns a new vector whose components are equal to the <code>v1</code>'s components divided by the respective components of <code>v2</code>
	 */
	protected static Vector2D quotient(Vector2D v1, Vector2D v2) {
		return new Vector2D(v1.x / v2.x, v1.y / v2.y); 
	}
	
	/**
	 * Divides each component of <code>this</code> vector by <code>divisor</code>.
	 */
	protected final void divideBy(double divisor) {
		this.x = this.x / divisor;
		this.y = this.y / divisor;
	}
	
	/**
	 * Returns a new vector whose components are equal to <code>v</code>'s components divided by the <code>divisor</code> 
	 */
	protected static Vector2D divided(Vector2D v, double divisor) {
		return new Vector2D(v.x / divisor, v.y / divisor);
	}
	
	/**
	 * Sets this vector to be a unit vector in the same direction. If the current length is zero, this method does nothing.
	 */
	protected final void normalize() {
		double len = length();
		// Exact comparison with zero: any nonzero length, however small, is divided through.
		if (len != 0.)
			divideBy(len);
	}
	
	/**
	 * Returns a new vector whose components are normalized components of the original vector. If the original length is zero, 
	 * returns a copy of the original vector.
	 */
	protected static Vector2D normalized(Vector2D v) {
		double len = v.length();
		// A zero vector comes back as a fresh copy, so v itself is never returned.
		if (len == 0.) //return new instance as well
			return new Vector2D(v); 
		else 
			return divided(v, len);
	}
	
	/**
	 * Calculates and returns the dot product of this vector with <code>v</code>.
	 */
	protected final double dot(Vector2D v) {
		// Example: (3, 4) dot (1, 2) = 11.
		return this.x * v.x + this.y * v.y;
	}
	
	@Override
	public String toString() {
		// %s prints the full double value, such as {1.5, -2.0}.
		return String.format("{%s, %s}", x, y);
	}
}
