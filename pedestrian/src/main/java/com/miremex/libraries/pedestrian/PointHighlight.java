/*
 * Highlights a point for a level navigator by drawing a red ring at the point and a dotted red
 * rectangle around the host's envelope into the host's shape group. The shown flag makes show and
 * hide do nothing when repeated, and the shapes are created on the first show and kept for reuse
 * after hide.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.Presentable;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRectangle;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

/**
 * Handles highlight and visual representation of a point on the plane.
 */
class PointHighlight implements Serializable {
    private static final long serialVersionUID = 1L;

    @MireMexCustomSerialization
    private final transient LevelNavigator host;
    private final Point position;
    private boolean shown;
    private ShapeOval circle;
    private ShapeRectangle rect;

    PointHighlight(LevelNavigator host, Point position) {
        this.host = host;
        this.position = position;
    }

    /**
     * Sizes here are fixed pixel values (radius 10, line width 4), not converted from meters. The
     * rectangle copies the host envelope only when it is first created, so later shows do not
     * follow changes to the envelope.
     */
    void show() {
        if (shown) {
            return;
        }
        shown = true;
        final ShapeGroup shapeGroup = getShapeGroup();
        if (circle == null) {
            circle = new ShapeOval();
            circle.setPos(position);
            circle.setRadius(10);
            circle.setFillColor(null);
            circle.setLineColor(ColorConstants.red);
            circle.setLineWidth(4);
        }
        if (rect == null) {
            Envelope envelope = host.getEnvelope();
            rect = new ShapeRectangle();
            rect.setPos(envelope.getMinX(), envelope.getMinY());
            rect.setWidth(envelope.getWidth());
            rect.setHeight(envelope.getHeight());
            rect.setLineColor(ColorConstants.red);
            rect.setLineWidth(4);
            rect.setLineStyle(Presentable.LINE_STYLE_DOTTED);
        }
        shapeGroup.add(rect);
        shapeGroup.add(circle);
    }

    /**
     * Removes both shapes from the group but keeps the objects, so the next show re-adds the same
     * shapes.
     */
    void hide() {
        if (!shown) {
            return;
        }
        shown = false;
        final ShapeGroup shapeGroup = getShapeGroup();
        shapeGroup.remove(circle);
        shapeGroup.remove(rect);
    }

    private double toMeters(double pixels) {
        return host.toPixels(pixels, AgentConstants.METER);
    }

    private ShapeGroup getShapeGroup() {
        return host.getShapeGroup();
    }

}
