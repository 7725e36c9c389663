/*
 * Draws the outline of an intersectable shape into a shape group: a styled rectangle for an
 * OrientedBox, or one oval per circle plus a silver center oval for a LineGuidedVisionCircleGroup.
 * createShapes builds the drawing shapes once, setGroup moves them between groups, update copies
 * the current geometry onto them, and removeShapes detaches and drops them. update relies on
 * createShapes having run, since it works on boundingShape and circleShapes directly. Shapes of
 * any other type get no drawing.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.presentation.ColorConstants;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.libraries.modules.core.Animator;
import com.miremex.libraries.modules.core.IIntersectableShape;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class BoundingShapeAnimator implements Animator {
  private final IIntersectableShape shape;
  private ShapeGroup group;
  // rectangle for a box, center oval for a circle group
  private Shape boundingShape;
  private List<ShapeOval> circleShapes;
  private Color lineColor = ColorConstants.red;
  private LineStyle lineStyle = LineStyle.LINE_STYLE_DASHED;

  BoundingShapeAnimator(IIntersectableShape shape) {
    this.shape = shape;
  }

  /**
   * Colour and style are applied only when shapes are created, so they should be set before
   * createShapes.
   */
  BoundingShapeAnimator setLineColor(Color lineColor) {
    this.lineColor = lineColor;
    return this;
  }

  BoundingShapeAnimator setLineStyle(LineStyle lineStyle) {
    this.lineStyle = lineStyle;
    return this;
  }

  IIntersectableShape getShape() {
    return this.shape;
  }

  @Override
  public void setGroup(ShapeGroup root) {
    // Passing the current group again does nothing, instead of removing and re-adding every shape.
    if (this.group == root) {
      return;
    }
    // Shapes are detached from the old group before being attached to the new one.
    if (this.group != null) {
      if (this.boundingShape != null) {
        this.group.remove(this.boundingShape);
      }
      if (this.circleShapes != null) {
        this.circleShapes.forEach(c -> group.remove(c));
      }
    }
    this.group = root;
    if (this.group != null) {
      if (boundingShape != null) {
        group.add(boundingShape);
      }
      if (this.circleShapes != null) {
        this.circleShapes.forEach(c -> group.add(c));
      }
    }
  }

  @Override
  public void update() {
    if (shape instanceof OrientedBox) {
      updateRectangle((OrientedBox) shape, (ShapeRectangle) boundingShape);
    } else if (shape instanceof LineGuidedVisionCircleGroup) {
      updateCircles((LineGuidedVisionCircleGroup) shape, circleShapes, (ShapeOval) boundingShape);
    }
  }

  /**
   * Reuses ovals by index, appends new ones when there are more circles, and drops surplus ones.
   * For example, with 5 ovals and 2 circles, the loop ends with i = 2 and ovals 4, 3 and 2 are
   * removed.
   */
  private void updateCircles(LineGuidedVisionCircleGroup circleGroup,
                             List<ShapeOval> shapes,
                             ShapeOval centerOval) {
    int i = 0;
    for (LineGuidedVisionCircle circle : circleGroup) {
      if (i >= shapes.size()) {
        final var oval = new ShapeOval();
        styleOval(oval);
        shapes.add(oval);
        // A newly created oval joins the group at once, so a group must be set whenever the circle
        // count grows.
        group.add(oval);
      }

      final var oval = shapes.get(i);
      oval.setRadius(circle.getRadius());
      oval.setPos(circle.getPosition());

      i++;
    }
    // Removes from the end so that the remaining indices stay valid.
    for (int j = shapes.size() - 1; j >= i; j--) {
      final var c = shapes.remove(j);
      group.remove(c);
    }

    final var centerCircle = circleGroup.getCenterCircle();
    // Without a center circle, the center oval keeps its previous geometry.
    if (centerCircle != null) {
      centerOval.setRadius(centerCircle.getRadius());
      centerOval.setPos(centerCircle.getPosition());
    }
  }

  private void updateRectangle(OrientedBox laneBox, ShapeRectangle rect) {
    rect.setWidth(laneBox.getWidth());
    rect.setHeight(laneBox.getHeight());
    Position position = laneBox.getPosition();
    // The rectangle is positioned by its corner, not its center. For example, width 4 and height 2
    // at (10, 5) with rotation 0 gives the corner (-2, -1) + (10, 5) = (8, 4); a non-zero rotation
    // first turns this corner about the center.
    Point localRectOrigin = new Point(-laneBox.getWidth() * .5, -laneBox.getHeight() * .5);
    MaterialHandlingUtils.rotateAroundZ(localRectOrigin, position.rotation);
    localRectOrigin.x += position.x;
    localRectOrigin.y += position.y;
    rect.setPos(localRectOrigin);
    rect.setRotation(position.rotation);

  }

  void createShapes() {
    // Shapes are built only once; removeShapes clears boundingShape so they can be rebuilt.
    if (this.boundingShape != null) {
      return;
    }
    if (shape instanceof OrientedBox) {
      this.boundingShape = createRectangle((OrientedBox) shape);
      if (group != null) {
        group.add(boundingShape);
      }
    } else if (shape instanceof LineGuidedVisionCircleGroup) {
      this.circleShapes = createCircles((LineGuidedVisionCircleGroup) shape);
      if (group != null) {
        this.circleShapes.forEach(c -> group.add(c));
      }
      this.boundingShape = createCenterOval((LineGuidedVisionCircleGroup) shape);
      if (group != null) {
        group.add(this.boundingShape);
      }
    }
  }

  void removeShapes() {
    if (this.boundingShape != null) {
      if (group != null) {
        group.remove(this.boundingShape);
      }
      this.boundingShape = null;
    }
    if(this.circleShapes != null) {
      if (group != null) {
        this.circleShapes.forEach(s -> group.remove(s));
      }
      this.circleShapes = null;
    }
  }

  private Shape createRectangle(OrientedBox shape) {
    final var border = new ShapeRectangle();
    border.setLineColor(lineColor);
    border.setLineStyle(lineStyle);
    border.setFillColor(null);
    return border;
  }

  private List<ShapeOval> createCircles(LineGuidedVisionCircleGroup shape) {
    final var result = new ArrayList<ShapeOval>();
    // Creates one styled oval per circle; radius and position are set only by the next update.
    for(LineGuidedVisionCircle circle : (LineGuidedVisionCircleGroup) this.shape) {
      final var oval = new ShapeOval();
      result.add(oval);
      styleOval(oval);
    }
    return result;
  }

  private Shape createCenterOval(LineGuidedVisionCircleGroup shape) {
    final var oval = new ShapeOval();
    // The center oval uses a fixed silver colour instead of lineColor.
    oval.setLineColor(ColorConstants.silver);
    oval.setLineStyle(lineStyle);
    oval.setFillColor(null);
    return oval;
  }

  private void styleOval(ShapeOval oval)
  {
    oval.setLineColor(this.lineColor);
    oval.setLineStyle(this.lineStyle);
    oval.setFillColor(null);
    oval.setLineWidth(2);
  }

}
