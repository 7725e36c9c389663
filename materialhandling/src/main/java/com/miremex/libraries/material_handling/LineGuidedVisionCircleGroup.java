/*
 * Keeps a row of vision circles placed at offsets along a route or at offsets from a position, and
 * tests whether any of them intersects a primitive. setFromRoute and setFromPosition reuse the
 * circle objects already in the list, append new ones as needed, give every circle the same
 * radius, record the circle farthest from the first, set the active count and recompute the
 * covered length. The bounding circle is built from the first and farthest circles and is
 * recomputed lazily after each layout. Iteration and getAngle look only at the first circleCount
 * circles.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.AgentConstants;
import com.miremex.engine.Point;
import com.miremex.engine.Position;
import com.miremex.engine.Utilities;
import com.miremex.engine.routing.RouteData;
import com.miremex.libraries.modules.core.IIntersectableShape;
import com.miremex.libraries.modules.core.IIntersectableShapePrimitive;
import com.miremex.libraries.modules.core.IShapeIntersector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LineGuidedVisionCircleGroup implements IIntersectableShape, Serializable, Iterable<LineGuidedVisionCircle> {
   private static final long serialVersionUID = 1L;
   /**
    * May hold more circles than circleCount, because the list never shrinks; entries past the
    * count are left over from longer earlier layouts.
    */
   List<IIntersectableShapePrimitive> primitives;
   private LineGuidedVisionCircle boundingCircle;
   /**
    * Cleared whenever the circles are moved, so that getBoundingCircle recomputes the bounding
    * circle on its next call.
    */
   boolean boundingValid;
   private int circleCount;
   private double length;
   /**
    * Index of the circle whose centre lies farthest from the first circle's centre; it stays 0
    * when there is only one circle.
    */
   private int longestIndex;

   public LineGuidedVisionCircleGroup() {
      this.boundingCircle = new LineGuidedVisionCircle();
      this.primitives = new ArrayList(3);
      this.circleCount = 0;
   }

   @Override
   public Collection<IIntersectableShapePrimitive> getPrimitives() {
      return this.primitives;
   }

   public boolean intersectPrimitive(IIntersectableShapePrimitive primitive) {
      boolean intersects = false;

      for (LineGuidedVisionCircle lineGuidedVisionCircle : this) {
         if (lineGuidedVisionCircle.intersects(primitive)) {
            intersects = true;
            break;
         }
      }

      return intersects;
   }

  /** As {@link #intersectPrimitive}, the primitive's rotation taken into account. */
   public boolean intersectPrimitiveConsideringRotation(IIntersectableShapePrimitive primitive) {
      for (LineGuidedVisionCircle circle : this) {
         if (circle.intersects(primitive, true)) {
            return true;
         }
      }
      return false;
   }

   public IShapeIntersector getIntersector() {
      return PointCalculator.getInstance();
   }

   LineGuidedVisionCircle getBoundingCircle() {
      // Returns null only when no circle has ever been created.
      if (this.primitives.isEmpty()) {
         return null;
      } else {
         if (!this.boundingValid) {
            this.updateBoundingCircle();
         }

         return this.boundingCircle;
      }
   }

   // the bounding circle is centred between the first circle and the one farthest from it
   private void updateBoundingCircle() {
      if (this.primitives.isEmpty()) {
         return;
      }

      Point first = this.primitives.get(0).getPosition();
      Point farthest = this.primitives.get(this.longestIndex).getPosition();
      double centerX = (first.x + farthest.x) / 2.0D;
      double centerY = (first.y + farthest.y) / 2.0D;
     // For example, with the first circle at (0,0), the farthest at (4,0) and radius 1, the centre
     // is (2,0) and the radius is 2 + 1 = 3, which reaches from -1 to 5 and so covers both end
     // circles.
     double radius = Math.hypot(first.x - centerX, first.y - centerY) + this.getFirstRadius();
      this.boundingCircle.setPositionXY(centerX, centerY);
      this.boundingCircle.setRadius(radius);
      this.boundingValid = true;
   }

   LineGuidedVisionCircle getCircle(int index) {
      return (LineGuidedVisionCircle)this.primitives.get(index);
   }

   int getCircleCount() {
      return this.circleCount;
   }

   void setFromRoute(RouteData route, double[] offsets, double radius, double lengthScale) {
      int count = offsets.length;
      this.longestIndex = 0;
      double maxDistance = 0.0D;
      Position firstPosition = null;

      for(int i = 0; i < count; ++i) {
         // Each offset is read in meters along the route.
         Position position = route.getLocationAtOffset(offsets[i], AgentConstants.METER).getPosition();
         // Reuses the circle at index i when it exists, so repeated calls create no new objects
         // once the list is long enough.
         if (i > this.primitives.size() - 1) {
            ((List)this.primitives).add(new LineGuidedVisionCircle());
         }

         LineGuidedVisionCircle circle = (LineGuidedVisionCircle)this.primitives.get(i);
         circle.setPosition(position);
         circle.setRadius(radius);
         if (i > 0) {
            double distance = position.distance2D(firstPosition);
            if (distance > maxDistance) {
               maxDistance = distance;
               this.longestIndex = i;
            }
         } else {
            firstPosition = position;
         }
      }

      // Only the first count circles are active afterwards, even when the list is longer.
      this.circleCount = count;
      this.boundingValid = false;
      this.updateLength(offsets, lengthScale);
   }

   void setFromPosition(Position origin, double[] offsets, double radius) {
      int count = offsets.length;
      this.longestIndex = 0;
      double maxDistance = 0.0D;
      Point firstPoint = null;

      for(int i = 0; i < count; ++i) {
         // Each circle is placed at the point that PointCalculator.pointAtAngle gives for the
         // origin, the origin's own rotation and the offset.
         Point point = PointCalculator.pointAtAngle(origin, origin.rotation, offsets[i], null);
         if (i > this.primitives.size() - 1) {
            ((List)this.primitives).add(new LineGuidedVisionCircle());
         }

         LineGuidedVisionCircle circle = (LineGuidedVisionCircle)this.primitives.get(i);
         circle.setPositionXY(point.x, point.y);
         circle.setRadius(radius);
         if (i > 0) {
            double distance = point.distance2D(firstPoint);
            if (distance > maxDistance) {
               maxDistance = distance;
               this.longestIndex = i;
            }
         } else {
            firstPoint = point;
         }
      }

      this.circleCount = count;
      this.boundingValid = false;
      // A scale of 1 means the offsets count directly as length.
      this.updateLength(offsets, 1.0D);
   }

   private void updateLength(double[] offsets, double scale) {
      if (offsets.length > 0) {
         double firstOffset = offsets[0];
         // For example, offsets {0, 2, 4} with scale 1 and radius 1 give (4 - 0) * 1 + 2 * 1 = 6:
         // the span between the first and last centres plus one radius at each end.
         this.length = (offsets[offsets.length - 1] - firstOffset) * scale + 2.0D * this.getFirstRadius();
      } else {
         this.length = 0.0D;
      }

   }

   private double getFirstRadius() {
      return ((LineGuidedVisionCircle)this.primitives.get(0)).getRadius();
   }

   /**
    * Gives the direction from the first to the last active circle, using atan2fast on the y and x
    * differences; it expects at least one active circle.
    */
   double getAngle() {
      Point first = this.primitives.get(0).getPosition();
      Point last = this.primitives.get(this.getCircleCount() - 1).getPosition();
      double dx = last.x - first.x;
      return Utilities.atan2fast(last.y - first.y, dx);
   }

   @Override
   public Iterator<LineGuidedVisionCircle> iterator() {
      return new CircleIterator();
   }

   double getLength() {
      return this.length;
   }

   private class CircleIterator implements Iterator {
      private int index;

      CircleIterator() {
         this.index = 0;
      }

      public LineGuidedVisionCircle nextCircle() {
         return (LineGuidedVisionCircle)LineGuidedVisionCircleGroup.this.primitives.get(this.index++);
      }

      @Override
      public boolean hasNext() {
         // Checks both bounds, so iteration stops at the active count and never runs past the end
         // of the list.
         return this.index < LineGuidedVisionCircleGroup.this.circleCount && this.index < LineGuidedVisionCircleGroup.this.primitives.size();
      }

      @Override
      public Object next() {
         return this.nextCircle();
      }
   }
}
