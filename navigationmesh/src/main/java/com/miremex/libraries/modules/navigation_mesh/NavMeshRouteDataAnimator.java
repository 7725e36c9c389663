/*
 * Draws route movements like the base animator. For nav-mesh legs that pass a portal, it adds
 * markers on the shape animator of the movement's level: a blue dot at the portal's left end, a
 * red dot at its right end, and a dotted red line between them.
 */
package com.miremex.libraries.modules.navigation_mesh;

import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.routing.PlainMovement;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.RouteDataAnimator;
import com.miremex.libraries.modules.core.ShapeAnimator;

public class NavMeshRouteDataAnimator extends RouteDataAnimator {
  private static final long serialVersionUID = 1L;

  public NavMeshRouteDataAnimator(RouteData routeData) {
    super(routeData);
  }

  @Override
  protected void addMovementLine(PlainMovement movement, int movementIndex) {
    // The base line is drawn first, so the portal shapes are added after it.
    super.addMovementLine(movement, movementIndex);

    ShapeAnimator shapeAnimator = getShapeAnimator(movement.getLevel());
    if (movement instanceof NavMeshPlainMovement) {
      NavMeshPlainMovement plainMovement = (NavMeshPlainMovement)movement;

      INavMeshPortal portal = plainMovement.getPortal();
      // Movements built without a portal, such as the final leg to the destination, get only the
      // base line.
      if (portal != null) {
        ShapeOval leftMarker = new ShapeOval();
        leftMarker.setFillColor(ColorConstants.BLUE);
        leftMarker.setPos(portal.getLeft().x, portal.getLeft().y);
        leftMarker.setRadius(2);
        leftMarker.setLineColor(null);
        shapeAnimator.addShape(leftMarker);

        ShapeOval rightMarker = new ShapeOval();
        rightMarker.setFillColor(ColorConstants.RED);
        rightMarker.setPos(portal.getRight().x, portal.getRight().y);
        rightMarker.setRadius(2);
        rightMarker.setLineColor(null);
        shapeAnimator.addShape(rightMarker);

        // The line is set by its start and an offset: dx and dy are right minus left.
        ShapeLine shapeLine = new ShapeLine();
        shapeLine.setColor(ColorConstants.red);
        shapeLine.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
        shapeLine.setPos(portal.getLeft().x, portal.getLeft().y);
        shapeLine.setDx(portal.getRight().x - portal.getLeft().x);
        shapeLine.setDy(portal.getRight().y - portal.getLeft().y);
        shapeAnimator.addShape(shapeLine);
      }
    }

  }

}
