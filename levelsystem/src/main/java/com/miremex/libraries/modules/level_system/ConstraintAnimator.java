/*
 * Draws constraints as coloured line shapes with a blue dot at each endpoint, and feeds them into
 * a ShapeAnimator that shows or hides them together. Calls chain through the returned instance,
 * and setZ must come before adding because each shape takes z when it is built. The visitedPoints
 * set is shared across all addConstraint calls, so an endpoint that several constraints share gets
 * only one dot.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Point;
import com.miremex.engine.Utilities;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.LevelGate;
import com.miremex.engine.markup.Obstacle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.ShapeAnimator;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConstraintAnimator implements Serializable {
  private static final long serialVersionUID = 1L;

  private ShapeAnimator animator = new ShapeAnimator();


  /**
   * Endpoints that already have a dot; when Set.add returns false, no second dot is made for a
   * repeated point.
   */
  private Set<Point> visitedPoints = new HashSet<>();

  /** Height the constraints are drawn at (the level's), in pixels. */
  private double z;

  public ConstraintAnimator() {
  }

  public ConstraintAnimator setZ(double z) {
    this.z = z;
    return this;
  }

  public ConstraintAnimator setShapeGroup(ShapeGroup group) {
    animator.setShapeGroup(group);
    return this;
  }

  public ConstraintAnimator addConstraints(Collection<? extends Constraint> constraints) {
    constraints.forEach(this::addConstraint);
    return this;
  }

  /**
   * Shapes are built at call time, so a later setZ does not move constraints that were already
   * added.
   */
  public ConstraintAnimator addConstraint(Constraint constraint) {
    List<Shape> shapes = buildShapes(constraint);
    animator.addShapes(shapes);
    return this;
  }

  public void show() {
    animator.show();
  }

  public void hide() {
    animator.hide();
  }

  private List<Shape> buildShapes(Constraint constraint) {
    List<Shape> shapes = new ArrayList<>();

    ShapeLine line;
    // Only a line that has user objects gets a click handler; clicking it traces each user object
    // and returns false.
    if (!(constraint.getUserObjects() == null || constraint.getUserObjects().isEmpty())) {
      line = new ShapeLine() {
        @Override
        public boolean onClick(double x, double y) {
          constraint.getUserObjects().forEach(userObject -> Utilities.traceln(userObject));
          return false;
        }
      };
    } else {
      line = new ShapeLine();
    }
    line.setColor(constraintColor(constraint));
    line.setPos(constraint.getA().x, constraint.getA().y, z);
    line.setEndX(constraint.getB().x);
    line.setEndY(constraint.getB().y);
    shapes.add(line);
    if (visitedPoints.add(constraint.getA())) {
      shapes.add(createPointShape(constraint.getA()));
    }
    if (visitedPoints.add(constraint.getB())) {
      shapes.add(createPointShape(constraint.getB()));
    }
    return shapes;
  }

  /**
   * Picks the colour by priority: any LevelGate gives orange whatever else is present. Otherwise
   * AreaNode and Obstacle together give magenta, Obstacle alone red, AreaNode alone cyan, and none
   * of these (including no user objects) lime. For example, a segment whose merged user objects
   * hold an obstacle and an area node is drawn magenta.
   */
  private Color constraintColor(Constraint constraint) {
    boolean hasAreaNode = false;
    boolean hasObstacle = false;
    boolean hasLevelGate = false;
    for (Object userObject : constraint.getUserObjects()) {
      if (userObject instanceof AreaNode) {
        hasAreaNode = true;
      } else if (userObject instanceof Obstacle) {
        hasObstacle = true;
      } else if (userObject instanceof LevelGate) {
        hasLevelGate = true;
      }
    }
    if (hasLevelGate) {
      return UtilitiesColor.orange;
    }
    if (hasAreaNode && hasObstacle) {
      return UtilitiesColor.magenta;
    }
    if (hasObstacle) {
      return UtilitiesColor.red;
    }
    if (hasAreaNode) {
      return UtilitiesColor.cyan;
    }
    return UtilitiesColor.lime;
  }

  /**
   * Endpoint marker: a filled blue oval of radius 1.0 with no outline, at the same z as the lines.
   */
  private Shape createPointShape(Point point) {
    ShapeOval oval = new ShapeOval();
    oval.setPos(point.x, point.y, z);
    oval.setFillColor(UtilitiesColor.BLUE);
    oval.setLineColor(null);
    oval.setRadius(1.0);
    return oval;
  }
}
