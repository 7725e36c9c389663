// Stand-in for the simulation engine (host): MarkupSegmentArc.
package com.miremex.engine.markup;

import com.miremex.engine.Point;
import com.miremex.engine.Position;

public class MarkupSegmentArc extends MarkupSegment {
    private final double centerX, centerY, z, radius, startAngle, sweep;

    /**
     * Arc around (centerX, centerY) of {@code radius} pixels, from the polar angle {@code startAngle}
     * (radians) over {@code sweep} radians; a negative sweep runs with decreasing angle.
     */
    public MarkupSegmentArc(double centerX, double centerY, double z, double radius, double startAngle, double sweep) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.z = z;
        this.radius = radius;
        this.startAngle = startAngle;
        this.sweep = sweep;
    }

    public double getStartAngle() {
        return startAngle;
    }

    public double getEndAngle() {
        return startAngle + sweep;
    }

    @Override
    public double length() {
        return Math.abs(sweep) * radius;
    }

    @Override
    public Point getStart(Point out) {
        return out.setLocation(centerX + radius * Math.cos(startAngle), centerY + radius * Math.sin(startAngle), z);
    }

    @Override
    public Point getEnd(Point out) {
        double a = getEndAngle();
        return out.setLocation(centerX + radius * Math.cos(a), centerY + radius * Math.sin(a), z);
    }

    @Override
    public double getStartX() {
        return centerX + radius * Math.cos(startAngle);
    }

    @Override
    public double getStartY() {
        return centerY + radius * Math.sin(startAngle);
    }

    @Override
    public double getStartZ() {
        return z;
    }

    @Override
    public double getEndX() {
        return centerX + radius * Math.cos(getEndAngle());
    }

    @Override
    public double getEndY() {
        return centerY + radius * Math.sin(getEndAngle());
    }

    @Override
    public double getEndZ() {
        return z;
    }

    @Override
    public Position getPositionAtOffset(double offset, Position out) {
        if (out == null) {
            out = new Position();
        }
        double length = length();
        double a = startAngle + (length == 0 ? 0 : sweep * offset / length);
        out.setLocation(centerX + radius * Math.cos(a), centerY + radius * Math.sin(a), z);
        out.rotation = a + Math.signum(sweep) * Math.PI / 2;
        return out;
    }
}
