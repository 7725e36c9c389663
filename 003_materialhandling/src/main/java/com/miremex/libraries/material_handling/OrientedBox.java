/*
 * Keeps a rotated rectangle as a position, a rotation, a width and a height, and lazily derives
 * the half extents and rotated axis vectors that the intersection interface asks for. Setters
 * clear cacheValid only when a size or rotation value really changes. Every cached getter calls
 * update first, which recomputes all derived values once and then serves the stored points until
 * the next change. Moving x and y never invalidates, since none of the cached values depend on
 * location.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IIntersectableShapeObb;
import com.miremex.libraries.modules.core.IShapeIntersector;

class OrientedBox implements IIntersectableShapeObb {
    private static final long serialVersionUID = 1L;

    private final Position position = new Position();
    private double width;
    private double height;

    private boolean cacheValid = false;
    private final Point xUnit = new Point();
    private final Point yUnit = new Point();
    private final Point xHalfWidth = new Point();
    private final Point yHalfHeight = new Point();
    private double halfWidth;
    private double halfHeight;

    @Override
    public Position getPosition() {
        // This is the live Position field; rotation changes must go through setRotation,
        // setPosition or setShape to refresh the cached axes.
        return position;
    }

    public void setPosition(Position position) {
        // The rotation is compared before copying, because after setLocation the old value is
        // gone.
        if (this.position.rotation != position.rotation) {
            cacheValid = false;
        }
        this.position.setLocation(position);
    }
    void setLocation(double x, double y) {
        position.x = x;
        position.y = y;
    }

    void setRotation(double rotation) {
        if (this.position.rotation != rotation) {
            cacheValid = false;
        }
        this.position.rotation = rotation;
    }

    double getHeight() {
        return height;
    }

    @Override
    public double getHalfHeight() {
        update();
        return halfHeight;
    }

    void setHeight(double height) {
        if (this.height != height) {
            cacheValid = false;
        }
        this.height = height;
    }

    double getWidth() {
        return width;
    }

    @Override
    public double getHalfWidth() {
        update();
        return halfWidth;
    }

    void setWidth(double width) {
        if (this.width != width) {
            cacheValid = false;
        }
        this.width = width;
    }

    @Override
    public Point getXUnit() {
        update();
        return xUnit;
    }

    @Override
    public Point getYUnit() {
        update();
        return yUnit;
    }

    @Override
    public Point getXHalfWidth() {
        update();
        return xHalfWidth;
    }

    @Override
    public Point getYHalfHeight() {
        update();
        return yHalfHeight;
    }

    private void update() {
        if (cacheValid) {
            return;
        }
        cacheValid = true;
        halfWidth = width * 0.5;
        halfHeight = height * 0.5;

        // The axes are the local x and y directions turned by position.rotation, e.g. rotation π/2
        // gives xUnit (0, 1) and yUnit (-1, 0), and width 4 then gives xHalfWidth (0, 2).
        final double sin = Math.sin(position.rotation);
        final double cos = Math.cos(position.rotation);
        xUnit.setLocation(cos, sin);
        yUnit.setLocation(-sin, cos);
        xHalfWidth.setLocation(xUnit.x * halfWidth, xUnit.y * halfWidth);
        yHalfHeight.setLocation(yUnit.x * halfHeight, yUnit.y * halfHeight);
    }

    void setShape(double x, double y, double rotation, double width, double height) {
        setLocation(x, y);
        setRotation(rotation);
        setWidth(width);
        setHeight(height);
    }

    void copyFrom(OrientedBox shape) {
        position.setLocation(shape.getPosition());
        this.width = shape.width;
        this.height = shape.height;
        // Fields are copied directly, without the setters' comparisons, so the cache is always
        // cleared here.
        cacheValid = false;
    }

    public IShapeIntersector getIntersector() {
        return PointCalculator.intersector();
    }
}
