/*
 * Draws map markers for a link between a start point and an end point on their levels' animation
 * shape groups: a hollow red ring at the start, a filled red disc of the given radius at the end,
 * and a dotted red line between them only when both points share one level. Calling show creates
 * and adds only the shapes that are missing, and hide removes and forgets them, so repeated calls
 * never add or remove a shape twice.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;

import java.io.Serializable;

/**
 * Shows markers of a start and an end point, possibly on different levels,
 * connected by a dotted line when both are on the same level.
 */
class LevelConnectionShape implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both levels are transient and carry the custom serialization annotation; show and hide read
     * them for pixel scaling and to find the shape group.
     */
    @MireMexCustomSerialization
    private final transient Level startLevel;
    private final Point startPoint;
    @MireMexCustomSerialization
    private final transient Level endLevel;
    private final Point endPoint;
    /**
     * Radius of the end disc in meters; show converts it to pixels using the end level.
     */
    private final double endRadius;

    private ShapeOval startMarker;
    private ShapeOval endMarker;
    private ShapeLine connector;

    LevelConnectionShape(
            Level startLevel, Point startPoint,
            Level endLevel, Point endPoint, double endRadius) {
        this.startLevel = startLevel;
        this.startPoint = startPoint;
        this.endLevel = endLevel;
        this.endPoint = endPoint;
        this.endRadius = endRadius;
    }

    /**
     * Each shape is built only while its field is null, so a second call adds nothing twice. Sizes
     * given in meters (0.5 m ring radius, 0.25 m line width) pass through toPixels for the level
     * the shape is drawn on.
     */
    void show() {
        if (startMarker == null) {
            startMarker = new ShapeOval();
            startMarker.setPos(startPoint);
            startMarker.setRadius(toPixels(startLevel, 0.5));
            startMarker.setFillColor(null);
            startMarker.setLineColor(ColorConstants.red);
            startMarker.setLineWidth(toPixels(startLevel, 0.25));
            startMarker.setZHeight(1);
            getShapeGroup(startLevel).add(startMarker);
        }
        if (endMarker == null) {
            endMarker = new ShapeOval();
            endMarker.setPos(endPoint);
            endMarker.setRadius(toPixels(endLevel, endRadius));
            endMarker.setFillColor(ColorConstants.red);
            endMarker.setLineColor(null);
            endMarker.setZHeight(1);
            getShapeGroup(endLevel).add(endMarker);
        }
        // Levels are compared by reference, so points on different levels get only the two markers
        // and no connector.
        if (connector == null && startLevel == endLevel) {
            connector = new ShapeLine();
            connector.setPos(startPoint);
            connector.setEndX(endPoint.x);
            connector.setEndY(endPoint.y);
            connector.setEndZ(endPoint.z);
            connector.setZHeight(1);
            connector.setColor(ColorConstants.red);
            connector.setLineWidth(toPixels(startLevel, 0.25));
            connector.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
            getShapeGroup(startLevel).add(connector);
        }
    }

    /**
     * Each shape is removed from the group it was added to and its field is cleared, so a later
     * show builds it again.
     */
    void hide() {
        if (startMarker != null) {
            getShapeGroup(startLevel).remove(startMarker);
            startMarker = null;
        }
        if (endMarker != null) {
            getShapeGroup(endLevel).remove(endMarker);
            endMarker = null;
        }
        if (connector != null && startLevel == endLevel) {
            getShapeGroup(startLevel).remove(connector);
            connector = null;
        }
    }

    /**
     * Converts a length in meters to pixels using the scale of the given level's space.
     */
    private double toPixels(Level level, double meters) {
        return level.getSpace().toPixels(meters, AgentConstants.METER);
    }

    private ShapeGroup getShapeGroup(Level level) {
        return AnimatorShapeGroups.getShapeGroup(level.getSpace());
    }
}
