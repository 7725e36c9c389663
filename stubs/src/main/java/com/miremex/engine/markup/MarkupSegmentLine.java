// Stand-in for the simulation engine (host): MarkupSegmentLine.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;

public class MarkupSegmentLine extends MarkupSegment {
    private final double startX, startY, startZ, endX, endY, endZ;

    public MarkupSegmentLine(double startX, double startY, double startZ, double endX, double endY, double endZ) {
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.endX = endX;
        this.endY = endY;
        this.endZ = endZ;
    }

    /** Prepares the segment for use; a line keeps nothing derived from its ends. */
    public void initialize() {
    }

    @Override
    public double getStartX() {
        return startX;
    }

    @Override
    public double getStartY() {
        return startY;
    }

    @Override
    public double getStartZ() {
        return startZ;
    }

    @Override
    public double getEndX() {
        return endX;
    }

    @Override
    public double getEndY() {
        return endY;
    }

    @Override
    public double getEndZ() {
        return endZ;
    }

    @Override
    public double length() {
        return Utilities.getLength(endX - startX, endY - startY, endZ - startZ);
    }

    @Override
    public Point getStart(Point out) {
        return out.setLocation(startX, startY, startZ);
    }

    @Override
    public Point getEnd(Point out) {
        return out.setLocation(endX, endY, endZ);
    }

    @Override
    public Position getPositionAtOffset(double offset, Position out) {
        if (out == null) {
            out = new Position();
        }
        double length = length();
        double t = length == 0 ? 0 : offset / length;
        out.setLocation(startX + (endX - startX) * t, startY + (endY - startY) * t, startZ + (endZ - startZ) * t);
        out.rotation = Math.atan2(endY - startY, endX - startX);
        return out;
    }
}
