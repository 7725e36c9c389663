/*
 * Holds a mutable circle, a centre position and a radius, that can be tested for intersection
 * through the shared PointCalculator instance.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Position;
import com.miremex.libraries.modules.core.IIntersectableShapeCircle;
import com.miremex.libraries.modules.core.IShapeIntersector;

import java.io.Serializable;

public class LineGuidedVisionCircle implements IIntersectableShapeCircle, Serializable {
   private static final long serialVersionUID = 1L;
   /**
    * Final, so getPosition always returns the same object, and both setters change that object in
    * place.
    */
   private final Position position = new Position();
   private double radius;

   public LineGuidedVisionCircle() {
   }

   @Override
   public Position getPosition() {
      return this.position;
   }

   public void setPosition(Position position) {
      this.position.setLocation(position);
   }

   void setPositionXY(double x, double y) {
      this.position.setLocation(x, y);
   }

   @Override
   public double getRadius() {
      return this.radius;
   }

   void setRadius(double radius) {
      this.radius = radius;
   }

   public IShapeIntersector getIntersector() {
      return PointCalculator.getInstance();
   }
}
