/*
 * Draws the cells of social-distance grids as rectangles through a shape animator. Occupied cells
 * get a solid red outline with orange fill, and free cells get a dotted green outline with no
 * fill. show rebuilds the shapes from the current cell state before displaying them, so each call
 * shows a snapshot. hide hides and clears the shapes, so the next show starts from an empty
 * animator.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.libraries.modules.core.AnimatorShapeGroups;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.io.Serializable;
import java.util.List;

class PedGridVisualizer implements Serializable {

  public PedGridVisualizer(List<PedSocialDistanceGrid> grids) {
    this.grids = grids;
  }

  public PedGridVisualizer show() {
    drawGrid();
    animator.show();
    return this;
  }

  public PedGridVisualizer hide() {
    animator.hide();
    animator.clear();
    return this;
  }

  void drawGrid() {
    for (PedSocialDistanceGrid grid: grids) {
      // Both loops include the counts themselves. Cells whose centre lies outside the area are
      // null and are skipped.
      for (int i = 0; i <= grid.getXCount(); i++) {
        for (int j = 0; j <= grid.getYCount(); j++) {
          PedGridCell cell = grid.getCell(i, j);
          if (cell != null) {
            ShapeRectangle shapeRectangle = new ShapeRectangle();
            shapeRectangle.setPos(cell.getEnvelope().getMinX(), cell.getEnvelope().getMinY());
            shapeRectangle.setWidth(cell.getEnvelope().getMaxX() - cell.getEnvelope().getMinX());
            shapeRectangle.setHeight(cell.getEnvelope().getMaxY() - cell.getEnvelope().getMinY());
            shapeRectangle.setFillColor(null);
            if (cell.hasAgents()) {
              shapeRectangle.setLineColor(ColorConstants.red);
              shapeRectangle.setFillColor(ColorConstants.orange);
              shapeRectangle.setLineStyle(LineStyle.LINE_STYLE_SOLID);
            } else {
              shapeRectangle.setLineColor(ColorConstants.green);
              shapeRectangle.setLineStyle(LineStyle.LINE_STYLE_DOTTED);
            }
            animator.addShape(shapeRectangle);
          }
        }
      }

      // Set once per grid inside the loop; getShapeGroup always uses the first grid, so every call
      // sets the same group.
      animator.setShapeGroup(getShapeGroup());
    }
  }

  ShapeGroup getShapeGroup() {
    // The grid list must be non-empty, since the group is taken from the space of the first grid's
    // cell level.
    return AnimatorShapeGroups.getShapeGroup(grids.get(0).getCellLevel().getSpace());
  }

  private ShapeAnimator animator = new ShapeAnimator();

  private final List<PedSocialDistanceGrid> grids;

  private static final long serialVersionUID = 1L;

}
