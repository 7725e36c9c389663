// Stand-in for the simulation engine (host): Shape.
package com.miremex.engine.presentation;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.markup.LevelElement;
import java.io.Serializable;

/** Shapes can be placed on a level; they reach the presentation constants unqualified. */
public abstract class Shape implements Serializable, LevelElement, AgentConstants {
    private double x, y;
    private double z;
    private boolean visible = true;
    private double rotation;
    private double scaleX = 1, scaleY = 1;
    private ShapeGroup group;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setPos(double x, double y, double z) {
        setPos(x, y);
        this.z = z;
    }

    public void setPos(Point p) {
        setPos(p.x, p.y);
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Rotation (radians) of the shape about its position. */
    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    /** The group the shape is in, or null. */
    public ShapeGroup getGroup() {
        return group;
    }

    void setGroup_xjal(ShapeGroup group) {
        this.group = group;
    }

    /** Recomputes the shape's dynamic properties before a redraw; nothing to do in the stand-in. */
    public void updateDynamicProperties() {
    }

    /** Called when the shape is clicked at (x, y); the stand-in draws nothing, so only callers run it. */
    public boolean onClick(double x, double y) {
        return false;
    }
}
