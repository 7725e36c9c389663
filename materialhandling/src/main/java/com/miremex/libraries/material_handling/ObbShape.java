package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IIntersectableShapeObb;
import com.miremex.libraries.modules.core.IShapeIntersector;

/**
 * Defines oriented bounding box shape.
 *
 */
class ObbShape implements IIntersectableShapeObb {
    private static final long serialVersionUID = 1L;

    @Override
    public Position getPosition() {
        return position;
    }

    /**
     * Reallocation of the shape.
     *
     * @param position new position of the shape
     */
    public void setPosition(Position position) {
        // Here dirty being true means the cache is current; any change to rotation or size clears
        // it. Only rotation matters from the position, since x and y feed no cached value.
        if (this.position.rotation != position.rotation) {
            dirty = false;
        }
        this.position.setLocation(position);
    }

    /**
     * Shifts shape relative to its parent.
     *
     * @param x x coordinate of the shape
     * @param y y coordinate of the shape
     */
    void setCenter(double x, double y) {
        // No cache reset is needed: halves, unit vectors and extents depend only on rotation,
        // width and height.
        position.x = x;
        position.y = y;
    }

    /**
     * Sets rotation of the shape.
     *
     * @param rotation new rotation of the shape
     */
    void setRotation(double rotation) {
        if (position.rotation != rotation) {
            dirty = false;
        }
        position.rotation = rotation;
    }

    /**
     * Returns height of the shape.
     *
     * @return height of the shape
     */
    double getHeight() {
        return height;
    }

    @Override
    public double getHalfHeight() {
        // Every cached getter first calls updateCache, so values read after a setter reflect the
        // new shape.
        updateCache();

        return halfHeight;
    }

    /**
     * Sets height of the shape.
     *
     * @param height new height of the shape.
     */
    void setHeight(double height) {
        if (this.height != height) {
            dirty = false;
        }
        this.height = height;
    }

    /**
     * Returns width of the shape.
     *
     * @return width of the shape
     */
    double getWidth() {
        return width;
    }

    @Override
    public double getHalfWidth() {
        updateCache();

        return halfWidth;
    }

    /**
     * Sets width of the shape.
     *
     * @param width new width of the shape.
     */
    void setWidth(double width) {
        if (this.width != width) {
            dirty = false;
        }
        this.width = width;
    }

    @Override
    public Point getXUnit() {
        updateCache();

        return xUnit;
    }

    @Override
    public Point getYUnit() {
        updateCache();

        return yUnit;
    }

    @Override
    public Point getXHalfWidth() {
        updateCache();

        return xHalfExtent;
    }

    @Override
    public Point getYHalfHeight() {
        updateCache();

        return yHalfExtent;
    }

    /**
     * Updates common properties of shape if required.
     */
    private void updateCache() {
        // The flag is true once the values below are current, so repeated reads cost nothing until
        // a setter clears it.
        if (dirty) {
            return;
        }

        dirty = true;

        // half metrics of the shape
        halfWidth = width * 0.5;
        halfHeight = height * 0.5;

        // obb base unit vectors
        final double sin = Math.sin(position.rotation);
        final double cos = Math.cos(position.rotation);
        // Example: rotation π/2 gives xUnit (0,1) and yUnit (-1,0); width 4 then gives halfWidth 2
        // and xHalfExtent (0,2).
        xUnit.setLocation(cos, sin);
        yUnit.setLocation(-sin, cos);

        // obb scaled extents
        xHalfExtent.setLocation(xUnit.x * halfWidth, xUnit.y * halfWidth);
        yHalfExtent.setLocation(yUnit.x * halfHeight, yUnit.y * halfHeight);
    }

    /**
     * Combined set for properties of shape: position and dimensions.
     *
     * @param x x coordinate of the shape
     * @param y y coordinate of the shape
     * @param rotation rotation of the shape in radians
     * @param width width of the shape
     * @param height height of the shape
     */
    void setShape(double x, double y, double rotation, double width, double height) {
        // Each setter clears the cache flag only on an actual change, so call order does not
        // matter.
        setCenter(x, y);
        setRotation(rotation);
        setWidth(width);
        setHeight(height);
    }

    /**
     * Copies shape properties from specified source.
     *
     * @param src source shape
     */
    void copyFrom(ObbShape src) {
        // Fields are copied directly, bypassing the setters, so the flag is cleared
        // unconditionally to force a recompute.
        position.setLocation(src.getPosition());
        this.width = src.width;
        this.height = src.height;
        dirty = false;
    }

    @Override
    public IShapeIntersector getIntersector() {
        // Shared intersector instance, not one per shape.
        return PointCalculator.getInstance();
    }

    /**
     * Reference position of the shape.
     */
    private final Position position = new Position();

    // shape geometric characteristics
    private double width, height;

    /**
     * Defines whether the cached values of the shape are up to date.
     */
    private boolean dirty = false;

    // shape geometric properties calculated to avoid repetitive calculations
    private final Point xUnit = new Point(), yUnit = new Point();
    private final Point xHalfExtent = new Point(), yHalfExtent = new Point();
    private double halfWidth, halfHeight;
}
