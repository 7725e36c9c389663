/*
 * Draws a debug marker for each navigation-mesh vertex: a red circle at the polygon's centroid and
 * a red label showing the centroid's floored coordinates. The circles and the labels are held by
 * two ShapeAnimators that receive the same shape group and are shown or hidden together.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Font;
import java.io.Serializable;
import java.util.Collection;

import org.locationtech.jts.geom.Point;

public class NavMeshCentroidsAnimator implements Serializable {
    private static final long serialVersionUID = 1L;

    private ShapeAnimator ovalAnimator = new ShapeAnimator();

    private ShapeAnimator textAnimator = new ShapeAnimator();

    public NavMeshCentroidsAnimator setShapeGroup(ShapeGroup shapeGroup) {
        ovalAnimator.setShapeGroup(shapeGroup);
        textAnimator.setShapeGroup(shapeGroup);
        return this;
    }

    public NavMeshCentroidsAnimator addVertices(Collection<NavMeshVertex> vertices) {
        vertices.forEach(this::addVertex);
        return this;
    }

    public NavMeshCentroidsAnimator addVertex(NavMeshVertex vertex) {

        // For example, a centroid at (12.7, 7.2) gives an unfilled circle of radius 1 there and
        // the text (12.0, 7.0) placed at (7.7, 2.2); the text shows decimals because Math.floor
        // returns a double.
        Point centroid = vertex.getPolygon().getCentroid();
        ShapeOval ovalShape = new ShapeOval();
        ovalShape.setPos(centroid.getX(), centroid.getY());
        ovalShape.setRadius(1);
        ovalShape.setFillColor(null);
        ovalShape.setLineColor(ColorConstants.red);
        ovalAnimator.addShape(ovalShape);

        ShapeText textShape = new ShapeText();
        textShape.setPos(centroid.getX() - 5, centroid.getY() - 5);
        textShape.setText("(" + Math.floor(centroid.getX()) + ", " + Math.floor(centroid.getY()) + ")");
        textShape.setFont(new Font("Arial", Font.PLAIN, 3));
        textShape.setColor(ColorConstants.red);
        textAnimator.addShape(textShape);
        return this;

    }

    public void show() {
        ovalAnimator.show();
        textAnimator.show();
    }

    public void hide() {
        ovalAnimator.hide();
        textAnimator.hide();
    }

}
