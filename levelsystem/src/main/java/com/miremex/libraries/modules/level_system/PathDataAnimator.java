/*
 * Draws a debug overlay of PathData onto one ShapeGroup using three animators: path polylines in
 * red at width 1, a small blue dot at every polyline vertex, and at each restricted-area
 * intersection a magenta circle with its ENTER or EXIT label. setShapeGroup gives the same group
 * to all three, and show and hide switch all three together, so the layers appear and vanish as a
 * unit.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Position;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.JTSGeometryAnimator;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Font;
import java.io.Serializable;
import java.util.Collection;

import org.locationtech.jts.geom.Coordinate;

public class PathDataAnimator implements Serializable {
    private static final long serialVersionUID = 1L;

    private JTSGeometryAnimator geometryAnimator = new JTSGeometryAnimator();
    private ShapeAnimator vertexAnimator = new ShapeAnimator();
    private ShapeAnimator intersectionAnimator = new ShapeAnimator();

    public PathDataAnimator() {
        geometryAnimator.setLineColor(UtilitiesColor.red);
        geometryAnimator.setLineWidth(1.0);
    }

    /**
     * Set shape group for drawing
     *
     * @param shapeGroup group to draw
     * @return this
     */
    public PathDataAnimator setShapeGroup(ShapeGroup shapeGroup) {
        geometryAnimator.setShapeGroup(shapeGroup);
        vertexAnimator.setShapeGroup(shapeGroup);
        intersectionAnimator.setShapeGroup(shapeGroup);
        return this;
    }

    public PathDataAnimator addPathData(Collection<? extends PathData> pathData) {
        pathData.forEach(this::addPathData);
        return this;

    }

    public PathDataAnimator addPathData(PathData pathData) {
        geometryAnimator.addGeometry(pathData.getGeometry());
        // Vertices come from the already extrapolated geometry, so the first and last dots mark
        // the extended ends rather than the path's own endpoints.
        for (Coordinate coord : pathData.getGeometry().getCoordinates()) {
            ShapeOval oval = new ShapeOval();
            oval.setPos(coord.x, coord.y);
            oval.setRadius(1.0);
            oval.setFillColor(UtilitiesColor.blue);
            oval.setLineColor(null);
            vertexAnimator.addShape(oval);
        }

        for (RestrictedAreaMovementIntersection intersection : pathData.getRestrictedAreaIntersection()) {
            // The location is recomputed from the stored movement and offset each time rather than
            // read from a stored coordinate.
            Position position = intersection.getRouteLocation().getPosition();
            ShapeOval oval = new ShapeOval();
            oval.setPos(position.x, position.y);
            oval.setRadius(2);
            oval.setFillColor(null);
            oval.setLineColor(UtilitiesColor.magenta);
            intersectionAnimator.addShape(oval);

            ShapeText text = new ShapeText();
            // The label is offset by +2 in x and -5 in y from the crossing point, which puts its
            // anchor outside the radius-2 circle.
            text.setPos(position.x + 2.0, position.y - 5.0);
            text.setFont(new Font("Arial", Font.PLAIN, 4));
            text.setText(intersection.getType());
            text.setColor(UtilitiesColor.magenta);
            intersectionAnimator.addShape(text);
        }
        return this;
    }

    public void show() {
        geometryAnimator.show();
        vertexAnimator.show();
        intersectionAnimator.show();
    }

    public void hide() {
        geometryAnimator.hide();
        vertexAnimator.hide();
        intersectionAnimator.hide();
    }
}
