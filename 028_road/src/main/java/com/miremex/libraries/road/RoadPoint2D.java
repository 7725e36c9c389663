package com.miremex.libraries.road;

/**
 * Represents a 2D point on the road.
 */
class RoadPoint2D extends LaneFilter {
    /**
     * Coordinates are protected; a subclass writing them directly must also reset hashValid.
     */
    protected double x = 0.0;
    protected double y = 0.0;

    /**
     * The hash is cached; setX and setY invalidate it.
     */
    private boolean hashValid = false;
    private int hash = 1;

    private static final long serialVersionUID = 1L;
    
    /**
     * Return X coordinate value.
     * @return X coordinate value.
     */
    public double getX()
    {
        return x;
    }

    /**
     * Return Y coordinate value.
     * @return Y coordinate value.
     */
    public double getY()
    {
        return y;
    }

    /**
     * Set X coordinate.
     * @param x New X coordinate.
     */
    public void setX(double x)
    {
        this.x = x;
        hashValid = false;
    }

    /**
     * Set Y coordinate.
     * @param y New Y coordinate.
     */
    public void setY(double y)
    {
        this.y = y;
        hashValid = false;
    }

    /**
     * Calculate distance to another point.
     * @param b Target point.
     * @return Euclidean distance to target point.
     */
    public double distance(RoadPoint2D b)
    {
        return Math.sqrt(squaredDistance(b));
    }

    /**
     * Calculate squared distance to another point.
     * @param b Target point.
     * @return Square of the euclidean distance to target point.
     */
    public double squaredDistance(RoadPoint2D b)
    {
        return (b.x - x) * (b.x - x) + (b.y - y) * (b.y - y);
    }

    /**
     * Calculates the angle to another point as atan2 of the X difference
     * over the Y difference.
     * @param b The point to which angle is calculated.
     * @return angle in range [-\pi, \pi].
     */
    public double angleTo(RoadPoint2D b)
    {
        // Arguments are (dx, dy), so the angle is measured from the Y axis: a point in +Y gives 0,
        // a point in +X gives pi/2.
        return Math.atan2(b.x - x, b.y - y);
    }

    /**
     * Default constructor initializes x and y with 0.0.
     */
    public RoadPoint2D()
    {
    }

    /**
     * Specify initial position when creating a point.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    public RoadPoint2D(double x, double y)
    {
        this();
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a point sum.
     * @return A point sum.
     */
    public RoadPoint2D plus(RoadPoint2D point)
    {
        return new RoadPoint2D(x + point.getX(), y + point.getY());
    }

    /**
     * Returns difference between two points.
     * @return difference between two points.
     */
    public RoadPoint2D minus(RoadPoint2D point)
    {
        return new RoadPoint2D(x - point.getX(), y - point.getY());
    }

    /**
     * Returns a point rotated around the origin point (0, 0).
     * @param angle The angle to rotate around with respect to OX axis.
     * @return RoadPoint2D A rotated point.
     */
    public RoadPoint2D rotate(double angle)
    {
        // With these signs, rotating (1, 0) by pi/2 gives (0, -1).
        return new RoadPoint2D(x * Math.cos(angle) + y * Math.sin(angle),
                -x * Math.sin(angle) + y * Math.cos(angle));
    }

    /**
     * Returns a point translated towards or from the origin point (0, 0).
     * @param alpha The dilation coefficient.
     * @return RoadPoint2D A dilated point.
     */
    public RoadPoint2D scale(double alpha)
    {
        return new RoadPoint2D(x * alpha, y * alpha);
    }

    /**
     *
     * @param angle The angle to rotate with respect to OX axis.
     * @param center Point we rotate around.
     * @return RoadPoint2D rotated about <center> point.
     */
    public RoadPoint2D rotateAround(double angle, RoadPoint2D center)
    {
        // Translates to the origin, rotates, then translates back.
        return minus(center).rotate(angle).plus(center);
    }

    /**
     * Checks whether the given point coincides with this point.
     * @param point Query point.
     * @return True if the points coincide.
     */
    @Override
    boolean accepts(RoadPoint2D point)
    {
        return isSamePoint(point);
    }

    /**
     * Returns hash code to be used in collections and maps
     * @return hash code from x and y
     */
    @Override
    public int hashCode()
    {
        if (!hashValid)
        {
            // Each coordinate is scaled by 1e6 and reduced mod 65536; * binds tighter than ^. For
            // x = 0.5, y = 0: 500000 % 65536 = 41248, 41248 * 33 = 1361184, XOR 0 = 1361184.
            // Negative coordinates give negative remainders.
            hash = new Integer((int) ((x * 1000000) % 65536)).hashCode() * 33 ^ new Integer((int) ((y * 1000000) % 65536)).hashCode();
            hashValid = true;
        }
        return hash;
    }

    /**
     * Checks whether two points have equal coordinates
     * @param o Object to compare this point with
     * @return true if point coordinates are the same and false otherwise
     */
    @Override
    public boolean equals(Object o)
    {
        // Equality is tolerance-based, via NumericUtils.isEqual on both coordinates.
        return (o instanceof RoadPoint2D) && isSamePoint((RoadPoint2D) o);
    }

    /**
     * Checks whether the point coordinates are the same as specified
     * @param p Point to compare this point with
     * @return true if coordinates match, false otherwise
     */
    public boolean isSamePoint(RoadPoint2D p)
    {
        return NumericUtils.isEqual(x, p.x) && NumericUtils.isEqual(y, p.y);
    }

    /**
     * Performs a deep copy of itself.
     * @return Deep copy of itself.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Builds a new point through copy() rather than Object.clone; the cached hash is
        // recomputed on demand.
        return copy();
    }

    /**
     * Creates a new point with same coordinate values.
     * @return The new point with same coordinate values.
     */
    public RoadPoint2D copy()
    {
        return new RoadPoint2D(x, y);
    }

    /**
     * Creates a string representation of the point.
     * @return String representation of the point.
     */
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str
                .append("X=")
                .append(x)
                .append(" Y=")
                .append(y);
        return str.toString();
    }
}
