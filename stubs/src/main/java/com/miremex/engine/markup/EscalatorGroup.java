// Stand-in for the simulation engine (host): a group of escalators side by side between two levels: each runs from its start point, on the level the group stands on, to its end point, on the group's end level.
package com.miremex.engine.markup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Coordinates are in pixels; the speed is in meters per second. */
public class EscalatorGroup extends MarkupShape {
    private final Level endLevel;
    private final double width;
    private final double speed;
    private final List<Escalator> escalators = new ArrayList<>();

    /** Escalators {@code width} pixels wide, to {@code endLevel}, moving at {@code speed} m/s. */
    public EscalatorGroup(Level endLevel, double width, double speed) {
        this.endLevel = endLevel;
        this.width = width;
        this.speed = speed;
    }

    /** An escalator from (x1, y1) on the group's level to (x2, y2) on the end level. */
    public Escalator addEscalator(double x1, double y1, double x2, double y2) {
        Escalator escalator = new Escalator(x1, y1, x2, y2);
        escalators.add(escalator);
        return escalator;
    }

    public List<Escalator> getEscalators() {
        return escalators;
    }

    public Level getEndLevel() {
        return endLevel;
    }

    public double getWidth() {
        return width;
    }

    public double getSpeed() {
        return speed;
    }

    @Override
    void addBounds(BoundingRectangle r) {
        for (Escalator e : escalators) {
            r.add(e.startX, e.startY);
        }
    }

    /** One escalator of the group. */
    public class Escalator implements Serializable {
        private final double startX, startY, endX, endY;

        Escalator(double startX, double startY, double endX, double endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        public double getStartX() {
            return startX;
        }

        public double getStartY() {
            return startY;
        }

        public double getEndX() {
            return endX;
        }

        public double getEndY() {
            return endY;
        }

        /** From the start point to the end point, the levels' heights apart, in pixels. */
        public double length() {
            double dz = endLevel.getZ() - getLevel().getZ();
            return Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY) + dz * dz);
        }
    }
}
